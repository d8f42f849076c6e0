/*
 * Writes and reads media batch rows, and the lps directory rows they refer to, through a JDBC
 * Connection that the caller passes to each method. One shared instance comes from getInstance.
 * New batch and lps ids come from static counters that are seeded from the table's MAX id on first
 * use and then incremented in memory under that instance's lock. The table names are also static;
 * changing one through a setter resets its counter, so the next id is read from the new table.
 * Readers return MediaBatch objects carrying the caller's Collection; the single-row lookups join
 * the lps table to recover the lps id, and the list lookups drop rows with a negative status.
 */
package com.selmevia.inscribe.dao;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Lps;
import com.selmevia.inscribe.domain.MediaBatch;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * All state here is static, so every holder of the instance shares the same table names and id
 * counters.
 */
public class CcMediaBatchDao extends BaseDao
{

    /**
     * Declared volatile so that a thread passing the unlocked check in getInstance sees a fully
     * constructed instance once another thread has published it.
     */
    private static volatile CcMediaBatchDao thisInstance = null;
    
    /**
     * Highest batch id handed out so far. A value of -1 means the next draw must first read
     * MAX(batchId) from the table.
     */
    private static long lastBatchId = -1;
    
    /**
     * Highest lps id handed out so far, with the same -1 convention as lastBatchId but a separate
     * sequence.
     */
    private static long lastLpsId = -1;
    
    private static final Logger log = Logger.getLogger( CcMediaBatchDao.class);

    /**
     * Table names are spliced into each SQL string when a method runs, so a setter call affects
     * every query built afterwards.
     */
    private static String mediaBatchTable = "media_batch";
    
    private static String lpsTable = "lps";

    /**
     * lazy-instantiation using double-check idiom.
     */
    public static CcMediaBatchDao getInstance()
    {
        // The unlocked check skips synchronization once the instance exists.
        if (thisInstance == null)
        {
            synchronized (CcMediaBatchDao.class)
            {
                // Checked again under the lock, because another thread may have created the
                // instance while this one waited.
                if (thisInstance == null)
                {
                    thisInstance = new CcMediaBatchDao();
                }
            }
        }
        return thisInstance;
    }
    
    /**
     * Private, so getInstance is the only way to obtain an instance; that is why the instance lock
     * on the id generators is a single lock for all callers.
     */
    private CcMediaBatchDao()
    {
    }

    /**
     * Inserts one batch row under a freshly drawn id, stores that id on mediaBatch and returns it.
     * The id is drawn before execute, so if the insert throws, the counter has still advanced:
     * with the counter at 41, a failed insert consumes 42 and the next batch gets 43.
     */
    public long createNewBatch( MediaBatch mediaBatch, Connection conn ) 
    throws SQLException
    {
        long newBatchId = -1;
        PreparedStatement pstmt = null;
        // Eleven columns but ten placeholders: startingMediaId is always the literal -1, so after
        // destDir (6) the binds run lpsDir=7, mappingFieldId=8, bookBatch=9, userId=10.
        String query = new StringBuilder()
            .append( "INSERT INTO " ).append( mediaBatchTable )
            .append( "(uniqueCollectionId, batchId, batchName," )
            .append( "batchStatus, resolutionProfileId, destDir, lpsDir, mappingFieldId, startingMediaId,")
            .append( " bookBatch, userId) values (?, ?, ?, ?, ?, ?, ?, ?, -1, ?, ? )" )
            .toString();

        try
        {
            pstmt = conn.prepareStatement( query );
            // Drawn inside the try, so a failure here still reaches closeResources for the
            // prepared statement.
            newBatchId = getNewBatchId(conn);
            // The running index binds in column order; adding a column means adding its bind at
            // the matching position.
            int i = 1;
            
            pstmt.setLong( i++, mediaBatch.getCollection().getId().getUniqueCollectionId() );
            pstmt.setLong( i++, newBatchId );
            pstmt.setString( i++, mediaBatch.getBatchName() );
            pstmt.setInt( i++, mediaBatch.getBatchStatus() );
            pstmt.setInt( i++, mediaBatch.getResolutionProfileId() );
            pstmt.setString( i++, mediaBatch.getDestDir() );
            
            // The lps is set from the new batch id before its value is read for the lpsDir column,
            // so this call has to stay ahead of the null check below.
            mediaBatch.setLps(newBatchId);
            // A null lps value is bound as a typed SQL NULL instead of being passed to setString.
            if (mediaBatch.getLps().getLpsValue() != null)
            {
                pstmt.setString(i++, mediaBatch.getLps().getLpsValue());
            }
            else
            {
                pstmt.setNull(i++, Types.VARCHAR);
            }
            pstmt.setLong( i++, mediaBatch.getMappingFieldId() );
            pstmt.setBoolean( i++, mediaBatch.isBookBatch() );
            // A user id of zero or below is stored as NULL, and NULL never equals a bound value,
            // so such batches are never found by getMediaBatchesByUser.
            if (mediaBatch.getUserId() > 0)
            {
                pstmt.setLong(i++, mediaBatch.getUserId());
            }
            else
            {
                pstmt.setNull( i++, Types.BIGINT );
            }
            
            pstmt.execute();
            
            // Set only after execute returns, so after a failed insert the object keeps whatever
            // batch id it had before.
            mediaBatch.setBatchId(newBatchId);
            
        }
        finally
        {
            closeResources( pstmt );
        }
        
        return mediaBatch.getBatchId();
    }

