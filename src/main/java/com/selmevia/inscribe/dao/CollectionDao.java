package com.selmevia.inscribe.dao;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Sps;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lazy singleton DAO for collections and their sps rows. Table names are static, default to the
 * names in schema.sql and are concatenated into every SQL string, so a setter must run before any
 * query it should affect. A value set through one reference is seen by all callers.
 */
public class CollectionDao extends BaseDao {

	private static CollectionDao thisInstance = null;

	private static List<Sps> defaultSps = null;
	
	private static String collectionTable = "collection";

	private static String spsTable = "sps";

	/**
	 * The second null check inside the lock stops two threads that both saw null from each
	 * creating an instance.
	 */
	public static CollectionDao getInstance() {
		if (thisInstance == null) {
			synchronized (CollectionDao.class) {
				if (thisInstance == null) {
					thisInstance = new CollectionDao();
				}
			}
		}
		return thisInstance;
	}

	private CollectionDao() {
	}

	/**
	 * Returns null when no row matches. Any SQLException is printed and then rethrown to the
	 * caller.
	 */
	public Collection getCollectionByLunaCollectionId(String lunaCollectionId)
			throws SQLException {
		Collection collection = null;

		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		String getCollSql = "SELECT " + "institutionId, " + "collectionid, "
				+ "vcId, " + "collectionName, "
				+ "repositoryBasePath FROM "
				+ collectionTable
				+ " WHERE institutionId = ? AND "
				+ "collectionId = ? AND uniquecollectionId = ?";

		try {
			// The id string is split into institution, collection and unique id, and all three
			// must match the same row.
			LunaCollectionId lcid = new LunaCollectionId(lunaCollectionId);
			conn = getConnection();
			pstmt = conn.prepareStatement(getCollSql);
			pstmt.setString(1, lcid.getInstitutionId());
			pstmt.setString(2, lcid.getCollectionId());
			pstmt.setInt(3, lcid.getUniqueCollectionId());
			rs = pstmt.executeQuery();
			if (rs != null && rs.next()) {
				collection = new Collection(rs.getString("collectionId"), rs
						.getString("institutionId"), lcid
						.getUniqueCollectionId(), rs.getString("vcId"), rs
						.getString("collectionName"), rs
						.getString("repositoryBasePath"));

				// getting the associated sps list
				List<Sps> spsList = getSpsByCollection(lcid
						.getUniqueCollectionId(), conn);

				// If there are no sps for this collection, then assign the
				// default sps assignments.
				if (spsList == null || spsList.size() == 0) {
					spsList = getDefaultSpsList(conn);
				}
				if (spsList != null && spsList.size() > 0) {
					for (Sps sps : spsList) {
						collection.addSps(sps);
					}
				}
			}

		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		} finally {
			// The sps lookups ran on this connection and released their own statements, so closing
			// here frees everything.
			closeResources(pstmt, rs);
			closeConnection(conn);
		}

		return collection;
	}

	/**
	 * Looks up by the unique id alone and returns null when no row matches.
	 */
	public Collection getCollectionById(int uniqueCollectionId)
			throws SQLException {
		Collection collection = null;

		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		String getCollSql = "SELECT " + "institutionId, " + "collectionid, "
				+ "vcId, " + "collectionName, " + "repositoryBasePath FROM "
				+ collectionTable + " WHERE uniquecollectionId = ?";

		try {
			conn = getConnection();
			pstmt = conn.prepareStatement(getCollSql);
			pstmt.setInt(1, uniqueCollectionId);
			rs = pstmt.executeQuery();
			if (rs != null && rs.next()) {
				collection = new Collection(rs.getString("collectionId"), rs
						.getString("institutionId"), uniqueCollectionId, rs
						.getString("vcId"), rs.getString("collectionName"), rs
						.getString("repositoryBasePath"));

				// getting the associated sps list
				List<Sps> spsList = getSpsByCollection(uniqueCollectionId,
						conn);

				// If there are no sps for this collection, then assign the
				// default sps assignments.
				if (spsList == null || spsList.size() == 0) {
					spsList = getDefaultSpsList(conn);
				}
				if (spsList != null && spsList.size() > 0) {
					for (Sps sps : spsList) {
						collection.addSps(sps);
					}
				}
			}

		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeResources(pstmt, rs);
			closeConnection(conn);
		}

		return collection;
	}

