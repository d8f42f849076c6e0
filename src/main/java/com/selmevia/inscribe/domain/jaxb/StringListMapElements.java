package com.selmevia.inscribe.domain.jaxb;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * One key with its list of String values, as written to XML by StringListMapAdapter.
 */
public class StringListMapElements {
	@XmlElement
	public String key;
	@XmlElement
	public List<String> values;

	@SuppressWarnings("unused")
	private StringListMapElements() {
	}; // Required by JAXB

	public StringListMapElements(String key, List<String> values) {
		this.key = key;
		this.values = values;
	}

}
