/*
 * Keeps a process-wide cache of collections, filled once from CollectionDao when the class loads
 * and then consulted before the database on each lookup. A cache miss queries the DAO and caches
 * any result; create, update and delete go to the DAO first and touch the cache only if that call
 * returns. DAO errors are logged or printed and swallowed, so callers see null or no effect rather
 * than an exception.
 */
package com.selmevia.inscribe.service;

import com.selmevia.inscribe.dao.CollectionDao;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;

import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;

public class CollectionService {

	/**
	 * Keyed by String.valueOf(getId()), the id's toString, which is the same form
	 * getCollectionById passes in.
	 */
	private static Hashtable<String, Collection> collectionCache = new Hashtable<String, Collection>();
	private static final Logger logger = Logger.getLogger(CollectionService.class);

	// load all the collections on first load
	static {
		// A failure here is printed and leaves the cache empty, so every later lookup goes to the
		// database until it caches a hit.
		CollectionDao collectionDao = CollectionDao.getInstance();
		List<Collection> collectionList = null;
		try {
			collectionList = collectionDao.getAllCollections();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Error while loading  the collection info ");
			System.out.println(e.toString());
		}
		if (collectionList != null) {
			for (Collection coll : collectionList) {
				collectionCache.put(String.valueOf(coll.getId()), coll);
			}
		}
	}

	public static Collection getCollectionById(LunaCollectionId collectionId) {
		return getCollectionByLunaCollectionId(collectionId.toString());
	}

	/**
	 * The cache is not keyed by the unique id, so this scans every cached value; on a miss it asks
	 * the DAO and stores the hit under its id string.
	 */
	public static Collection getCollectionByUniqueId(int uniqueCollId) {

		Collection collection = null;

		// look for this collection in cache
		if (collectionCache != null) {
			for (Collection coll : collectionCache.values()) {
				if (coll.getId().getUniqueCollectionId() == uniqueCollId) {
					return coll;
				}
			}
		}

		// collection not found in cache, get the collection from database
		if (collection == null) {
			CollectionDao collectionDao = CollectionDao.getInstance();
			try {
				collection = collectionDao.getCollectionById(uniqueCollId);
				if (collection != null) {
					collectionCache.put(String.valueOf(collection.getId()), collection);
				}
			} catch (Exception e) {
				logger.error("Error while getting the collection info for " + uniqueCollId, e);
			}
		}

		return collection;
	}

	/**
	 * Hashtable.get throws NullPointerException for a null id, before any DAO call.
	 */
	public static Collection getCollectionByLunaCollectionId(String lunaCollectionId) {

		Collection collection = null;

		// look for this collection in cache
		collection = collectionCache.get(lunaCollectionId);

		// collection not found in cache, get the collection from database
		if (collection == null) {
			CollectionDao collectionDao = CollectionDao.getInstance();
			try {
				collection = collectionDao.getCollectionByLunaCollectionId(lunaCollectionId);
				if (collection != null) {
					collectionCache.put(String.valueOf(collection.getId()), collection);
				}
			} catch (Exception e) {
				logger.error("Error while getting the collection info for " + lunaCollectionId, e);
			}
		}

		return collection;
	}

	public static void createNewCollection(Collection collection) {
		CollectionDao collectionDao = CollectionDao.getInstance();
		try {
			collectionDao.createNewCollection(collection);
			// Runs only after the DAO call returns, so a failed create never reaches the cache.
			collectionCache.put(String.valueOf(collection.getId()), collection);
		} catch (Exception e) {
			logger.error("Error while creating collection, id: " + collection.getId());
			e.printStackTrace();
		}
	}

	public static void updateCollection(Collection collection) {
		CollectionDao collectionDao = CollectionDao.getInstance();
		try {
			collectionDao.updateCollection(collection);
			collectionCache.put(String.valueOf(collection.getId()), collection);
		} catch (Exception e) {
			logger.error("Error while creating collection, id: " + collection.getId());
			e.printStackTrace();
		}
	}

	public static void deleteCollection(Collection collection) {
		CollectionDao collectionDao = CollectionDao.getInstance();
		try {
			collectionDao.deleteCollection(collection);
			collectionCache.remove(String.valueOf(collection.getId()));
		} catch (Exception e) {
			logger.error("Error while creating collection, id: " + collection.getId());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the shared cache itself, so changes made by a caller are seen by every lookup.
	 */
	public static Hashtable<String, Collection> getAllCollections() {
		return collectionCache;

	}
}
