/*
 * Wraps the media batch, element and image-file DAOs in one-connection-per-call operations: each
 * method gets a connection from CcMediaBatchDao, passes it to every DAO it uses, and closes it in
 * finally. Reads run without explicit transactions. Writes turn off auto-commit, commit once after
 * all steps and roll back on SQLException, so a batch row and its element rows change together or
 * not at all. The four static synchronized writers are serialised on the class lock;
 * createMediaBatch and deleteMediaBatch are not. Elements with a positive id are updated, the rest
 * inserted.
 */
package com.selmevia.inscribe.service;

import com.selmevia.inscribe.dao.CcMediaBatchDao;
import com.selmevia.inscribe.dao.CcMediaBatchElementsDao;
import com.selmevia.inscribe.dao.ImageFileDao;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class MediaBatchService {

	/**
	 * Loads the batch and, if found, its elements via getAllBatchElements on the same connection;
	 * returns null when there is no batch.
	 */
	public MediaBatch getMediaBatchByBatchId(long id, Collection collection) throws SQLException {

		// get a connection from data source
		Connection conn = null;
		MediaBatch mediaBatch = null;
		CcMediaBatchDao mediaBatchDao = CcMediaBatchDao.getInstance();
		try {
			conn = mediaBatchDao.getConnection();
			mediaBatch = CcMediaBatchDao.getInstance().getMediaBatchByBatchId(id, collection, conn);
			if (mediaBatch != null) {
				mediaBatch.setBatchElements(CcMediaBatchElementsDao.getInstance().getAllBatchElements(id, conn));
			}
		} finally {
			mediaBatchDao.closeConnection(conn);
		}

		return mediaBatch;
	}

	/**
	 * Same flow as getMediaBatchByBatchId but with the DAO's getMediaBatchById and
	 * getBatchElements lookups.
	 */
	public MediaBatch getMediaBatchById(long id, Collection collection) throws SQLException {

		// get a connection from data source
		Connection conn = null;
		MediaBatch mediaBatch = null;
		CcMediaBatchDao mediaBatchDao = CcMediaBatchDao.getInstance();
		try {
			conn = mediaBatchDao.getConnection();
			mediaBatch = CcMediaBatchDao.getInstance().getMediaBatchById(id, collection, conn);
			if (mediaBatch != null) {
				mediaBatch.setBatchElements(CcMediaBatchElementsDao.getInstance().getBatchElements(id, conn));
			}
		} finally {
			mediaBatchDao.closeConnection(conn);
		}

		return mediaBatch;
	}

	/**
	 * Loads only the batch row; its elements are not fetched here.
	 */
	public MediaBatch getMediaBatchByName(String name, Collection collection) throws SQLException {

		// get a connection from data source
		Connection conn = null;
		MediaBatch mediaBatch = null;
		CcMediaBatchDao mediaBatchDao = CcMediaBatchDao.getInstance();
		try {
			conn = mediaBatchDao.getConnection();
			mediaBatch = CcMediaBatchDao.getInstance().getMediaBatchByName(name, collection, conn);
		} finally {
			mediaBatchDao.closeConnection(conn);
		}

		return mediaBatch;
	}

	/**
	 * Writes the batch row and, only when updateBatch returns true, updates or inserts each
	 * element in the same transaction. A false from updateBatch still commits and returns true.
	 */
	public static synchronized boolean updateMediaBatch(MediaBatch mediaBatch) throws SQLException {

		// get a connection from data source
		Connection conn = null;
		CcMediaBatchDao mediaBatchDao = CcMediaBatchDao.getInstance();
		try {
			conn = mediaBatchDao.getConnection();

			// With no connection the SQLException goes to the catch, where rollback on null throws
			// and is absorbed before the original is rethrown.
			if (conn == null) {
				throw new SQLException("Connection is null");
			}

			conn.setAutoCommit(false);

			if (CcMediaBatchDao.getInstance().updateBatch(mediaBatch, conn)) {
				CcMediaBatchElementsDao mediaBatchElementDao = CcMediaBatchElementsDao.getInstance();
				// A null element list throws NullPointerException, which skips the rollback branch
				// and only closes the connection.
				for (MediaBatchElement batchElement : mediaBatch.getBatchElements()) {
					if (batchElement.getBatchElementId() > 0) {
						mediaBatchElementDao.updateMediaBatchElement(mediaBatch.getBatchId(), batchElement, conn);
					} else {
						mediaBatchElementDao.addCcMediaBatchElement(mediaBatch.getBatchId(), batchElement, conn);
					}

				}
			}

			conn.commit();

		} catch (SQLException e) {
			e.printStackTrace();

			System.out.println("Error while creating media batch " + e.toString());
			// Undoes rows written before the failure; a rollback error is only printed so the
			// original SQLException is what callers get.
			try {
				conn.rollback();
			} catch (Exception rollBackException) {
				rollBackException.printStackTrace();
			}
			throw e;
		} finally {
			mediaBatchDao.closeConnection(conn);
		}

		return true;
	}

	/**
	 * Renames the batch in its own transaction; elements are not touched.
	 */
	public static synchronized boolean updateMediaBatchName(MediaBatch mediaBatch) throws SQLException {

		// get a connection from data source
		Connection conn = null;
		CcMediaBatchDao mediaBatchDao = CcMediaBatchDao.getInstance();
		try {
			conn = mediaBatchDao.getConnection();

			if (conn == null) {
				throw new SQLException("Connection is null");
			}

			conn.setAutoCommit(false);

			CcMediaBatchDao.getInstance().updateBatchName(mediaBatch, conn);
			conn.commit();

		} catch (SQLException e) {
			e.printStackTrace();

			System.out.println("Error while creating media batch " + e.toString());
			try {
				conn.rollback();
			} catch (Exception rollBackException) {
				rollBackException.printStackTrace();
			}
			throw e;
		} finally {
			mediaBatchDao.closeConnection(conn);
		}

		return true;
	}

	public static synchronized boolean deleteBatchElement(long batchId, long batchElementId) throws SQLException {

		// get a connection from data source
		Connection conn = null;
		CcMediaBatchDao mediaBatchDao = CcMediaBatchDao.getInstance();
		try {
			conn = mediaBatchDao.getConnection();

			if (conn == null) {
				throw new SQLException("Connection is null");
			}

			// Ids of zero or below skip the delete without error and still return true.
			if (batchId > 0 && batchElementId > 0) {

				conn.setAutoCommit(false);
				CcMediaBatchElementsDao mediaBatchElementDao = CcMediaBatchElementsDao.getInstance();
				mediaBatchElementDao.deleteMediaBatchElementById(batchId, batchElementId, conn);
				conn.commit();

			}

		} catch (SQLException e) {
			e.printStackTrace();

			try {
				conn.rollback();
			} catch (Exception rollBackException) {
				rollBackException.printStackTrace();
			}
			throw e;
		} finally {
			mediaBatchDao.closeConnection(conn);
		}

		return true;
	}

	/**
	 * Syncs element rows without writing the batch row: a positive element id is updated, others
	 * are inserted, and a null or empty list deletes every element of the batch.
	 */
	public static synchronized boolean updateBatchElement(MediaBatch mediaBatch) throws SQLException {

		// get a connection from data source
		Connection conn = null;
		CcMediaBatchDao mediaBatchDao = CcMediaBatchDao.getInstance();
		try {
			conn = mediaBatchDao.getConnection();

			if (conn == null) {
				throw new SQLException("Connection is null");
			}

			// A batch id of zero or below does nothing and returns true.
			if (mediaBatch.getBatchId() > 0) {

				conn.setAutoCommit(false);
				CcMediaBatchElementsDao mediaBatchElementDao = CcMediaBatchElementsDao.getInstance();
				if (mediaBatch.getBatchElements() != null && mediaBatch.getBatchElements().size() != 0) {
					for (MediaBatchElement batchElement : mediaBatch.getBatchElements()) {
						if (batchElement.getBatchElementId() > 0) {
							mediaBatchElementDao.updateMediaBatchElement(mediaBatch.getBatchId(), batchElement, conn);
						} else {
							mediaBatchElementDao.addCcMediaBatchElement(mediaBatch.getBatchId(), batchElement, conn);
						}

					}
				} else {
					// if there is no batch element in the batch, then delete
					// all the elements
					mediaBatchElementDao.deleteMediaBatchElementByBatchId(mediaBatch.getBatchId(), conn);
				}
				conn.commit();

			}

		} catch (SQLException e) {
			e.printStackTrace();

			try {
				conn.rollback();
			} catch (Exception rollBackException) {
				rollBackException.printStackTrace();
			}
			throw e;
		} finally {
			mediaBatchDao.closeConnection(conn);
		}

		return true;
	}

	/**
	 * Inserts the batch, an lps row for the batch's collection, and every element under the new
	 * batch id, all in one transaction. The id is copied to mediaBatch only after commit, so a
	 * failed create leaves the object's old id in place.
	 */
	public static long createMediaBatch(MediaBatch mediaBatch) throws Exception {

		// get a connection from data source
		CcMediaBatchDao mediaBatchDao = CcMediaBatchDao.getInstance();
		Connection conn = null;
		try {
			conn = mediaBatchDao.getConnection();

			if (conn == null) {
				// A missing connection raises a plain Exception, which bypasses the SQLException
				// rollback branch.
				throw new Exception("Connection is null");
			}

			conn.setAutoCommit(false);

			long mediaBatchId = mediaBatchDao.createNewBatch(mediaBatch, conn);

			// create the lps entry
			long lpsId = mediaBatchDao.addLps(mediaBatch.getCollection().getId().getUniqueCollectionId(), mediaBatch.getLps()
					.getLpsValue(), conn);
			// The new lps id is set on the in-memory object before commit, so it stays set even if
			// the transaction is rolled back.
			mediaBatch.getLps().setLpsId(lpsId);

			// get all the batch element from media batch
			List<MediaBatchElement> batchElements = mediaBatch.getBatchElements();

			// A null element list creates a batch with no elements.
			if (batchElements != null) {
				CcMediaBatchElementsDao mediaBatchElementDao = CcMediaBatchElementsDao.getInstance();
				for (MediaBatchElement element : batchElements) {
					mediaBatchElementDao.addCcMediaBatchElement(mediaBatchId, element, conn);
				}
			}

			conn.commit();
			mediaBatch.setBatchId(mediaBatchId);
		} catch (SQLException e) {
			// Only SQLException gets the explicit rollback; other exceptions, such as from a null
			// collection or lps, go straight to the finally close.
			e.printStackTrace();

			System.out.println("Error while creating media batch " + e.toString());
			try {
				conn.rollback();
			} catch (Exception rollBackException) {
				rollBackException.printStackTrace();
			}
			throw e;
		} finally {
			mediaBatchDao.closeConnection(conn);
		}

		return mediaBatch.getBatchId();
	}

	/**
	 * Soft delete: media files go first, then elements, then the batch is marked deleted, so no
	 * rows are left pointing at removed ones. An SQLException, or a batch id with no batch, is
	 * rolled back and reported as false rather than thrown.
	 */
	public boolean deleteMediaBatch(long batchId, Collection collection) throws Exception {
		// get a connection from data source
		boolean isBatchDeleted = false;
		CcMediaBatchDao ccMediaBatchDao = CcMediaBatchDao.getInstance();

		Connection conn = null;
		try {
			conn = ccMediaBatchDao.getConnection();

			conn.setAutoCommit(false);

			// delete all the media files and associated images in the batch
			// before deleting the batch
			// so we don't have broken relationship in the database
			ImageFileDao.getInstance().deleteMediaFileByBatchId(batchId, conn);

			// delete all the batch elements
			CcMediaBatchElementsDao.getInstance().deleteMediaBatchElementByBatchId(batchId, conn);

			// mark the batch as deleted by setting its status to -1
			MediaBatch thisBatch = ccMediaBatchDao.getMediaBatchByBatchId(batchId, collection, conn);
			// A missing batch becomes an SQLException so the file and element deletes above are
			// rolled back with it and false is returned.
			if (thisBatch == null) {
				throw new SQLException("No media batch " + batchId);
			}
			thisBatch.setBatchStatus(-1);
			ccMediaBatchDao.updateBatch(thisBatch, conn);

			isBatchDeleted = true;
			conn.commit();
		} catch (SQLException e) {
			e.printStackTrace();

			System.out.println("Error while deleting media batch " + e.toString());
			// A rollback error is silently ignored.
			try {
				conn.rollback();
			} catch (Exception rollBackException) {
			}
		} finally {
			ccMediaBatchDao.closeConnection(conn);

		}

		return isBatchDeleted;

	}

	/**
	 * Returns the DAO's batch list for the collection; no element DAO is called here, unlike
	 * getMediaBatchByBatchId and getMediaBatchById.
	 */
	public List<MediaBatch> getMediaBatchesByCollection(Collection collection) throws SQLException {

		// get a connection from data source
		Connection conn = null;
		List<MediaBatch> mediaBatchList = null;
		CcMediaBatchDao mediaBatchDao = CcMediaBatchDao.getInstance();
		try {
			conn = mediaBatchDao.getConnection();
			mediaBatchList = CcMediaBatchDao.getInstance().getMediaBatchesByCollection(collection, conn);
		} finally {
			mediaBatchDao.closeConnection(conn);
		}

		return mediaBatchList;
	}

	/**
	 * Same as getMediaBatchesByCollection, with the DAO narrowing by userId.
	 */
	public List<MediaBatch> getMediaBatchesByUser(Collection collection, long userId) throws SQLException {

		// get a connection from data source
		Connection conn = null;
		List<MediaBatch> mediaBatchList = null;
		CcMediaBatchDao mediaBatchDao = CcMediaBatchDao.getInstance();
		try {
			conn = mediaBatchDao.getConnection();
			mediaBatchList = CcMediaBatchDao.getInstance().getMediaBatchesByUser(collection, userId, conn);
		} finally {
			mediaBatchDao.closeConnection(conn);
		}

		return mediaBatchList;
	}

}