    /**
     * Writes only batchStatus, matching on both the collection and the batch id. Returns false
     * without touching the database when the batch id is not positive, and also when no row
     * matched; driver exceptions propagate.
     */
    public boolean updateBatch(MediaBatch mediaBatch, Connection conn) throws SQLException
    {
        boolean isUpdateSuccessful = false;

        if (mediaBatch.getBatchId() > 0)
        {
            StringBuffer updateSql = new StringBuffer("UPDATE ");
            updateSql.append(mediaBatchTable);
            updateSql.append(" SET batchStatus = ? ");
            updateSql.append("WHERE uniqueCollectionId = ? AND batchId = ?");

            PreparedStatement pstmt = null;
            try
            {
                pstmt = conn.prepareStatement(updateSql.toString());

                int i = 1;
                pstmt.setInt(i++, mediaBatch.getBatchStatus());
                pstmt.setLong(i++, mediaBatch.getCollection().getId().getUniqueCollectionId());
                pstmt.setLong(i++, mediaBatch.getBatchId());

                if (pstmt.executeUpdate() > 0)
                {
                    isUpdateSuccessful = true;
                }
            }
            finally
            {
                closeResources(pstmt);
            }
        }

        return isUpdateSuccessful;
    }

    /**
     * Same shape as updateBatch, but it writes only the name; the status and other columns are
     * left as they are.
     */
    public boolean updateBatchName(MediaBatch mediaBatch, Connection conn) throws SQLException
    {
        boolean isUpdateSuccessful = false;

        if (mediaBatch.getBatchId() > 0)
        {
            StringBuffer updateSql = new StringBuffer(
                "UPDATE " + mediaBatchTable + " SET batchname = ? "
            );
            updateSql.append("WHERE uniqueCollectionId = ? AND batchId = ?");

            PreparedStatement pstmt = null;
            try
            {
                pstmt = conn.prepareStatement(updateSql.toString());

                int i = 1;
                pstmt.setString(i++, mediaBatch.getBatchName());
                pstmt.setLong(i++, mediaBatch.getCollection().getId().getUniqueCollectionId());
                pstmt.setLong(i++, mediaBatch.getBatchId());

                if (pstmt.executeUpdate() > 0)
                {
                    isUpdateSuccessful = true;
                }
            }
            finally
            {
                closeResources(pstmt);
            }
        }

        return isUpdateSuccessful;
    }

