/*
 * Writes and reads image file rows, where each row is one resolution of a media item and rows
 * sharing an imageId make up one Media. createNewMedia draws a new id from a static counter seeded
 * by MAX(imageId), or reuses the media's id; addCollectionMediaMap then links that id to a
 * collection. The three readers join the image rows with the map, lps or batch tables and fold
 * consecutive rows with the same imageId into one Media. Every data method works on a
 * caller-supplied Connection and closes only its own statements and result sets. Table names and
 * the id counter are static, so they are shared by every caller.
 */
package com.selmevia.inscribe.dao;

import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.Lps;
import com.selmevia.inscribe.domain.Media;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lazy singleton for image file rows and their collection and batch mappings. The table names
 * default to those in schema.sql; the first new id reads MAX(imageId) from imageFilesTable.
 */
public class ImageFileDao extends BaseDao {

	private static volatile ImageFileDao thisInstance = null;

	/**
	 * Below 1 means the counter has not been read yet, so getNewMediaId seeds it from the table on
	 * its next call.
	 */
	private static long lastImageId = -1;

	private static String imageFilesTable = "image_file";

	private static String collectionMediaMapTable = "collection_media_map";

	private static String mediaBatchElementTable = "media_batch_element";

	private static String mediaBatchTable = "media_batch";

	private static String lpsTable = "lps";

	public static ImageFileDao getInstance() {
		if (thisInstance == null) {
			synchronized (ImageFileDao.class) {
				if (thisInstance == null) {
					thisInstance = new ImageFileDao();
				}
			}
		}
		return thisInstance;
	}

	private ImageFileDao() {
	}

	/**
	 * Inserts one resolution row. Calling it again for a media that already has an id adds another
	 * row under the same imageId, which the readers gather into one Media with several
	 * resolutions.
	 */
	public long createNewMedia(Media media, ImageResFile resolutionFile, Connection conn)
			throws SQLException {
		long newMediaId = -1;
		PreparedStatement pstmt = null;
		String query = new StringBuilder().append("INSERT INTO ").append(imageFilesTable)
				.append(" (imageId, resolutionSize, format, mediaType,")
				.append("lpsId, fileName, width, height) values (?, ?, ?, ?, ?, ?, ?, ? )")
				.toString();
		try {
			// A positive id on the media is kept. Otherwise a new one is drawn, for example 42
			// when the table's highest imageId is 41.
			newMediaId = media.getMediaId() > 0 ? media.getMediaId() : getNewMediaId(conn);
			pstmt = conn.prepareStatement(query);

			int i = 1;
			pstmt.setLong(i++, newMediaId);
			pstmt.setInt(i++, resolutionFile.getResolutionSize());
			pstmt.setString(i++, resolutionFile.getFormat());
			pstmt.setInt(i++, media.getType());
			if (media.getLps() != null) {
				pstmt.setLong(i++, media.getLps().getLpsId());
			} else {
				// With no Lps, lpsId 0 is stored. The readers inner join on lpsId, so such a row
				// is returned only if an lps row with id 0 exists.
				pstmt.setLong(i++, 0);
			}

			// The resolution's own file name is used when it has one; otherwise the media's file
			// name is used.
			if (resolutionFile.getResFileName() == null) {
				pstmt.setString(i++, media.getFileName());
			} else {
				pstmt.setString(i++, resolutionFile.getResFileName());
			}
			pstmt.setInt(i++, resolutionFile.getWidth());
			pstmt.setInt(i++, resolutionFile.getHeight());
			pstmt.execute();

			// The id is written back to the media only after the insert succeeds. A failed insert
			// therefore leaves the media without a drawn id, and that id is not reused.
			media.setMediaId(newMediaId);
		} finally {
			closeResources(pstmt);
		}

		return media.getMediaId();
	}

