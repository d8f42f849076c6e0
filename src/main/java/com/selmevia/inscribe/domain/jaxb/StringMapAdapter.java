/*
 * Converts a String map to and from an array of key/value elements for JAXB, and keeps null as
 * null both ways.
 */
package com.selmevia.inscribe.domain.jaxb;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Lets JAXB write a Map of Strings as an array of key/value elements and read it back.
 */
public class StringMapAdapter extends XmlAdapter<StringMapElements[], Map<String, String>> {

	@Override
	public StringMapElements[] marshal(Map<String, String> map) throws Exception {
		if (map == null) {
			return null;
		}

		// Elements follow the map's iteration order, which a HashMap does not define.
		StringMapElements[] mapElements = new StringMapElements[map.size()];
		int i = 0;
		for (Map.Entry<String, String> entry : map.entrySet())
			mapElements[i++] = new StringMapElements(entry.getKey(), entry.getValue());

		return mapElements;
	}

	@Override
	public Map<String, String> unmarshal(StringMapElements[] mapelements) throws Exception {
		if (mapelements == null) {
			return null;
		}
		Map<String, String> result = new HashMap<String, String>();
		// If two elements share a key, the later one's value wins.
		for (StringMapElements mapelement : mapelements) {
			result.put(mapelement.key, mapelement.value);
		}
		return result;
	}

}
