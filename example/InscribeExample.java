/*
 * Rebuilds the database named in the inscribe.db.url setting from schema.sql and gives its
 * DataSource to BaseDao. It then takes one collection through the services in turn: a collection,
 * a media batch with two elements, a media with two image sizes tied to the first element, a label
 * holding the media, and a publish log entry. Each step uses ids returned by the one before it and
 * prints what it reads back.
 */
import com.selmevia.inscribe.dao.BaseDao;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Label;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.domain.PublishEntity;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.MediaBatchService;
import com.selmevia.inscribe.service.MediaLabelService;
import com.selmevia.inscribe.service.MediaService;
import com.selmevia.inscribe.service.PublishLogService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;

import org.mariadb.jdbc.MariaDbDataSource;

/**
 * A caller's part: a DataSource on a fresh database loaded from schema.sql, handed to BaseDao,
 * then the services. Run from the project root with: mvn -q compile exec:exec
 */
public class InscribeExample {

	public static void main(String[] args) throws Exception {
		MariaDbDataSource dataSource = new MariaDbDataSource(System.getProperty("inscribe.db.url"));
		try (Connection conn = dataSource.getConnection(); Statement stmt = conn.createStatement()) {
			String db = conn.getCatalog();
			// Drops and recreates the connection's own catalog, so everything in it is lost. The
			// schema goes in the same execute call, so the URL must let the driver run several
			// statements at once.
			stmt.execute("DROP DATABASE " + db + "; CREATE DATABASE " + db + "; USE " + db + ";\n"
					+ new String(Files.readAllBytes(Paths.get("src/main/resources/schema.sql"))));
		}
		// Must come before any service call, since BaseDao.getConnection reads this static
		// DataSource.
		BaseDao.setDataSource(dataSource);

		Collection collection = new Collection(new LunaCollectionId("ACME~maps~7"), "Maps", null);
		collection.setShortDescription("Old maps of the coast");
		CollectionService.createNewCollection(collection);
		// Read back by 7, the number that ends the id string given above.
		Collection found = CollectionService.getCollectionByUniqueId(7);
		System.out.println("collection: " + found + ", image servers: " + found.getSpsMap().size());

		MediaBatch batch = new MediaBatch(found, 42, "first scans", 1, "/scans/first");
		batch.addBatchElement(new MediaBatchElement("/scans/first", "harbour.tif"));
		batch.addBatchElement(new MediaBatchElement("/scans/first", "lighthouse.tif"));
		long batchId = MediaBatchService.createMediaBatch(batch);
		MediaBatchService batchService = new MediaBatchService();
		MediaBatch readBatch = batchService.getMediaBatchByBatchId(batchId, found);
		System.out.println("batch: " + readBatch + ", lps " + readBatch.getLps().getLpsValue() + ", elements "
				+ readBatch.getBatchElements());

		// The second argument is what getMediaId returns, as JaxbTest shows; it is 0 here, and
		// createMedia returns the id printed below.
		Media media = new Media(7, 0, 1, batch.getLps(), "harbour.jpg");
		media.addImageResolution("harbour_thumb.jpg", 0, "jpg", 96, 64);
		media.addImageResolution("harbour_large.jpg", 4, "jpg", 3000, 2000);
		MediaService mediaService = new MediaService();
		long mediaId = mediaService.createMedia(media);
		// The media is set on the first element before updateBatchElement, so the update carries
		// it.
		batch.getBatchElements().get(0).setMedia(media);
		MediaBatchService.updateBatchElement(batch);
		// get(0) throws if no media is found for collection 7 and this batch.
		Media readMedia = mediaService.getMediaByBatch(7, batchId).get(0);
		System.out.println("media " + mediaId + " (" + readMedia.getTypeString() + "): thumbnail "
				+ readMedia.getUrlBySize(0) + ", largest " + readMedia.getLargestUrlAvailable());

		Label label = new Label(0, "favourites", "maps to print", 42);
		label.addMediaId(found.getCollectionIdString(), "record-1", String.valueOf(mediaId));
		MediaLabelService labelService = new MediaLabelService();
		int labelId = labelService.createLabel(label);
		Label readLabel = labelService.getLabelById(labelId, null);
		System.out.println("label " + labelId + ": " + readLabel.getName() + " holds media "
				+ readLabel.getMedias().get(0).getMediaId());

		PublishLogService publishLogService = new PublishLogService();
		boolean logged = publishLogService.addPublishLog(new PublishEntity(42, found, String.valueOf(mediaId),
				PublishEntity.statusType.ACTIVE));
		System.out.println("publish logged: " + logged);
	}
}
