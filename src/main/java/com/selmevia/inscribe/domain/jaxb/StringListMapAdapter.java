/*
 * Lets JAXB write a map from String keys to String lists as an array of StringListMapElements and
 * read it back, with null passing through as null. Reading copies each entry's values into a fresh
 * ArrayList and keeps entry order with a LinkedHashMap.
 */
package com.selmevia.inscribe.domain.jaxb;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class StringListMapAdapter extends XmlAdapter<StringListMapElements[], Map<String, List<String>>> {

	@Override
	public StringListMapElements[] marshal(Map<String, List<String>> map) throws Exception {
		if (map == null) {
			return null;
		}

		StringListMapElements[] mapElements = new StringListMapElements[map.size()];
		int i = 0;
		for (Map.Entry<String, List<String>> entry : map.entrySet())
			mapElements[i++] = new StringListMapElements(entry.getKey(), entry.getValue());

		return mapElements;
	}

	@Override
	public Map<String, List<String>> unmarshal(StringListMapElements[] mapelements) throws Exception {
		if (mapelements == null) {
			return null;
		}

		LinkedHashMap<String, List<String>> result = new LinkedHashMap<String, List<String>>();
		for (StringListMapElements mapelement : mapelements) {
			// An entry whose values are null is dropped, so its key is absent rather than mapped
			// to an empty list.
			if (mapelement.values != null) {
				List<String> valueList = new ArrayList<String>();
				for (String value : mapelement.values) {
					valueList.add(value);
				}
				result.put(mapelement.key, valueList);
			}
		}
		return result;
	}
}
