/*
 * Lets JAXB write a String-to-Sps map as an array of key/value SpsMapElements and read it back; a
 * null map or array passes through as null.
 */
package com.selmevia.inscribe.domain.jaxb;

import com.selmevia.inscribe.domain.Sps;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class SpsMapAdapter extends XmlAdapter<SpsMapElements[], Map<String, Sps>> {

	@Override
	public SpsMapElements[] marshal(Map<String, Sps> map) throws Exception {
		if (map == null) {
			return null;
		}

		SpsMapElements[] mapElements = new SpsMapElements[map.size()];
		int i = 0;
		for (Map.Entry<String, Sps> entry : map.entrySet())
			mapElements[i++] = new SpsMapElements(entry.getKey(), entry.getValue());

		return mapElements;
	}

	@Override
	public Map<String, Sps> unmarshal(SpsMapElements[] mapelements) throws Exception {
		if (mapelements == null) {
			return null;
		}
		Map<String, Sps> result = new HashMap<String, Sps>();
		for (SpsMapElements mapelement : mapelements) {
			// A repeated key keeps the last element's value, and the HashMap drops the array's
			// order.
			result.put(mapelement.key, mapelement.value);
		}
		return result;
	}

}
