package com.selmevia.inscribe.domain.jaxb;

import com.selmevia.inscribe.domain.Sps;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Lets JAXB write a Map of Sps as an array of key/value elements and read it back.
 */
public class SpsMapAdapter extends XmlAdapter<SpsMapElements[], Map<String, Sps>> {

	@Override
	public SpsMapElements[] marshal(Map<String, Sps> arg0) throws Exception {
		if (arg0 == null) {
			return null;
		}

		// A null map stays null on both sides. An empty map gives an empty array.
		SpsMapElements[] mapElements = new SpsMapElements[arg0.size()];
		int i = 0;
		for (Map.Entry<String, Sps> entry : arg0.entrySet())
			mapElements[i++] = new SpsMapElements(entry.getKey(), entry.getValue());

		return mapElements;
	}

	@Override
	public Map<String, Sps> unmarshal(SpsMapElements[] arg0) throws Exception {
		if (arg0 == null) {
			return null;
		}
		// Entry order is not kept. If a key repeats, the later element wins.
		Map<String, Sps> result = new HashMap<String, Sps>();
		for (SpsMapElements mapelement : arg0) {
			result.put(mapelement.key, mapelement.value);
		}
		return result;
	}

}
