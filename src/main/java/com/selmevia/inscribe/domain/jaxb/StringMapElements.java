/*
 * A single String key and String value pair that JAXB reads and writes as one XML map entry.
 */
package com.selmevia.inscribe.domain.jaxb;

import javax.xml.bind.annotation.XmlElement;

public class StringMapElements {
	@XmlElement
	public String key;
	@XmlElement
	public String value;

	@SuppressWarnings("unused")
	private StringMapElements() {
	}; // Required by JAXB

	public StringMapElements(String key, String value) {
		this.key = key;
		this.value = value;
	}

}
