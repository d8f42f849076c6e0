/*
 * One map entry for SpsMapAdapter: a String key and an Sps value, both written by JAXB as child
 * elements.
 */
package com.selmevia.inscribe.domain.jaxb;

import com.selmevia.inscribe.domain.Sps;

import javax.xml.bind.annotation.XmlElement;

public class SpsMapElements {
	@XmlElement
	public String key;
	@XmlElement
	public Sps value;

	@SuppressWarnings("unused")
	private SpsMapElements() {
	}; // Required by JAXB

	public SpsMapElements(String key, Sps value) {
		this.key = key;
		this.value = value;
	}

}