	/**
	 * Sps rows stored under the default collection's id act as the defaults. They are read once
	 * and then kept in a static field for the life of the class, so later changes to those rows
	 * are not seen. An empty result is also kept, because it is not null. The same Sps objects are
	 * handed to every collection that falls back to them.
	 */
	private List<Sps> getDefaultSpsList(Connection conn) throws SQLException {
		if (defaultSps == null) {
			defaultSps = getSpsByCollection(Collection.DEFAULT_COLLECTION_ID, conn);
		}
		return defaultSps;
	}

	/**
	 * Uses the caller's connection and never closes it; only its own statement and result set are
	 * released. Returns an empty list when no row matches, and null only when the driver yields no
	 * result set.
	 */
	private List<Sps> getSpsByCollection(int collectionId, Connection conn) throws SQLException {
		List<Sps> spsList = null;

		String sql = "SELECT resolutionSize, mediaType, format, url, spsnum FROM " + spsTable + " WHERE collectionId=? ";

		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, collectionId);
			rs = pstmt.executeQuery();
			if (rs != null) {
				spsList = new ArrayList<Sps>();
				while (rs.next()) {
					Sps sps = new Sps(rs.getInt("resolutionSize"), rs
							.getInt("mediaType"), rs.getString("format"), rs
							.getString("url"), rs.getInt("spsNum"));
					spsList.add(sps);
				}
			}

		} finally {
			closeResources(pstmt, rs);
		}

		return spsList;
	}

	/**
	 * This method returns all the collections known to the application,
	 * each with its sps list (or the default sps list if it has none).
	 * 
	 * @return a list of collection objects, or null if no result set was
	 *            returned.
	 * @throws SQLException
	 */
	public List<Collection> getAllCollections() throws SQLException {
		List<Collection> collectionList = null;

		PreparedStatement stmt = null;

		Connection conn = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			// The inner finally closes the collection query before the per-collection sps lookups
			// reuse the connection. This keeps only one result set open on it at a time.
			try {
				stmt = conn
						.prepareStatement("SELECT institutionId, uniqueCollectionId, vcId, collectionName, collectionId, repositoryBasePath FROM "
								+ collectionTable);

				rs = stmt.executeQuery();
				if (rs != null) {
					collectionList = new ArrayList<Collection>();
					while (rs.next()) {
						Collection collection = new Collection(rs
								.getString("collectionId"), rs
								.getString("institutionId"), rs
								.getInt("uniqueCollectionId"), rs
								.getString("vcid"), rs
								.getString("collectionName"), rs
								.getString("repositoryBasePath"));
						collectionList.add(collection);
					}
				}
			} finally {
				closeResources(stmt, rs);
			}

			// Runs one sps query per collection, so N collections cost N + 1 queries.
			if (collectionList != null && collectionList.size() > 0) {
				for (Collection coll : collectionList) {
					List<Sps> spsList = getSpsByCollection(coll.getId()
							.getUniqueCollectionId(), conn);

					// If there are no sps for this collection, then assign the
					// default sps assignments.
					if (spsList == null || spsList.size() == 0) {
						spsList = getDefaultSpsList(conn);
					}
					if (spsList != null && spsList.size() > 0) {
						for (Sps sps : spsList) {
							coll.addSps(sps);
						}
					}
				}
			}
		} finally {
			closeConnection(conn);
		}
		return collectionList;
	}

	/**
	 * This method creates a new collection in the system. The collection object
	 * to be created should have a unique collection id to ensure that existing
	 * id's are not overriden.
	 * 
	 * @param collection
	 *            - the collection object to be created
	 * @throws SQLException
	 */
	public void createNewCollection(Collection collection) throws SQLException {
		Connection conn = null;
		PreparedStatement pstmt = null;

		String query = new StringBuilder()
				.append("INSERT INTO ")
				.append(
						collectionTable)
				.append("(institutionId, collectionId, vcid,")
				.append(
						"uniqueCollectionId, collectionName, shortDescription, repositoryBasePath)")
				.append(" values (?, ?, ?, ?, ?, ?, ?)").toString();
		try {
			try {
				conn = getConnection();
				pstmt = conn.prepareStatement(query);
				int i = 1;
				pstmt.setString(i++, collection.getId().getInstitutionId());
				pstmt.setString(i++, collection.getId().getCollectionId());
				// The vcid is always stored as "NA". updateCollection and deleteCollection match
				// on VCID = "NA", so they only reach rows written this way.
				pstmt.setString(i++, "NA");
				pstmt.setInt(i++, collection.getId().getUniqueCollectionId());
				pstmt.setString(i++, collection.getCollectionName());
				pstmt.setString(i++, collection.getShortDescription());
				pstmt.setString(i++, collection.getRepositoryBasePath());
				pstmt.execute();
			} finally {
				closeResources(pstmt);
			}
			// The sps rows are inserted on the same connection after the collection row. No commit
			// or rollback is issued here, so a failed sps insert leaves the collection row behind
			// or removes it depending on the connection's commit mode.
			createNewSps(collection, conn);
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * Copies every default sps row into the sps table for the new collection and adds the shared
	 * default Sps objects to it. When the default list is empty, nothing is inserted.
	 */
	private void createNewSps(Collection collection, Connection conn)
			throws SQLException {
		PreparedStatement pstmt = null;

		List<Sps> defaultSps = getDefaultSpsList(conn);

		for (Sps sps : defaultSps) {
			String query = new StringBuilder().append("INSERT INTO ").append(
					spsTable).append("(SPSNUM, RESOLUTIONSIZE, MEDIATYPE,")
					.append("COLLECTIONID, FORMAT, URL) values (?, ?, ?, ?, ?, ?)")
					.toString();
			try {
				pstmt = conn.prepareStatement(query);
				int i = 1;
				pstmt.setInt(i++, sps.getSpsNum());
				pstmt.setInt(i++, sps.getResolutionSize());
				pstmt.setInt(i++, sps.getMediaType());
				// Stored under the unique collection id, by which getSpsByCollection reads them.
				pstmt.setInt(i++, collection.getId().getUniqueCollectionId());
				pstmt.setString(i++, sps.getFormat());
				pstmt.setString(i++, sps.getUrl());
				pstmt.execute();
				collection.addSps(sps);
			} finally {
				closeResources(pstmt);
			}
		}

	}

	/**
	 * This method updates an existing collection, the passed collection object
	 * should have a reference to the collection id to uniquely identify this
	 * collection in the collection store.
	 * 
	 * @param collection
	 *            - the collection object to be updated
	 * @throws SQLException
	 */
	public void updateCollection(Collection collection) throws SQLException {
		Connection conn = null;
		PreparedStatement pstmt = null;

		String query = new StringBuilder().append("UPDATE ").append(
				collectionTable).append(" SET ").append(
				"collectionName=?, ").append("shortDescription=? ").append(
				"WHERE UNIQUECOLLECTIONID=? AND INSTITUTIONID=? AND ").append(
				"COLLECTIONID=? AND VCID=?").toString();

		try {
			conn = getConnection();
			pstmt = conn.prepareStatement(query);
			int i = 1;

			pstmt.setString(i++, collection.getCollectionName());
			pstmt.setString(i++, collection.getShortDescription());
			pstmt.setInt(i++, collection.getId().getUniqueCollectionId());
			pstmt.setString(i++, collection.getId().getInstitutionId());
			pstmt.setString(i++, collection.getId().getCollectionId());
			pstmt.setString(i++, "NA");
			pstmt.execute();
		} finally {
			closeResources(pstmt);
			closeConnection(conn);
		}
	}

	/**
	 * This method deletes an existing collection, the passed collection object
	 * should have a reference to the unique collection id to uniquely identify
	 * this collection in the collection store.
	 * 
	 * @param collection
	 *            - the collection object to be deleted
	 * @throws SQLException
	 */
	public void deleteCollection(Collection collection) throws SQLException {
		Connection conn = null;
		PreparedStatement pstmt = null;

		String query = "DELETE FROM " + collectionTable + " WHERE "
		+ "UNIQUECOLLECTIONID=? AND INSTITUTIONID=? AND COLLECTIONID=? AND VCID=?";

		try {
			conn = getConnection();
			pstmt = conn.prepareStatement(query);
			int i = 1;
			pstmt.setInt(i++, collection.getId().getUniqueCollectionId());
			pstmt.setString(i++, collection.getId().getInstitutionId());
			pstmt.setString(i++, collection.getId().getCollectionId());
			pstmt.setString(i++, "NA");
			pstmt.execute();
		} finally {
			closeResources(pstmt);
			closeConnection(conn);
		}
	}

	/**
	 * Writes a static field, so the change applies to every caller of getInstance.
	 */
	public void setCollectionTable(String collectionTable) {
		CollectionDao.collectionTable = collectionTable;
	}

	public void setSpsTable(String spsTable) {
		CollectionDao.spsTable = spsTable;
	}

	public String getCollectionTable() {
		return collectionTable;
	}

	public String getSpsTable() {
		return spsTable;
	}

}
