/*
 * Tests MediaFilterDao against the shared test database. One test takes filters through insert,
 * read, update, per-user quick lists and deletion; the other saves 40 filters from four threads at
 * once and counts the rows. TestDatabase.init builds the database only once per run, so rows from
 * other tests stay. Filters are therefore matched by id, and each test uses its own owner ids.
 */
package com.selmevia.inscribe.dao;

import static org.junit.Assert.*;

import com.selmevia.inscribe.TestDatabase;
import com.selmevia.inscribe.domain.Filter;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MediaFilterDaoTest {

	private final MediaFilterDao dao = MediaFilterDao.getInstance();
	private Connection conn;

	@Before
	public void setUp() throws Exception {
		TestDatabase.init();
		conn = dao.getConnection();
	}

	@After
	public void tearDown() {
		dao.closeConnection(conn);
	}

	/**
	 * The checks below expect insertMediaFilter to put the database's id on the filter, which
	 * starts at 0.
	 */
	private Filter insert(String name, int owner, boolean isPublic) throws Exception {
		Filter filter = new Filter(0, name, "q=" + name, owner, isPublic);
		dao.insertMediaFilter(filter, conn);
		return filter;
	}

	private static Filter find(List<Filter> filters, Filter filter) {
		for (Filter each : filters) {
			if (each.getId() == filter.getId()) {
				return each;
			}
		}
		return null;
	}

	@Test
	public void savesListsAndDeletesFilters() throws Exception {
		Filter own = insert("own", 50, false);
		Filter othersPublic = insert("public", 51, true);
		Filter othersPrivate = insert("private", 51, false);
		// Inserts made one after another on one connection are expected to get consecutive ids,
		// with the last one the highest.
		assertEquals(own.getId() + 1, othersPublic.getId());
		assertEquals(Integer.parseInt(TestDatabase.query("SELECT MAX(id) FROM media_filter")), othersPrivate.getId());

		Filter read = dao.getFilterById(own.getId(), conn);
		assertEquals("own", read.getName());
		assertEquals("q=own", read.getQuery());
		assertEquals(50, read.getOwnerId());
		assertFalse(read.isPublic());

		assertTrue(dao.updateFilter(new Filter(own.getId(), "renamed", "q=new", 50, true), conn));
		assertEquals("renamed", dao.getFilterById(own.getId(), conn).getName());
		assertTrue(dao.getFilterById(own.getId(), conn).isPublic());
		// No filter has id 99999, so no row changes and the update reports false.
		assertFalse(dao.updateFilter(new Filter(99999, "x", "q", 50, true), conn));

		assertTrue(dao.addFilterForUser(50, othersPublic.getId(), conn));
		// Adding the same filter again for the same user still reports true.
		assertTrue(dao.addFilterForUser(50, othersPublic.getId(), conn));
		List<Filter> forUser = dao.getFiltersForUser(50, conn);
		// Owner 50 sees its own filter as mine but not quick-listed. It sees 51's public filter as
		// quick-listed but not mine, and does not see 51's private filter.
		assertTrue(find(forUser, own).isMySearch());
		assertFalse(find(forUser, own).isInQuickSearch());
		assertFalse(find(forUser, othersPublic).isMySearch());
		assertTrue(find(forUser, othersPublic).isInQuickSearch());
		assertNull(find(forUser, othersPrivate));

		assertNotNull(find(dao.getFilterQuickListForUser(50, conn), othersPublic));
		dao.removeFilterForUser("50", othersPublic.getId(), conn);
		assertNull(find(dao.getFilterQuickListForUser(50, conn), othersPublic));

		dao.addFilterForUser(52, own.getId(), conn);
		// Removal goes by filter id alone, and user 52's entry for it goes with it.
		assertTrue(dao.deleteFilterFromQuickList(own.getId(), conn));
		assertNull(find(dao.getFilterQuickListForUser(52, conn), own));
		assertTrue(dao.deleteFilter(own.getId(), conn));
		assertNull(dao.getFilterById(own.getId(), conn));
		assertFalse(dao.deleteFilter(own.getId(), conn));
	}

	@Test
	public void filtersSavedAtOnceGetTheirOwnIds() throws Exception {
		ExecutorService threads = Executors.newFixedThreadPool(4);
		List<Future<Object>> saves = new ArrayList<Future<Object>>();
		for (int i = 0; i < 40; i++) {
			saves.add(threads.submit(new Callable<Object>() {
				public Object call() throws Exception {
					Connection own = dao.getConnection();
					try {
						dao.insertMediaFilter(new Filter(0, "at once", "q", 53, false), own);
					} finally {
						dao.closeConnection(own);
					}
					return null;
				}
			}));
		}
		for (Future<Object> save : saves) {
			// get rethrows any task's failure, so one failed insert fails the test.
			save.get();
		}
		threads.shutdown();
		assertEquals("40", TestDatabase.query("SELECT COUNT(*) FROM media_filter WHERE userId = 53"));
	}
}
