package com.talrabex.insight.server;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for outside code that no registry serves: a point in time whose text a MariaDB
 * DATETIME column takes. Only the members that the library calls.
 */
public class SimpleDate implements Serializable {

	private final long millis;

	/** Now; JAXB builds dates through this constructor. */
	public SimpleDate() {
		this(System.currentTimeMillis());
	}

	public SimpleDate(long millis) {
		this.millis = millis;
	}

	/** The time as yyyy-MM-dd HH:mm:ss. */
	public String get() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}
}