    /**
     * Matches on batchId alone, so a row with that id is removed whatever its collection. Returns
     * true when at least one row was deleted.
     */
    public boolean deleteMediaBatchById( long batchId, Connection conn ) throws SQLException 
    {
        boolean isMediaBatchDeleted = false;
        String deleteSql = "DELETE FROM " + mediaBatchTable + " WHERE batchId = ?";
        
        PreparedStatement pstmt = null;
        try 
        {
            pstmt = conn.prepareStatement( deleteSql );
            pstmt.setLong( 1, batchId );
            
            if (pstmt.executeUpdate() > 0)
            {
                isMediaBatchDeleted = true;
            }

        } 
        finally 
        {
            closeResources( pstmt );
        }
        return isMediaBatchDeleted;
    }
    
    
    /**
     * Looks up a batch by id with no collection filter; the Collection argument is attached to the
     * result as given and is not checked against the row. Because of the inner join on the lps
     * value, a batch whose lpsDir has no lps row yields null, as does an unknown id.
     */
    public MediaBatch getMediaBatchByBatchId(long id, Collection collection, Connection conn) throws SQLException
    {
        String selectSql = 
            "SELECT a.batchName, a.batchStatus, a.userId, a.resolutionProfileId," +
            " a.destDir, a.lpsDir, a.mappingFieldId, a.bookBatch, b.lpsId FROM " 
            + mediaBatchTable + " a INNER JOIN " + lpsTable + " b ON " +
            "b.LPS = a.LPSDIR WHERE batchId=?";

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        MediaBatch mediaBatch = null;

        try
        {
            pstmt = conn.prepareStatement(selectSql);

            int i = 1;
            pstmt.setLong(i++, id);

            rs = pstmt.executeQuery();

            // Only the first joined row is read, even if the lps value occurs in more than one lps
            // row.
            if (rs != null && rs.next())
            {
                // The Lps is built from the joined lpsId together with the batch's own lpsDir
                // string.
                mediaBatch = new MediaBatch(collection, rs.getString("batchName"),
                    rs.getInt("batchStatus"), rs.getLong("userId"), rs.getInt("resolutionProfileId"),
                    new Lps(rs.getLong("lpsId"), rs.getString("lpsDir")),
                    rs.getString("destDir"), rs.getBoolean("bookBatch"), null 
                );
                mediaBatch.setBatchId( id );
            }
        }
        catch (Exception e)
        {
	    log.error( "Error in getMediaBatchByBatchId()" );
            e.printStackTrace();
            // Rethrown after logging; because e is not reassigned, Java's precise rethrow lets the
            // method still declare only SQLException.
            throw e;
        }
        finally
        {
            closeResources(pstmt, rs);
        }

        return mediaBatch;
    }
    
    /**
     * Finds a batch by name within the collection. If several rows share the name, only the first
     * returned is used; no match, or no matching lps row, gives null.
     */
    public MediaBatch getMediaBatchByName(String name, Collection collection, Connection conn) 
    throws SQLException
    {
        String selectSql = 
            "SELECT a.batchId, a.batchStatus, a.userId, a.resolutionProfileId," +
            " a.destDir, a.lpsDir, a.mappingFieldId, a.bookBatch, b.lpsId FROM " 
            + mediaBatchTable + " a INNER JOIN " + lpsTable + " b ON " +
            "b.LPS = a.LPSDIR WHERE batchName=? AND uniqueCollectionId = ?";

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        MediaBatch mediaBatch = null;

        try
        {
            pstmt = conn.prepareStatement(selectSql);
            pstmt.setString(1, name);
            pstmt.setInt( 2, collection.getId().getUniqueCollectionId() );

            rs = pstmt.executeQuery();

            if (rs != null && rs.next())
            {
                // The name is taken from the argument, while the batch id is read from the row
                // below.
                mediaBatch = new MediaBatch(collection, name,
                    rs.getInt("batchStatus"), rs.getLong("userId"), rs.getInt("resolutionProfileId"),
                    new Lps(rs.getLong("lpsId"), rs.getString("lpsDir")),
                    rs.getString("destDir"), rs.getBoolean("bookBatch"), null 
                );
                mediaBatch.setBatchId( rs.getLong( "batchId" ) );
            }
        }
        catch (Exception e)
        {
	    log.error( "Error in getMediaBatchByName()" );
            e.printStackTrace();
            throw e;
        }
        finally
        {
            closeResources(pstmt, rs);
        }

        return mediaBatch;
    }

