/*
 * Checks the collection service against the test database that TestDatabase.init seeds once for
 * the class. It covers the start-up cache of every collection keyed by its id string, lookups by
 * unique id, by id string and by id object, and create, update and delete. It also covers bean
 * validation of name and template, sorting and id string parsing. The cache and database are
 * shared by all tests, so each test that writes uses its own unique id (5, 6, 7) and its counts
 * and lookups cannot pick up another test's rows.
 */
package com.selmevia.inscribe.service;

import static org.junit.Assert.*;

import com.selmevia.inscribe.TestDatabase;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.validation.Validation;
import javax.validation.Validator;

import org.junit.BeforeClass;
import org.junit.Test;

public class CollectionServiceTest {

	/**
	 * Runs once before any test; the lookups below rely on seeded collections 101 and 102 and on
	 * the default collection.
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		TestDatabase.init();
	}

	@Test
	public void startUpLoadsEveryCollectionWithItsOwnOrTheDefaultSps() {
		// Collection 101 has its own sps map with a single entry, and that entry answers the url
		// lookup.
		Collection own = CollectionService.getAllCollections().get("ACME~maps~101");
		assertEquals("http://localhost:9090/own", own.getSpsUrl("tif", 1, 0));
		assertEquals(1, own.getSpsMap().size());
		// Collection 102 has no sps of its own, so it carries the five-entry default map, where
		// size 2 resolves to the default url ending in /sps/2.
		Collection fallback = CollectionService.getAllCollections().get("ACME~photos~102");
		assertEquals("http://localhost:8080/sps/2", fallback.getSpsUrl("jpg", 1, 2));
		assertEquals(5, fallback.getSpsMap().size());
		assertTrue(CollectionService.getAllCollections().get("DEFAULT~0~0").isDefault());
	}

	@Test
	public void looksUpByEachIdFromCacheOrDatabase() {
		Collection byUnique = CollectionService.getCollectionByUniqueId(102);
		assertEquals("Photos", byUnique.getCollectionName());
		// assertSame shows that all three lookup paths hand back the one cached instance rather
		// than a new object.
		assertSame(byUnique, CollectionService.getCollectionByLunaCollectionId("ACME~photos~102"));
		assertSame(byUnique, CollectionService.getCollectionById(new LunaCollectionId("ACME", "photos", 102)));
		// An unknown id yields null from both lookups instead of an exception.
		assertNull(CollectionService.getCollectionByUniqueId(9999));
		assertNull(CollectionService.getCollectionByLunaCollectionId("ACME~none~9999"));
	}

	@Test
	public void createsACollectionWithTheDefaultSpsUnderItsUniqueId() throws Exception {
		Collection created = new Collection(new LunaCollectionId("ACME~maps~5"), "Sea charts", "/repo");
		// Creation puts the given object itself into the cache and writes one sps row per default
		// entry, so the count of 5 matches the five default entries seen for collection 102.
		CollectionService.createNewCollection(created);
		assertSame(created, CollectionService.getCollectionByLunaCollectionId("ACME~maps~5"));
		assertEquals("5", TestDatabase.query("SELECT COUNT(*) FROM sps WHERE collectionId = ?", 5));

		Collection reloaded = null;
		// Reads through the DAO, not the service cache, so the checks below see what was
		// persisted.
		for (Collection coll : com.selmevia.inscribe.dao.CollectionDao.getInstance().getAllCollections()) {
			if (coll.getId().getUniqueCollectionId() == 5) {
				reloaded = coll;
			}
		}
		assertEquals("Sea charts", reloaded.getCollectionName());
		// The persisted collection resolves size 4 through the sps rows written at creation.
		assertEquals("http://localhost:8080/sps/4", reloaded.getSpsUrl("jpg", 1, 4));
	}

	@Test
	public void updatesAndDeletesACollection() throws Exception {
		Collection coll = new Collection(new LunaCollectionId("ACME~prints~6"), "Prints", null);
		CollectionService.createNewCollection(coll);
		coll.setCollectionName("Etchings");
		coll.setShortDescription("copper plates");
		CollectionService.updateCollection(coll);
		assertEquals("Etchings", TestDatabase.query("SELECT collectionName FROM collection WHERE uniqueCollectionId = ?", 6));
		assertEquals("copper plates", TestDatabase.query("SELECT shortDescription FROM collection WHERE uniqueCollectionId = ?", 6));

		// Delete removes the database row and evicts the collection from both the id-string map
		// and the unique-id lookup.
		CollectionService.deleteCollection(coll);
		assertNull(TestDatabase.query("SELECT collectionName FROM collection WHERE uniqueCollectionId = ?", 6));
		assertNull(CollectionService.getAllCollections().get("ACME~prints~6"));
		assertNull(CollectionService.getCollectionByUniqueId(6));
	}

	@Test
	public void checksTheNameAndTheTemplate() {
		// The default factory reads the constraint annotations declared on Collection.
		Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
		Collection coll = new Collection(new LunaCollectionId("ACME~maps~7"), "Maps", null);
		// A null template is the single violation here; setting a template leaves none.
		assertEquals(1, validator.validate(coll).size());
		coll.setTemplateName("standard");
		assertTrue(validator.validate(coll).isEmpty());
		// A name starting with a digit gives exactly one violation; the empty name is only
		// required to fail.
		coll.setCollectionName("1850 maps");
		assertEquals(1, validator.validate(coll).size());
		coll.setCollectionName("");
		assertFalse(validator.validate(coll).isEmpty());
		// A 256-character name is rejected with exactly one violation.
		char[] tooLong = new char[256];
		Arrays.fill(tooLong, 'a');
		coll.setCollectionName(new String(tooLong));
		assertEquals(1, validator.validate(coll).size());
	}

	@Test
	public void sortsDefaultFirstThenByNameIgnoringCaseAndDropsNulls() {
		Collection zebra = new Collection(new LunaCollectionId("A~z~1"), "zebra", null);
		Collection apple = new Collection(new LunaCollectionId("A~a~2"), "Apple", null);
		Collection mango = new Collection(new LunaCollectionId("A~m~3"), "mango", null);
		// The default collection's name would sort last, yet it must come first, so the default
		// check runs before any name comparison.
		Collection def = new Collection(Collection.DEFAULT_LCID, "Zz default", null);
		List<Collection> list = new ArrayList<Collection>(Arrays.asList(zebra, null, mango, def, apple));
		// Sorts in place and removes the null entry, so the list shrinks from five to four.
		CollectionUtil.sortCollectionByName(list);
		assertEquals(Arrays.asList(def, apple, mango, zebra), list);
	}

	@Test
	public void parsesCollectionIdStrings() {
		// A two-part string leaves the unique id at 0: valid as an id but not as a collection,
		// while an empty string gives -1 and is invalid.
		LunaCollectionId twoParts = new LunaCollectionId("ACME~maps");
		assertEquals("maps", twoParts.getCollectionId());
		assertEquals(0, twoParts.getUniqueCollectionId());
		assertTrue(twoParts.isValid());
		assertFalse(twoParts.isValidCollection());
		LunaCollectionId empty = new LunaCollectionId("");
		assertEquals(-1, empty.getUniqueCollectionId());
		assertFalse(empty.isValid());
		// A tilde inside a part is written as %7E, so the tilde separators stay unambiguous.
		assertEquals("A%7EB~maps~3", new LunaCollectionId("A~B", "maps", 3).toString());
	}
}
