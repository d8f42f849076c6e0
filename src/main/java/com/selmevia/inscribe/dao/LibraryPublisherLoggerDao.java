package com.selmevia.inscribe.dao;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.PublishEntity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Responsible for persisting and managing the published image information.
 *
 * @see org.apache.log4j.Logger
 * @see com.selmevia.inscribe.domain.PublishEntity
 * @see java.sql.Connection
 */
public class LibraryPublisherLoggerDao extends BaseDao {

  /**
   * Single shared instance, created on first call to getInstance.
   */
  private static LibraryPublisherLoggerDao thisInstance = null;

  private final Logger logger = Logger.getLogger(LibraryPublisherLoggerDao.class);

  /**
   * The table name is static, so setting it on any instance changes it for every caller. It must
   * be set before any SQL is built, because it is concatenated into the statement text.
   */
  private static String publisherLogTable = "publisher_log";

  /**
   * Lazily creates the shared instance using double-checked locking.
   *
   * @return thisInstance -- instance of LibraryPublisherLoggerDao object.
   */
  public static LibraryPublisherLoggerDao getInstance() {
    if (thisInstance == null) {
      synchronized (ImageFileDao.class) {
        if (thisInstance == null) {
          thisInstance = new LibraryPublisherLoggerDao();
        }
      }
    }
    return thisInstance;
  }

  /**
   * Logs Publisher Activity information to database table.
   *
   * @param publishEntity
   * @param conn
   * @return boolean to log publisher information.
   */
  public boolean create(final PublishEntity publishEntity, final Connection conn) {
    // Returns true if at least one id was inserted. A failing id is logged and the loop goes on to
    // the next one. An empty id list inserts nothing and returns false.
    boolean isCreated = false;
    // New rows start with TOTALRETRY 0; update adds one each time it runs.
    String insertSql =
        "INSERT INTO "
            + publisherLogTable
            + " (USERID, ENTITYID, LUNACOLLECTIONID, CREATIONTIME, STATUS, ACTION,"
            + " "
            + "TOTALRETRY) VALUES(?, ?, ?, ?, ?, ?, 0)";

    for (int i = 0; i < publishEntity.getIds().size(); i++) {
      PreparedStatement stmt = null;

      try {

        // One statement per id, so each id is its own row and its own failure.
        stmt = conn.prepareStatement(insertSql);

        stmt.setLong(1, publishEntity.getUserId());
        stmt.setString(2, String.valueOf(publishEntity.getIds().get(i)));
        stmt.setString(3, publishEntity.getCollection().getId().toString());
        // Times are stored as the text of Date.toString(), not as SQL timestamps.
        stmt.setString(4, new Date().toString());
        stmt.setString(5, publishEntity.getStatus());
        stmt.setString(6, publishEntity.getAction().toString());

        stmt.execute();
        isCreated = true;
      } catch (Exception e) {
        logger.error("Publisher log table create failed", e);
      } finally {
        closeResources(stmt);
      }
    }
    return isCreated;
  }

  /**
   * Updates publisher information for the entity.
   *
   * @param publishEntity
   * @param conn
   * @return boolean to indicate if update was successful.
   */
  public boolean update(final PublishEntity publishEntity, final Connection conn) {
    boolean isUpdated = false;
    // Rows already marked PROCESSED are left alone, so their status and retry count stop changing.
    String updateSql =
        "UPDATE "
            + publisherLogTable
            + " SET STATUS=?, MODIFIEDTIME=?, LUNACOLLECTIONID=?, TOTALRETRY = TOTALRETRY+1 "
            + "WHERE ENTITYID=?"
            + " AND STATUS!='"
            + PublishEntity.statusType.PROCESSED
            + "'";
    PreparedStatement stmt = null;
    try {

      stmt = conn.prepareStatement(updateSql);
      stmt.setString(1, publishEntity.getStatus());
      stmt.setString(2, new Date().toString());
      stmt.setString(3, publishEntity.getCollection().getId().toString());
      // One row per id, as create writes them.
      for (String id : publishEntity.getIds()) {
        stmt.setString(4, id);
        stmt.execute();
      }
      // Set once every execute returns, whether or not any row matched.
      isUpdated = true;

    } catch (Exception e) {
      logger.error("Publisher log update failed for " + publishEntity.getIds(), e);
    } finally {
      closeResources(stmt);
    }
    return isUpdated;
  }

  /**
   * Deletes the log entries with the given status for a collection.
   *
   * @param collId
   * @param status
   * @param conn
   */
  public void deleteByStatus(final LunaCollectionId collId, final String status, final Connection conn) {
    // Errors are only logged, so the caller cannot tell whether anything was deleted.
    String deleteSql = "DELETE FROM " + publisherLogTable + " WHERE STATUS=? AND " + "LUNACOLLECTIONID=?";
    PreparedStatement stmt = null;

    try {
      stmt = conn.prepareStatement(deleteSql);
      stmt.setString(1, status);
      stmt.setString(2, collId.toString());
      stmt.execute();
    } catch (Exception e) {
      logger.error("Delete failed for collId=" + collId.toString(), e);
    } finally {
      closeResources(stmt);
    }
  }

  /**
   * Returns Publisher Log table name.
   *
   * @return publisherLogTable
   */
  public String getPublisherLogTable() {
    return publisherLogTable;
  }

  /**
   * Sets Publisher log table name
   *
   * @param publisherLogTable
   */
  public void setPublisherLogTable(final String publisherLogTable) {
    LibraryPublisherLoggerDao.publisherLogTable = publisherLogTable;
  }
}
