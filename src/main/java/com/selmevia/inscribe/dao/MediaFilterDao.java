/*
 * Stores filters in the filter table and links users to them in the user-filter map table, which
 * holds each user's quick list. One shared instance comes from getInstance, and the table names
 * are static, so each setter renames the table for every caller. Each method works on a connection
 * the caller passes in and closes only the statements and result sets it opens, leaving commit and
 * connection closing to the caller. deleteFilter removes only the filter row; map rows for that
 * filter go through deleteFilterFromQuickList or removeFilterForUser.
 */
package com.selmevia.inscribe.dao;

import com.selmevia.inscribe.domain.Filter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Responsible for Managing the filter information. Provides filter quicklist, data-access,
 * data-binding, etc.
 */
public class MediaFilterDao extends BaseDao {

  /**
   * Set once by getInstance; the private constructor makes that the only way to get an instance.
   */
  private static MediaFilterDao thisInstance = null;
  /**
   * Static, so a name set through setMediaFilterTable is used by every later query in the process.
   */
  private static String mediaFilterTable = "media_filter";
  private static String userFilterMapTable = "user_filter_map";

  /**
   * The second null check inside the class lock stops two threads that both passed the first check
   * from each building an instance.
   */
  public static MediaFilterDao getInstance() {
    if (thisInstance == null) {
      synchronized (MediaFilterDao.class) {
        if (thisInstance == null) {
          thisInstance = new MediaFilterDao();
        }
      }
    }
    return thisInstance;
  }

  private MediaFilterDao() {}

  /**
   * The method lock is on the single shared instance, so all inserts through this class are
   * serialised, including the max-id read and the insert that follows it.
   */
  public synchronized void insertMediaFilter(final Filter filter, final Connection conn) throws SQLException {
    PreparedStatement pstmt = null;
    int filterId = -1;
    String sql =
        "INSERT INTO "
            + mediaFilterTable
            + "(id, userId, name, query, "
            + "ispublic) VALUES(?, ?, ?, ?, ?)";
    try {
      // An id above zero is kept as given. Zero or a negative id means a new id is taken from
      // getNewFilterId; the method lock keeps that id from another insert until this one is in.
      filterId = (filter.getId() > 0) ? filter.getId() : getNewFilterId(conn);
      pstmt = conn.prepareStatement(sql);
      int i = 1;
      pstmt.setInt(i++, filterId);
      // The owner id is bound as a string, as the other user id columns are in this class.
      pstmt.setString(i++, String.valueOf(filter.getOwnerId()));
      pstmt.setString(i++, filter.getName());
      pstmt.setString(i++, filter.getQuery());
      pstmt.setInt(i++, (filter.isPublic()) ? 1 : 0);
      pstmt.execute();
      // The id is written back only after execute returns, so a failed insert leaves the caller's
      // filter id as it was.
      filter.setId(filterId);
    } finally {
      closeResources(pstmt);
    }
  }

  /**
   * Returns null when no row has this id; only the first matching row is read.
   */
  public Filter getFilterById(final int filterId, final Connection conn) throws SQLException {
    PreparedStatement pstmt = null;
    String sql = "SELECT * FROM " + mediaFilterTable + " WHERE id=?";
    Filter filter = null;
    ResultSet rs = null;
    try {
      pstmt = conn.prepareStatement(sql);
      pstmt.setInt(1, filterId);
      rs = pstmt.executeQuery();
      if (rs != null && rs.next()) {
        filter =
            new Filter(
                rs.getInt("ID"),
                rs.getString("NAME"),
                rs.getString("QUERY"),
                rs.getInt("USERID"),
                (rs.getInt("ISPUBLIC") == 1));
      }
    } finally {
      closeResources(pstmt, rs);
    }
    return filter;
  }

