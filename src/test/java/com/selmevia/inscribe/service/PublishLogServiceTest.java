/*
 * Checks the publish log in one pass: a list of entity ids is written as one row each and a single
 * id as one row, all active with a retry count of 0. Marking the entity processed sets the status
 * to P, raises the retry count to 1 on its rows and keeps the action stored as U. Deleting by
 * collection id then removes the processed rows but leaves the row that is still active.
 */
package com.selmevia.inscribe.service;

import static org.junit.Assert.*;

import com.selmevia.inscribe.TestDatabase;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.PublishEntity;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class PublishLogServiceTest {

	@BeforeClass
	public static void setUp() throws Exception {
		TestDatabase.init();
	}

	@Test
	public void logsUpdatesAndDeletesProcessedEntries() throws Exception {
		PublishLogService service = new PublishLogService();
		Collection coll = new Collection(new LunaCollectionId("ACME~log~104"), "Log", null);
		PublishEntity entity = new PublishEntity(60, coll, Arrays.asList("42", "43"), PublishEntity.statusType.ACTIVE,
				PublishEntity.actionType.UPDATE);
		assertTrue(service.addPublishLog(entity));
		assertTrue(service.addPublishLog(new PublishEntity(60, coll, "44", PublishEntity.statusType.ACTIVE)));
		// Counts rows by collection id string, status letter and retry count; the three rows are
		// 42, 43 and 44.
		String rows = "SELECT COUNT(*) FROM publisher_log WHERE lunaCollectionId = ? AND status = ? AND totalRetry = ?";
		assertEquals("3", TestDatabase.query(rows, "ACME~log~104", "A", 0));

		entity.setStatus(PublishEntity.statusType.PROCESSED);
		assertTrue(service.updatePublishLog(entity));
		// Only the two rows of the updated entity change; row 44 stays active with its retry count
		// at 0.
		assertEquals("2", TestDatabase.query(rows, "ACME~log~104", "P", 1));
		assertEquals("U", TestDatabase.query("SELECT action FROM publisher_log WHERE entityId = ?", "43"));

		service.deletePublishEntities(coll.getId());
		assertEquals("0", TestDatabase.query("SELECT COUNT(*) FROM publisher_log WHERE entityId IN (?, ?)", "42", "43"));
		assertEquals("A", TestDatabase.query("SELECT status FROM publisher_log WHERE entityId = ?", "44"));
	}
}
