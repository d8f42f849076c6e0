/*
 * Covers media batches from creation through reading, updating and deletion, plus id allocation,
 * rollback and lps naming. createBatch, which MediaServiceTest also calls, builds a batch for user
 * 8 in collection 102 and stores it through createMediaBatch. That call writes the batch row, an
 * lps row and one row per element, and fills in the batch's id and lps on the object. The tests
 * then check against the database that the static and instance service methods agree, and they
 * share that database with the other test classes.
 */
package com.selmevia.inscribe.service;

import static org.junit.Assert.*;

import com.selmevia.inscribe.TestDatabase;
import com.selmevia.inscribe.dao.CcMediaBatchDao;
import com.selmevia.inscribe.dao.CcMediaBatchElementsDao;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Lps;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class MediaBatchServiceTest {

	/**
	 * Loaded once after the database is initialised; the service cache returns the same instance
	 * on each later lookup.
	 */
	private static Collection photos;
	private final MediaBatchService service = new MediaBatchService();

	@BeforeClass
	public static void setUp() throws Exception {
		TestDatabase.init();
		photos = CollectionService.getCollectionByUniqueId(102);
	}

	/** A batch of user 8 in the photos collection with elements for the given file names. */
	static MediaBatch createBatch(String name, String... fileNames) throws Exception {
		MediaBatch batch = new MediaBatch(CollectionService.getCollectionByUniqueId(102), 8, name, 1, "/scans/" + name);
		for (String fileName : fileNames) {
			batch.addBatchElement(new MediaBatchElement("/scans/" + name, fileName));
		}
		// Sets the batch id and lps on the passed object in place, which callers read back through
		// getBatchId and getLps.
		MediaBatchService.createMediaBatch(batch);
		return batch;
	}

	/**
	 * Linear scan that matches on batch id, because the listings return fresh objects rather than
	 * the created ones.
	 */
	private static boolean listed(Iterable<MediaBatch> batches, long batchId) {
		for (MediaBatch batch : batches) {
			if (batch.getBatchId() == batchId) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void createsTheBatchItsLpsAndItsElements() throws Exception {
		long batchId = createBatch("create", "a.tif", "b.tif").getBatchId();
		assertTrue(batchId > 0);
		String lpsDir = TestDatabase.query("SELECT lpsDir FROM media_batch WHERE batchId = ?", batchId);
		// The lps directory is the collection id string, a slash, then the batch id; batch 17
		// would give the id string followed by /17, with no user segment for a non-default
		// collection.
		assertEquals("ACME~photos~102/" + batchId, lpsDir);
		assertEquals("102", TestDatabase.query("SELECT collectionId FROM lps WHERE lps = ?", lpsDir));
		assertEquals("2", TestDatabase.query("SELECT COUNT(*) FROM media_batch_element WHERE batchId = ?", batchId));
		// Element ids are numbered from 1 in the order the elements were added, so the second file
		// gets id 2.
		assertEquals("b.tif", TestDatabase.query("SELECT srcFilename FROM media_batch_element WHERE batchId = ? AND batchElementId = 2", batchId));
	}

	@Test
	public void readsBatchesByIdNameCollectionAndUser() throws Exception {
		MediaBatch created = createBatch("read", "a.tif", "b.tif");
		long batchId = created.getBatchId();

		MediaBatch byBatchId = service.getMediaBatchByBatchId(batchId, photos);
		assertEquals("read", byBatchId.getBatchName());
		assertEquals(8, byBatchId.getUserId());
		// Compares lps ids because the read batch holds a different lps object.
		assertEquals(created.getLps().getLpsId(), byBatchId.getLps().getLpsId());
		assertEquals(2, byBatchId.getBatchElements().size());

		// getMediaBatchById loads only the elements that have media
		MediaBatch byId = service.getMediaBatchById(batchId, photos);
		assertEquals("/scans/read", byId.getDestDir());
		// No element has media yet, so this loader returns an empty list even though two element
		// rows exist.
		assertTrue(byId.getBatchElements().isEmpty());

		assertEquals(batchId, service.getMediaBatchByName("read", photos).getBatchId());
		assertTrue(listed(service.getMediaBatchesByCollection(photos), batchId));
		assertTrue(listed(service.getMediaBatchesByUser(photos, 8), batchId));
		// The user filter drops batches owned by user 8 when user 9 is asked for.
		assertFalse(listed(service.getMediaBatchesByUser(photos, 9), batchId));
	}

	@Test
	public void anUnknownBatchIsNull() throws Exception {
		// An unknown batch id or name yields null from all three readers rather than an exception.
		assertNull(service.getMediaBatchByBatchId(99999, photos));
		assertNull(service.getMediaBatchById(99999, photos));
		assertNull(service.getMediaBatchByName("no such batch", photos));
	}

	@Test
	public void changesStatusNameAndElements() throws Exception {
		MediaBatch batch = createBatch("change", "a.tif");
		long batchId = batch.getBatchId();
		batch.setBatchStatus(MediaBatch.BATCH_STATUS_PROCESSED);
		batch.getBatchElements().get(0).setElementStatus(MediaBatchElement.PROCESSED_SUCCESS);
		batch.addBatchElement(new MediaBatchElement("/scans/change", "c.tif"));
		// One update writes the batch status (stored as 1), the changed element status (also 1)
		// and inserts the newly added element as id 2.
		assertTrue(MediaBatchService.updateMediaBatch(batch));
		assertEquals("1", TestDatabase.query("SELECT batchStatus FROM media_batch WHERE batchId = ?", batchId));
		assertEquals("1", TestDatabase.query("SELECT elementStatus FROM media_batch_element WHERE batchId = ? AND batchElementId = 1", batchId));
		assertEquals("c.tif", TestDatabase.query("SELECT srcFilename FROM media_batch_element WHERE batchId = ? AND batchElementId = 2", batchId));

		batch.setBatchName("renamed");
		MediaBatchService.updateMediaBatchName(batch);
		assertEquals(batchId, service.getMediaBatchByName("renamed", photos).getBatchId());

		// Deletes a single element by batch id and element id, leaving element 1.
		MediaBatchService.deleteBatchElement(batchId, 2);
		assertEquals("1", TestDatabase.query("SELECT COUNT(*) FROM media_batch_element WHERE batchId = ?", batchId));

		batch.setBatchElements(new ArrayList<MediaBatchElement>());
		// Passing an empty list removes every stored element, so this call replaces the stored set
		// rather than merging into it.
		MediaBatchService.updateBatchElement(batch);
		assertEquals("0", TestDatabase.query("SELECT COUNT(*) FROM media_batch_element WHERE batchId = ?", batchId));
		assertTrue(service.getMediaBatchByBatchId(batchId, photos).getBatchElements().isEmpty());
	}

	@Test
	public void deletesTheBatchWithItsMediaAndElements() throws Exception {
		MediaBatch batch = createBatch("delete", "a.tif");
		long batchId = batch.getBatchId();
		Media media = new Media(102, 0, 1, batch.getLps(), "a.jpg");
		media.addImageResolution("a_0.jpg", 0, "jpg", 96, 64);
		long mediaId = new MediaService().createMedia(media);
		batch.getBatchElements().get(0).setMedia(media);
		// Links the element to the media, so deleting the batch can reach the media through its
		// elements.
		MediaBatchService.updateBatchElement(batch);

		// The batch row is kept with status -1, while its elements, the media's image files and
		// its collection map rows are removed; both listings skip the marked batch.
		assertTrue(service.deleteMediaBatch(batchId, photos));
		assertEquals("-1", TestDatabase.query("SELECT batchStatus FROM media_batch WHERE batchId = ?", batchId));
		assertEquals("0", TestDatabase.query("SELECT COUNT(*) FROM media_batch_element WHERE batchId = ?", batchId));
		assertEquals("0", TestDatabase.query("SELECT COUNT(*) FROM image_file WHERE imageId = ?", mediaId));
		assertEquals("0", TestDatabase.query("SELECT COUNT(*) FROM collection_media_map WHERE mediaId = ?", mediaId));
		assertFalse(listed(service.getMediaBatchesByCollection(photos), batchId));
		assertFalse(listed(service.getMediaBatchesByUser(photos, 8), batchId));
	}

	@Test
	public void listsTheElementsTheTableHoldsWithTheirTimes() throws Exception {
		MediaBatch batch = createBatch("earlier run");
		long batchId = batch.getBatchId();
		// Two elements are written straight to the table, one with a processing time and one
		// without, before the service adds a third.
		TestDatabase.query("INSERT INTO media_batch_element (batchId, batchElementId, srcFilename, processedTimeStamp)"
				+ " VALUES (?, 1, 'a.tif', '2020-02-03 10:20:30'), (?, 2, 'b.tif', NULL)", batchId, batchId);
		batch.addBatchElement(new MediaBatchElement("/scans", "c.tif"));
		MediaBatchService.updateMediaBatch(batch);

		List<MediaBatchElement> elements = service.getMediaBatchByBatchId(batchId, photos).getBatchElements();
		assertEquals(3, elements.size());
		// The third element read back carries the processing time inserted above, as the same text
		// it was stored with.
		assertEquals("2020-02-03 10:20:30", elements.get(2).getProcessedTime().get());
		CcMediaBatchElementsDao dao = CcMediaBatchElementsDao.getInstance();
		// The caller opens the connection and closes it through try-with-resources; with these
		// arguments the DAO returns only element 1.
		try (Connection conn = dao.getConnection()) {
			List<MediaBatchElement> first = dao.getAllBatchElements(batchId, conn, true, 1);
			assertEquals(1, first.size());
			assertEquals(1, first.get(0).getBatchElementId());
		}
		// The limited DAO read changes nothing stored, so the full load still returns three
		// elements.
		assertEquals(3, service.getMediaBatchByBatchId(batchId, photos).getBatchElements().size());
	}

	@Test
	public void newBatchIdsFollowTheTableNamedLast() throws Exception {
		// The copy gets the structure of media_batch, and its single row makes 700 the highest id
		// there.
		TestDatabase.query("CREATE TABLE other_batch LIKE media_batch");
		TestDatabase.query("INSERT INTO other_batch (batchId, uniqueCollectionId) VALUES (700, 102)");
		CcMediaBatchDao.getInstance().setMediaBatchTable("other_batch");
		try {
			// The new id is one above the highest in the table currently named, 700 + 1 = 701.
			assertEquals(701, createBatch("other table").getBatchId());
		} finally {
			// The DAO is a shared instance, so the table name is restored in finally, or every
			// later test would write to the copy.
			CcMediaBatchDao.getInstance().setMediaBatchTable("media_batch");
		}
		assertTrue(createBatch("batch table again").getBatchId() < 700);
	}

	@Test
	public void aFailedCreateLeavesNoRows() throws Exception {
		// A 300-character file name is too long for its column, so the second element's insert
		// fails.
		char[] longName = new char[300];
		Arrays.fill(longName, 'x');
		MediaBatch batch = new MediaBatch(photos, 8, "rolled back", 1, "/scans");
		batch.addBatchElement(new MediaBatchElement("/scans", "ok.tif"));
		batch.addBatchElement(new MediaBatchElement("/scans", new String(longName)));
		try {
			MediaBatchService.createMediaBatch(batch);
			fail("the element's name does not fit");
		} catch (SQLException expected) {
		}
		// The batch, lps and first-element rows are all absent, so the three inserts run as a
		// single unit that is undone together.
		assertEquals("0", TestDatabase.query("SELECT COUNT(*) FROM media_batch WHERE batchName = ?", "rolled back"));
		assertEquals("0", TestDatabase.query("SELECT COUNT(*) FROM lps WHERE lps = ?", batch.getLps().getLpsValue()));
		assertEquals("0", TestDatabase.query("SELECT COUNT(*) FROM media_batch_element WHERE srcFilename = ?", "ok.tif"));
	}

	@Test
	public void buildsTheLpsValue() {
		Collection defaultCollection = new Collection(Collection.DEFAULT_LCID, "Default", null);
		// Only the default collection adds the user id segment, and user 0 drops it; collection
		// 102 leaves it out even for user 8.
		assertEquals("DEFAULT~0~0/8/42", new Lps(defaultCollection, 8, 42).getLpsValue());
		assertEquals("DEFAULT~0~0/42", new Lps(defaultCollection, 0, 42).getLpsValue());
		assertEquals("ACME~photos~102/42", new Lps(photos, 8, 42).getLpsValue());

		char[] longInstitution = new char[300];
		Arrays.fill(longInstitution, 'i');
		Collection longId = new Collection(new LunaCollectionId(new String(longInstitution), "c", 1), "Long", null);
		// The id string is 300 letters followed by the collection and unique-id parts; the value
		// keeps the /42 suffix and 252 leading letters, 255 - 3 = 252, dropping the rest of the id
		// string.
		String value = new Lps(longId, 8, 42).getLpsValue();
		assertEquals(255, value.length());
		assertTrue(value.startsWith("iii") && value.endsWith("i/42"));
	}
}