	public boolean addCollectionMediaMap(Media media, Connection conn) throws SQLException {
		if (!(media.getMediaId() > 0) && !(media.getCollectionId() > 0)) {
			return false;
		}

		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement("INSERT INTO " + collectionMediaMapTable
					+ " (uniqueCollectionid, mediaId) " + "VALUES(?, ?)");
			pstmt.setLong(1, media.getCollectionId());
			pstmt.setLong(2, media.getMediaId());
			// Reports whether the insert added at least one row.
			if (pstmt.executeUpdate() <= 0) {
				return false;
			} else {
				return true;
			}
		} finally {
			closeResources(pstmt);
		}
	}

	/**
	 * Finds one media by imageId, with one resolution per matching row. collectionId is not used
	 * in the query; it is only copied into the Media. Returns null when no row matches or when the
	 * row's lpsId has no match in the lps table.
	 */
	public Media getMediaById(int collectionId, long mediaId, Connection conn) throws SQLException {

		StringBuffer sql = new StringBuffer(
				"SELECT A.imageId, A.fileName, A.resolutionSize, A.format, A.mediaType,");
		sql.append(" C.lps, A.fileName, A.width, A.height FROM ");
		sql.append(imageFilesTable);
		sql.append(" A, ");
		sql.append(lpsTable);
		sql.append(" C WHERE A.imageId = ? AND ");
		sql.append(" A.lpsId=C.lpsId  ORDER BY A.imageId");
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Media media = null;
		try {
			pstmt = conn.prepareStatement(sql.toString());
			pstmt.setLong(1, mediaId);
			rs = pstmt.executeQuery();

			if (rs != null) {
				while (rs.next()) {
					// Every row has the same imageId here, so a Media is built only on the first
					// row and each later row adds a resolution.
					if (media == null || media.getMediaId() != rs.getLong("imageId")) {
						media = new Media(collectionId, rs.getLong("imageId"),
								rs.getInt("mediaType"), new Lps(rs.getString("lps")), rs
										.getString("fileName"));
					}
					media.addImageResolution(rs.getString("fileName"), rs
							.getInt("resolutionSize"), rs.getString("format"), rs.getInt("width"), rs
							.getInt("height"));
				}
			}
		} finally {
			closeResources(pstmt, rs);
		}

		return media;
	}

	/**
	 * This method returns list of images in the given collection id, using
	 * the passed connection. It will return an empty list if none exists.
	 * 
	 * @param collectionId
	 * @param conn
	 * @return List<Media>
	 * @throws SQLException
	 */
	public List<Media> getMediaByCollection(int collectionId, Connection conn) throws SQLException {
		StringBuffer sql = new StringBuffer(
				"SELECT A.imageId, A.fileName, A.resolutionSize, A.format, A.mediaType,");
		sql.append(" C.lps, A.fileName, A.width, A.height FROM ");
		sql.append(imageFilesTable);
		sql.append(" A, ");
		sql.append(collectionMediaMapTable);
		sql.append(" B, ");
		sql.append(lpsTable);
		sql.append(" C WHERE A.imageId = B.mediaId AND ");
		// The same collectionId is bound to both the map table and the lps table, so only images
		// whose lps belongs to that same collection are returned.
		sql.append(" B.uniqueCollectionId = ? AND A.lpsId=C.lpsId AND C.collectionId = ?");
		// Grouping depends on this order. Rows (5, low), (5, high), (7, low) give two Media, and
		// the first holds two resolutions. If the rows were unsorted, one imageId could be split
		// across several Media.
		sql.append(" ORDER BY A.imageId");
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		List<Media> mediaList = null;
		try {
			pstmt = conn.prepareStatement(sql.toString());
			pstmt.setLong(1, collectionId);
			pstmt.setLong(2, collectionId);
			rs = pstmt.executeQuery();

			if (rs != null) {
				mediaList = new ArrayList<Media>();
				Media media = null;
				while (rs.next()) {

					// A new Media starts only when the imageId differs from the previous row's.
					if (media == null
							|| (media != null && media.getMediaId() != rs.getLong("imageId"))) {
						media = new Media(collectionId, rs.getLong("imageId"), rs
								.getInt("mediaType"), new Lps(rs.getString("lps")), rs
								.getString("fileName"));
						mediaList.add(media);
					}

					media.addImageResolution(rs.getString("fileName"), rs.getInt("resolutionSize"),
							rs.getString("format"), rs.getInt("width"), rs.getInt("height"));

				}
			}
		} finally {
			closeResources(pstmt, rs);
		}

		return mediaList;
	}

	/**
	 * Finds the images that a batch produced, through the batch element's destMediaId. The
	 * collection and batch must both match. Each Media's Lps comes from the batch's lpsDir column,
	 * not from the lps table.
	 */
	public List<Media> getMediaByBatch(int collectionId, long batchId, Connection conn)
			throws SQLException {
		StringBuffer sql = new StringBuffer(
				"SELECT A.imageId, A.fileName, A.resolutionSize, A.format, A.mediaType, ");
		sql.append(" A.fileName, A.width, A.height, D.lpsDir FROM " + imageFilesTable + " A, "
				+ collectionMediaMapTable);
		sql.append(" B, ");
		sql.append(mediaBatchElementTable);
		sql.append(" C, ");
		sql.append(mediaBatchTable);
		sql.append(" D WHERE A.imageId = B.mediaId AND ");
		sql
				.append(" B.uniqueCollectionId = ? AND D.uniqueCollectionId = ? AND D.batchId = ? AND A.imageId=C.destMediaId ");
		sql.append(" AND C.batchId=D.batchId ORDER BY A.imageId");
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		List<Media> mediaList = null;
		try {
			pstmt = conn.prepareStatement(sql.toString());
			pstmt.setLong(1, collectionId);
			pstmt.setLong(2, collectionId);
			pstmt.setLong(3, batchId);
			rs = pstmt.executeQuery();

			if (rs != null) {
				mediaList = new ArrayList<Media>();
				Media media = null;
				while (rs.next()) {

					if (media == null
							|| (media != null && media.getMediaId() != rs.getLong("imageId"))) {
						media = new Media(collectionId, rs.getLong("imageId"), rs
								.getInt("mediaType"), new Lps(rs.getString("lpsDir")), rs
								.getString("fileName"));
						mediaList.add(media);
					}

					media.addImageResolution(rs.getString("fileName"), rs.getInt("resolutionSize"),
							rs.getString("format"), rs.getInt("width"), rs.getInt("height"));

				}
			}
		} finally {
			closeResources(pstmt, rs);
		}

		return mediaList;
	}

	/**
	 * Removes the image rows and their collection links on the given connection. Returns true when
	 * both statements finish, even if no row matched. An exception from either statement
	 * propagates instead.
	 */
	public boolean deleteMediaFileByMediaId(long mediaId, Connection conn) throws SQLException {
		boolean isDeleted = false;
		String imageFileDeleteQuery = "DELETE FROM " + imageFilesTable + " WHERE imageId = ?";
		String collectionMediaMapDeleteQuery = "DELETE FROM " + collectionMediaMapTable
				+ " WHERE mediaId = ?";
		PreparedStatement pstmt1 = null;
		PreparedStatement pstmt2 = null;

		try {
			pstmt1 = conn.prepareStatement(imageFileDeleteQuery);
			pstmt1.setLong(1, mediaId);
			pstmt1.executeUpdate();

			pstmt2 = conn.prepareStatement(collectionMediaMapDeleteQuery);
			pstmt2.setLong(1, mediaId);
			pstmt2.executeUpdate();

			isDeleted = true;
		} finally {
			closeResources(pstmt1);
			closeResources(pstmt2);
		}
		return isDeleted;
	}

	/**
	 * Both subqueries read the batch element table, which is left untouched, so the second delete
	 * still finds the same ids after the first has run.
	 */
	public boolean deleteMediaFileByBatchId(long batchId, Connection conn) throws SQLException {
		boolean isDeleted = false;
		String imageFileDeleteQuery = "DELETE FROM " + imageFilesTable
				+ " WHERE imageId IN (SELECT destMediaId FROM " + mediaBatchElementTable
				+ " WHERE batchId = ?)";
		String collectionMediaMapDeleteQuery = "DELETE FROM " + collectionMediaMapTable
				+ " WHERE mediaId IN (SELECT destMediaId FROM " + mediaBatchElementTable
				+ " WHERE batchId = ?)";
		PreparedStatement pstmt1 = null;
		PreparedStatement pstmt2 = null;

		try {
			pstmt1 = conn.prepareStatement(imageFileDeleteQuery);
			pstmt1.setLong(1, batchId);
			pstmt1.executeUpdate();

			pstmt2 = conn.prepareStatement(collectionMediaMapDeleteQuery);
			pstmt2.setLong(1, batchId);
			pstmt2.executeUpdate();

			isDeleted = true;
		} finally {
			closeResources(pstmt1);
			closeResources(pstmt2);
		}
		return isDeleted;
	}

	/**
	 * This method returns the maximum media id in the system, or 0 if there
	 * is none.
	 * 
	 * @return the maximum media id
	 */
	private long getLastMediaId(Connection conn) throws SQLException {
		// A NULL MAX on an empty table reads as 0, so the first id handed out is 1. SQL errors are
		// printed and rethrown.
		long id = -1;
		String sql = "SELECT MAX(imageId) FROM " + imageFilesTable;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			if (conn != null) {
				stmt = conn.prepareStatement(sql);

				synchronized (sql) {
					rs = stmt.executeQuery();
					if (rs != null && rs.next()) {
						id = rs.getLong(1);
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			System.err.println("Error while getting the max batch id " + e.toString());
			throw e;
		} finally {
			closeResources(stmt, rs);
			// The id stays -1 when conn is null or no row comes back, and is then turned into 0
			// here.
			if (id < 0) {
				id = 0;
			}
		}

		return id;
	}

	/**
	 * This method will return a new unique media id within the system. The
	 * counter is read from the table at the first draw, after any table name
	 * is set, and again while it is 0; after that, new ids come only from the
	 * counter, so rows added later by other writers are not taken into account.
	 * 
	 * @return a new unique id
	 */
	private synchronized long getNewMediaId(Connection conn) throws SQLException {
		// Once seeded, ids come only from the counter: with a table maximum of 41, successive
		// calls return 42, 43 and so on. The method is synchronized on the single instance, so
		// concurrent callers never receive the same id.
		if (lastImageId <= 0) {
			lastImageId = getLastMediaId(conn);
		}
		lastImageId += 1;
		return lastImageId;
	}

	public void setImageFilesTable(String imageFilesTable) {
		ImageFileDao.imageFilesTable = imageFilesTable;
		// Resetting the counter makes the next new id read MAX(imageId) from the newly named
		// table.
		lastImageId = -1;
	}

	public void setCollectionMediaMapTable(String collectionMediaMapTable) {
		ImageFileDao.collectionMediaMapTable = collectionMediaMapTable;
	}

	public void setMediaBatchElementTable(String mediaBatchElementTable) {
		ImageFileDao.mediaBatchElementTable = mediaBatchElementTable;
	}

	public void setMediaBatchTable(String mediaBatchTable) {
		ImageFileDao.mediaBatchTable = mediaBatchTable;
	}

	public void setLpsTable(String lpsTable) {
		ImageFileDao.lpsTable = lpsTable;
	}

	public String getImageFilesTable() {
		return imageFilesTable;
	}

	public String getCollectionMediaMapTable() {
		return collectionMediaMapTable;
	}

	public String getMediaBatchElementTable() {
		return mediaBatchElementTable;
	}

	public String getMediaBatchTable() {
		return mediaBatchTable;
	}

	public String getLpsTable() {
		return lpsTable;
	}

}