  /**
   * Changes name, query and public flag but never the owner. Returns true only when at least one
   * row with this id was changed.
   */
  public boolean updateFilter(final Filter filter, Connection conn) throws SQLException {
    boolean isUpdated = false;
    PreparedStatement pstmt = null;
    String sql =
        "UPDATE "
            + mediaFilterTable
            + " SET  NAME = ?, QUERY = ?, "
            + "ISPUBLIC = ? WHERE ID= ?";
    try {
      pstmt = conn.prepareStatement(sql);
      pstmt.setString(1, filter.getName());
      pstmt.setString(2, filter.getQuery());
      pstmt.setInt(3, (filter.isPublic()) ? 1 : 0);
      pstmt.setInt(4, filter.getId());
      int count = pstmt.executeUpdate();
      if (count > 0) {
        isUpdated = true;
      }
    } finally {
      closeResources(pstmt);
    }
    return isUpdated;
  }

  /**
   * Returns the user's own filters plus every public filter, each flagged if it is also in the
   * user's quick list. Example: user 7 owns filter 3, which is mapped to user 7, and filter 5 is
   * public and unmapped; the list holds 3 marked in quick search and 5 not.
   */
  public List<Filter> getFiltersForUser(final int userId, final Connection conn) throws SQLException {
    PreparedStatement pstmt = null;
    PreparedStatement pstmt1 = null;
    String sql =
        "SELECT * FROM "
            + mediaFilterTable
            + " WHERE USERID=?"
            + "  OR ISPUBLIC='1'  ";
    String qsSql =
        "SELECT FILTERID FROM " + userFilterMapTable + " WHERE " + "USERID=? AND FILTERID=? ";
    List<Filter> filterList = null;
    ResultSet rs = null;
    ResultSet rs1 = null;
    try {
      pstmt = conn.prepareStatement(sql);
      pstmt.setString(1, String.valueOf(userId));
      rs = pstmt.executeQuery();
      if (rs != null) {
        filterList = new ArrayList<Filter>();
        // Prepared once and reused for every row, with only its two parameters reset each time.
        pstmt1 = conn.prepareStatement(qsSql);
        while (rs.next()) {
          Filter filter =
              new Filter(
                  rs.getInt("ID"),
                  rs.getString("NAME"),
                  rs.getString("QUERY"),
                  rs.getInt("USERID"),
                  (rs.getInt("ISPUBLIC") == 1));

          try {
            pstmt1.setString(1, String.valueOf(userId));
            pstmt1.setInt(2, filter.getId());
            rs1 = pstmt1.executeQuery();
            if (rs1 != null && rs1.next()) {
              filter.setInQuickSearch(true);
            }
          } finally {
            // Each row's result set is closed before the next row runs the lookup again; the
            // shared statement stays open until the outer finally.
            closeResources(null, rs1);
          }
          // Called for every row, whether or not the filter belongs to this user.
          filter.setMySearch(userId);
          filterList.add(filter);
        }
      }
    } finally {
      closeResources(pstmt, rs);
      closeResources(pstmt1);
    }
    return filterList;
  }

  /**
   * Returns the filters whose ids are mapped to the user. Unlike getFiltersForUser it does not set
   * the quick-search flag, and a mapping whose filter row is gone yields nothing.
   */
  public List<Filter> getFilterQuickListForUser(int userId, final Connection conn) throws SQLException {
    PreparedStatement pstmt = null;
    String sql =
        "SELECT * FROM "
            + mediaFilterTable
            + " WHERE ID in( "
            + " SELECT FILTERID FROM "
            + userFilterMapTable
            + " WHERE USERID=?)";
    List<Filter> filterList = null;
    ResultSet rs = null;
    try {
      pstmt = conn.prepareStatement(sql);
      pstmt.setString(1, String.valueOf(userId));
      rs = pstmt.executeQuery();
      if (rs != null) {
        filterList = new ArrayList<Filter>();
        while (rs.next()) {
          Filter filter =
              new Filter(
                  rs.getInt("ID"),
                  rs.getString("NAME"),
                  rs.getString("QUERY"),
                  rs.getInt("USERID"),
                  (rs.getInt("ISPUBLIC") == 1));
          filter.setMySearch(userId);
          filterList.add(filter);
        }
      }
    } finally {
      closeResources(pstmt, rs);
    }
    return filterList;
  }

