/*
 * Checks the media service together with the url rules of Media. createMedia stores a media with
 * two resolutions, sizes 0 and 4, in the lps of a batch built by
 * MediaBatchServiceTest.createBatch. The tests cover the rows written at creation, id allocation
 * from whichever image file table is named, reads whose urls come from the collection's sps,
 * deletion, and the order of url fallbacks in getUrlBySize.
 */
package com.selmevia.inscribe.service;

import static org.junit.Assert.*;

import com.selmevia.inscribe.TestDatabase;
import com.selmevia.inscribe.dao.ImageFileDao;
import com.selmevia.inscribe.domain.Lps;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatch;

import java.util.List;

import net.sf.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

public class MediaServiceTest {

	private final MediaService service = new MediaService();

	@BeforeClass
	public static void setUp() throws Exception {
		TestDatabase.init();
	}

	/** Media in the photos collection, in the batch's lps, with a thumbnail and a large file. */
	private long createMedia(MediaBatch batch) throws Exception {
		Media media = new Media(102, 0, 1, batch.getLps(), "view.tif");
		media.addImageResolution("view_0.jpg", 0, "jpg", 96, 64);
		media.addImageResolution("view_4.jpg", 4, "jpg", 3000, 2000);
		return service.createMedia(media);
	}

	private static Media find(List<Media> medias, long mediaId) {
		for (Media media : medias) {
			if (media.getMediaId() == mediaId) {
				return media;
			}
		}
		return null;
	}

	@Test
	public void createsOneRowPerFileUnderOneNewId() throws Exception {
		long mediaId = createMedia(MediaBatchServiceTest.createBatch("media create"));
		assertTrue(mediaId > 0);
		// Each resolution becomes its own image_file row under the same image id, and one map row
		// ties the media to collection 102; later media get higher ids.
		assertEquals("2", TestDatabase.query("SELECT COUNT(*) FROM image_file WHERE imageId = ?", mediaId));
		assertEquals("102", TestDatabase.query("SELECT uniqueCollectionId FROM collection_media_map WHERE mediaId = ?", mediaId));
		assertTrue(createMedia(MediaBatchServiceTest.createBatch("media create 2")) > mediaId);
	}

	@Test
	public void newIdsFollowTheTableNamedLast() throws Exception {
		MediaBatch batch = MediaBatchServiceTest.createBatch("media other table");
		// The copy holds only id 500, so the next id is 500 + 1 = 501, taken from the table
		// currently named.
		TestDatabase.query("CREATE TABLE other_image_file LIKE image_file");
		TestDatabase.query("INSERT INTO other_image_file (imageId) VALUES (500)");
		ImageFileDao.getInstance().setImageFilesTable("other_image_file");
		try {
			assertEquals(501, createMedia(batch));
		} finally {
			// The DAO is a shared instance, so the table name is restored in finally, or later
			// tests would write to the copy.
			ImageFileDao.getInstance().setImageFilesTable("image_file");
		}
		assertTrue(createMedia(batch) < 500);
	}

	@Test
	public void readsMediaWithUrlsFromTheCollectionsSps() throws Exception {
		MediaBatch batch = MediaBatchServiceTest.createBatch("media read", "view.tif");
		long mediaId = createMedia(batch);
		String lps = batch.getLps().getLpsValue();

		Media media = service.getMediaById(102, mediaId);
		assertEquals(2, media.getImageFiles().size());
		// A url is the sps url for the size, then the lps value, then the file name, joined by
		// slashes; getLargestUrlAvailable picks size 4, the largest file.
		assertEquals("http://localhost:8080/sps/0/" + lps + "/view_0.jpg", media.getUrlBySize(0));
		assertEquals("http://localhost:8080/sps/4/" + lps + "/view_4.jpg", media.getLargestUrlAvailable());
		assertEquals("Image", media.getTypeString());
		JSONObject json = media.toJSONObject();
		assertEquals("http://localhost:8080/sps/0/" + lps + "/view_0.jpg", json.getString("urlSize0"));
		// There is no size 1 file, so the JSON entry for size 1 falls back to the bare file name.
		assertEquals(media.getFileName(), json.getString("urlSize1"));

		assertEquals(media.getUrlBySize(4), find(service.getMediaByCollection(102), mediaId).getUrlBySize(4));

		batch.getBatchElements().get(0).setMedia(media);
		MediaBatchService.updateBatchElement(batch);
		// Media reached through the batch's elements, available only once the element row holds
		// the media.
		List<Media> inBatch = service.getMediaByBatch(102, batch.getBatchId());
		assertEquals(1, inBatch.size());
		assertEquals(media.getUrlBySize(0), inBatch.get(0).getUrlBySize(0));
	}

	@Test
	public void deletesTheFilesMapRowsAndBatchElementsOfAMedia() throws Exception {
		MediaBatch batch = MediaBatchServiceTest.createBatch("media delete", "view.tif");
		long mediaId = createMedia(batch);
		batch.getBatchElements().get(0).setMedia(service.getMediaById(102, mediaId));
		MediaBatchService.updateBatchElement(batch);

		// Deletion removes the media's image files, its collection map rows and every batch
		// element pointing to it.
		service.deleteMediaById(mediaId);
		assertEquals("0", TestDatabase.query("SELECT COUNT(*) FROM image_file WHERE imageId = ?", mediaId));
		assertEquals("0", TestDatabase.query("SELECT COUNT(*) FROM collection_media_map WHERE mediaId = ?", mediaId));
		assertEquals("0", TestDatabase.query("SELECT COUNT(*) FROM media_batch_element WHERE destMediaId = ?", mediaId));
		assertNull(find(service.getMediaByCollection(102), mediaId));
	}

	@Test
	public void urlBySizeFallsBackFromStoredUrlsToFilesToTheFileName() {
		Media media = new Media(102, 7, 1, new Lps("ACME~photos~102/3"), "plain.tif");
		// With no file at size 2, the bare file name is returned.
		assertEquals("plain.tif", media.getUrlBySize(2));
		media.addImageResolution("no_sps.jpg", 1, "jpg", 10, 10);
		// A file added without an sps url returns just its file name.
		assertEquals("no_sps.jpg", media.getUrlBySize(1));
		media.addImageResolution("first.jpg", 2, "jpg", 10, 10, "http://a");
		media.addImageResolution("second.jpg", 2, "jpg", 10, 10, "http://b");
		// Of two files at the same size the one added later wins, and its sps url is joined with
		// the lps value and the file name.
		assertEquals("http://b/ACME~photos~102/3/second.jpg", media.getUrlBySize(2));

		media.addMediaUrl("stored0");
		// A stored url serves size 0 but leaves the file-based answer for size 1 unchanged.
		assertEquals("stored0", media.getUrlBySize(0));
		assertEquals("no_sps.jpg", media.getUrlBySize(1));
		// A media built with the four-argument constructor has no type string.
		assertNull(new Media(0, 1, null, "x.jpg").getTypeString());
	}
}