    /**
     * Unlike getMediaBatchByBatchId, this restricts both the batch and its lps row to the given
     * collection, so an lps value that exists in several collections joins only to this
     * collection's row.
     */
    public MediaBatch getMediaBatchById( long id, Collection collection, Connection conn ) 
    throws SQLException
    {
        String selectSql = new StringBuilder()
            .append( "SELECT a.batchName, a.batchStatus, a.userId, a.resolutionProfileId," )
            .append( " a.destDir, a.lpsDir, a.mappingFieldId, a.bookBatch, b.lpsId FROM " )
            .append( mediaBatchTable ).append( " a, " ).append( lpsTable )
            .append( " b  WHERE batchId=? AND a.uniqueCollectionId = ? " )
            .append( "AND b.lps = a.lpsDir and b.collectionId = a.uniqueCollectionId " )
            .toString();

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        MediaBatch mediaBatch = null;

        try
        {
            pstmt = conn.prepareStatement(selectSql);

            int i = 1;
            pstmt.setLong(i++, id);
            pstmt.setInt( i++, collection.getId().getUniqueCollectionId() );

            rs = pstmt.executeQuery();

            if (rs != null && rs.next())
            {
                mediaBatch = new MediaBatch(collection, rs.getString("batchName"),
                    rs.getInt("batchStatus"), rs.getLong("userId"), rs.getInt("resolutionProfileId"),
                    new Lps(rs.getLong("lpsId"), rs.getString("lpsDir")),
                    rs.getString("destDir"), rs.getBoolean("bookBatch"), null 
                );
                mediaBatch.setBatchId( id );
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
        finally
        {
            closeResources(pstmt, rs);
        }

        return mediaBatch;
    }
    
    

    /**
     * Returns an empty list when nothing matches, and null only if the driver returns no result
     * set. Negative statuses are excluded in SQL; the lpsDir prefix check below is then applied in
     * Java.
     */
    public List<MediaBatch> getMediaBatchesByCollection(Collection collection, Connection conn)
    throws SQLException
    {
        String selectSql =
            "SELECT batchId, batchName, batchStatus, userId, resolutionProfileId," +
            " destDir, lpsDir,   bookBatch FROM " +
            mediaBatchTable +" WHERE uniqueCollectionId = ? AND batchStatus >= 0";

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<MediaBatch> mediaBatchList = null;

        try
        {
            pstmt = conn.prepareStatement(selectSql);

            pstmt.setInt( 1, collection.getId().getUniqueCollectionId() );
            rs = pstmt.executeQuery();
            
            if (rs != null)
            {
                mediaBatchList = new ArrayList<MediaBatch>();
                while (rs.next())
                {
                    // only keep batches whose lps directory belongs to this collection
                    if ( rs.getString("lpsDir").startsWith( collection.getCollectionIdString() ) )
                    {
                        // This Lps carries only the directory string, because this query does not
                        // join the lps table to get an id.
                        MediaBatch mediaBatch = new MediaBatch(collection, rs.getString("batchName"),
                            rs.getInt("batchStatus"), rs.getLong("userId"), rs.getInt("resolutionProfileId"),
                            new Lps( rs.getString( "lpsDir" ) ),
                            rs.getString("destDir"), rs.getBoolean("bookBatch"), null 
                        );
                        mediaBatch.setBatchId( rs.getLong( "batchId" ) );
                        mediaBatchList.add(mediaBatch);
                    }
                }
            }
        }
        finally
        {
            closeResources(pstmt, rs);
        }

        return mediaBatchList;
    }

    /**
     * Uses the same status filter as getMediaBatchesByCollection but adds the user, and it skips
     * the lpsDir prefix check. The userId column isn't selected, so each result takes the
     * argument's value.
     */
    public List<MediaBatch> getMediaBatchesByUser(Collection collection, long userId,
        Connection conn
    ) throws SQLException
    {
        String selectSql = 
            new StringBuilder()
                .append( "SELECT batchId, batchName, batchStatus, " )
                .append(" resolutionProfileId, destDir, lpsDir,   bookBatch FROM " )
                .append( mediaBatchTable ).append( " WHERE uniqueCollectionId = ? AND batchStatus >= 0 " )
                .append( " AND userId = ?" )
                .toString();
                
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<MediaBatch> mediaBatchList = null;

        try
        {
            pstmt = conn.prepareStatement(selectSql);
            pstmt.setInt( 1, collection.getId().getUniqueCollectionId() );
            pstmt.setLong( 2, userId );
            
            rs = pstmt.executeQuery();
            
            if (rs != null)
            {
                mediaBatchList = new ArrayList<MediaBatch>();
                while (rs.next())
                {
                    MediaBatch mediaBatch = new MediaBatch(collection,
                        rs.getString("batchName"), rs.getInt("batchStatus"), userId, rs.getInt("resolutionProfileId"),
                        new Lps( rs.getString( "lpsDir" ) ),
                        rs.getString("destDir"), rs.getBoolean("bookBatch"), null 
                    );
                    
                    mediaBatch.setBatchId( rs.getLong( "batchId" ) );
                    mediaBatchList.add( mediaBatch );
                }
            }
        }
        finally
        {
            closeResources(pstmt, rs);
        }

        return mediaBatchList;
    }
    
    
    /**
     * Retrieves the last batch's id in the database.
     */
    private long getLastBatchId(Connection conn) throws SQLException
    {
        // On an empty table MAX yields SQL NULL, which getLong reads as 0, so the first id drawn
        // is 1.
        String sql = "SELECT MAX(batchId) FROM " + mediaBatchTable;

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            // With a null connection nothing is queried and the counter keeps its value; the
            // finally block then turns -1 into 0, so the next draw gives 1.
            if (conn != null)
            {
                stmt = conn.prepareStatement(sql);
                rs = stmt.executeQuery();
                if (rs != null)
                {
                    if (rs.next())
                    {
                        // Writes the static counter directly as well as returning it;
                        // getNewBatchId then assigns the same value again.
                        lastBatchId = rs.getLong(1);
                    }
                }
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            System.err.println("Error while getting the max batch id " + e.toString());
            throw e;
        }
        finally
        {
            // A counter left at -1 is clamped to 0, and getNewBatchId reads the table again while
            // it is 0.
            if (lastBatchId < 0)
            {
                lastBatchId = 0;
            }
            closeResources(stmt, rs);
        }

        return lastBatchId;
    }
    
    /**
     * Retrieves the last Lps id in the database.
     */
    private long getLastLpsId(Connection conn) throws SQLException
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            if (conn != null)
            {
                String maxIdSql = "SELECT MAX(lpsId) FROM " + lpsTable;
                stmt = conn.prepareStatement(maxIdSql);
                rs = stmt.executeQuery();
                if (rs != null && rs.next())
                {
                    // An empty lps table gives NULL here, which is read as 0, just as for batches.
                    lastLpsId = rs.getLong(1);
                }
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            System.err.println("Error while getting the max batch id " + e.toString());
            throw e;
        }
        finally
        {
            // Same clamp as for batch ids, so on an empty table the first lps id is 1.
            if (lastLpsId < 0)
            {
                lastLpsId = 0;
            }
            closeResources(stmt, rs);
        }
        return lastLpsId;
    }

    /**
     * Thread-safe method of generating monotonically incremented batch ids. The counter is read
     * from the table at the first draw, after any table name is set, and again while it is 0.
     */
    private synchronized long getNewBatchId(Connection conn) throws SQLException
    {
        if (lastBatchId <= 0)
        {
            lastBatchId = getLastBatchId(conn);
        }
        // Worked example: with the counter at -1 and a table max of 41, this reads 41, returns 42
        // and leaves 42 cached; the next call skips the query and returns 43.
        return ++lastBatchId;
    }

    /**
     * Mirrors getNewBatchId for lps ids with its own counter, but it takes the same instance lock,
     * so batch and lps draws also wait on each other.
     */
    private synchronized long getNewLpsId(Connection conn) throws SQLException
    {
        if (lastLpsId <= 0)
        {
            lastLpsId = getLastLpsId(conn);
        }
        return ++lastLpsId;
    }

    /**
     * Returns the existing lps id when the collection already has this directory value, so
     * repeating a pair inserts nothing. Otherwise it inserts under a new id, and returns -1 if the
     * insert changes no rows, though that drawn id is still consumed.
     */
    public long addLps(long collectionId, String lpsDir, Connection conn) throws SQLException
    {
        if (conn == null)
        {
            // Checked up front, before getLps would use the connection.
            throw new SQLException (" Connection is null" );
        }
        PreparedStatement stmt = null;
        long lpsId = getLps(collectionId, lpsDir, conn);
        if (lpsId == -1)
        {
            String insertLpsSql = 
                "INSERT INTO " + lpsTable + " (lpsId, collectionId, lps) VALUES (?, ?, ?)";
            
            try
            {
                lpsId = getNewLpsId(conn);
                
                stmt = conn.prepareStatement(insertLpsSql);
                int i = 1;
                
                stmt.setLong(i++, lpsId);
                stmt.setLong(i++, collectionId);
                stmt.setString(i++, lpsDir);

                // A zero update count is turned into -1, the same sentinel getLps uses for not
                // found.
                if (stmt.executeUpdate() == 0)
                {
                    lpsId = -1;
                } 
            }
            finally
            {
                closeResources(stmt, null);
            }
        }
        
        return lpsId;
    }

    /**
     * Returns the first matching lps id, or -1 when the collection has no row with this value;
     * addLps uses that sentinel to decide whether to insert.
     */
    private long getLps(long collectionId, String lpsValue, Connection conn) 
    throws SQLException
    {
        String getLpsSql = 
            "SELECT lpsId FROM " + lpsTable + " WHERE collectionId = ? AND lps = ?";
        
        PreparedStatement stmt = null;
        ResultSet rs = null;  
        
        long lpsId = -1;
        try
        {
            stmt = conn.prepareStatement(getLpsSql);
            int i = 1;
            stmt.setLong(i++, collectionId);
            stmt.setString(i++, lpsValue);
            
            rs = stmt.executeQuery();
            if (rs != null && rs.next())
            {
                lpsId = rs.getLong(1);  
            }
        }
        finally
        {
            closeResources(stmt, rs);
        }
        return lpsId;
    }
    
    /**
     * The table names are static, so setting them on the instance changes them for every caller.
     * The next new id is read from the table named here.
     */
    public void setMediaBatchTable(String mediaBatchTable) 
    {
        // Assigned through the class name because the parameter shadows the static field.
        CcMediaBatchDao.mediaBatchTable = mediaBatchTable;
        // Reset to -1 so that the next draw reads MAX from the new table rather than continuing
        // the old table's sequence.
        lastBatchId = -1;
    }
    
    public void setLpsTable(String lpsTable)
    {
        CcMediaBatchDao.lpsTable = lpsTable;
        // Same reset for the lps counter, so new lps ids follow the newly named table.
        lastLpsId = -1;
    }
    
    public String getMediaBatchTable()
    {
        return mediaBatchTable;
    }
    
    public String getLpsTable()
    {
        return lpsTable;
    }
}