  /**
   * Returns true either when the mapping already exists, without inserting, or when the insert
   * adds a row, so calling it twice for user 7 and filter 3 leaves one map row and returns true
   * both times.
   */
  public boolean addFilterForUser(final int userId, final int filterId, final Connection conn)
      throws SQLException {
    String sql;
    String selectSql =
        "SELECT COUNT(*) FROM " + userFilterMapTable + " WHERE " + "USERID=? AND FILTERID=?";
    PreparedStatement pstmt1 = null;
    PreparedStatement pstmt2 = null;
    ResultSet rs = null;
    try {
      pstmt1 = conn.prepareStatement(selectSql);
      pstmt1.setString(1, String.valueOf(userId));
      pstmt1.setInt(2, filterId);
      rs = pstmt1.executeQuery();

      // Already mapped to the user: nothing to insert
      while (rs != null && rs.next()) {
        if (rs.getInt(1) > 0) {
          return true;
        }
      }

      sql = "INSERT INTO " + userFilterMapTable + " (USERID, " + "FILTERID) VALUES(?,?)";

      pstmt2 = conn.prepareStatement(sql);
      pstmt2.setString(1, String.valueOf(userId));
      pstmt2.setInt(2, filterId);
      return pstmt2.executeUpdate() > 0;

    } finally {
      closeResources(pstmt1, rs);
      closeResources(pstmt2);
    }
  }

  /**
   * Takes the user id as a string, unlike the other methods. If no mapping matches, nothing is
   * deleted and no error is raised.
   */
  public void removeFilterForUser(final String userId, final int filterId, Connection conn) throws SQLException {
    PreparedStatement pstmt = null;

    try {
      String sql = "DELETE FROM " + userFilterMapTable + " WHERE USERID = ? AND " + "FILTERID= ?";
      pstmt = conn.prepareStatement(sql);
      pstmt.setString(1, userId);
      pstmt.setInt(2, filterId);
      pstmt.execute();
    } finally {
      closeResources(pstmt);
    }
  }

  /**
   * Removes this filter from every user's quick list; returns false when no user had it mapped.
   */
  public boolean deleteFilterFromQuickList(final int filterId, Connection conn) throws SQLException {
    PreparedStatement pstmt = null;
    String sql = "DELETE FROM " + userFilterMapTable + " WHERE FILTERID = ?";
    try {
      pstmt = conn.prepareStatement(sql);
      pstmt.setInt(1, filterId);
      return pstmt.executeUpdate() > 0;
    } finally {
      closeResources(pstmt);
    }
  }

  /**
   * Returns false when no filter has this id.
   */
  public boolean deleteFilter(final int filterId, Connection conn) throws SQLException {
    PreparedStatement pstmt = null;
    String sql = "DELETE FROM " + mediaFilterTable + " WHERE ID = ?";
    try {
      pstmt = conn.prepareStatement(sql);
      pstmt.setInt(1, filterId);
      return pstmt.executeUpdate() > 0;
    } finally {
      closeResources(pstmt);
    }
  }

  /** Returns the current maximum filter id plus one, or -1 if there is no connection. */
  private int getNewFilterId(final Connection conn) throws SQLException {
    // Stays -1 only when the connection is null, since the query then never runs.
    int id = -1;
    String sql = "SELECT MAX(id) FROM " + mediaFilterTable;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      if (conn != null) {
        stmt = conn.prepareStatement(sql);
        synchronized (sql) {
          rs = stmt.executeQuery();
          if (rs != null && rs.next()) {
            // With a largest id of 41 this yields 42. On an empty table MAX gives SQL NULL, which
            // getInt reads as 0, so the first id is 1.
            id = rs.getInt(1);
          }
          if (id != -1) {
            id++;
          }
        }
      }
    } finally {
      closeResources(stmt, rs);
    }
    return id;
  }

  /**
   * Static field, so the new name applies to every caller of the shared instance.
   */
  public void setMediaFilterTable(final String mediaFilterTable) {
    MediaFilterDao.mediaFilterTable = mediaFilterTable;
  }

  public void setUserFilterMapTable(final String userFilterMapTable) {
    MediaFilterDao.userFilterMapTable = userFilterMapTable;
  }

  public String getMediaFilterTable() {
    return mediaFilterTable;
  }

  public String getUserFilterMapTable() {
    return userFilterMapTable;
  }
}
