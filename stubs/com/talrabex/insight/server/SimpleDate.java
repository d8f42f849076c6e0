package com.talrabex.insight.server;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Stand-in for outside code that no registry serves: a point in time whose text a MariaDB
 * DATETIME column takes. Only the members that the library calls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SimpleDate implements Serializable {

	/** JAXB writes and reads the time as its milliseconds. */
	@XmlValue
	private long millis;

	/** Now; JAXB builds dates through this constructor, then sets millis. */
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
