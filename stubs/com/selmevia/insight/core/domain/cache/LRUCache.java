package com.selmevia.insight.core.domain.cache;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.map.LRUMap;

/**
 * Stand-in for outside code that no registry serves: a cache of at most maxSize entries that
 * drops the least recently used one, handing on to commons-collections' LRUMap. Only the members
 * that the library calls.
 */
public class LRUCache {

	private final LRUMap map;

	public LRUCache(int maxSize) {
		map = new LRUMap(maxSize);
	}

	public synchronized boolean contains(Object key) {
		return map.containsKey(key);
	}

	public synchronized void put(Object key, Object value) {
		map.put(key, value);
	}

	public synchronized Object get(Object key) {
		return map.get(key);
	}

	public synchronized void remove(Object key) {
		map.remove(key);
	}

	public synchronized int size() {
		return map.size();
	}

	/** A new list of the keys, so a caller may call get while it walks them. */
	public synchronized List getKeys() {
		return new ArrayList(map.keySet());
	}
}
