package com.selmevia.inscribe.dao;

import com.talrabex.insight.server.SimpleDate;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatchElement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.MapIterator;
import org.apache.commons.collections.keyvalue.MultiKey;
import org.apache.commons.collections.map.LinkedMap;
import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.log4j.Logger;

/**
 * Process-wide singleton DAO that keeps an in-memory cache of batch elements alongside the table.
 * The table names are static, so setting them through any reference affects every caller.
 */
public class CcMediaBatchElementsDao extends BaseDao{

    private static volatile CcMediaBatchElementsDao thisInstance = null;
    private static final Logger log = Logger.getLogger(CcMediaBatchElementsDao.class);

    private static String mediaBatchElementTable = "media_batch_element";
    private static String imageFilesTable = "image_file";
    /**
     * Cache keyed by (batchId, batchElementId). LinkedMap keeps insertion order, which is the
     * order cached reads return elements in. All writes and reads lock on this map, so it is
     * never replaced; a rollback puts the backup's entries back into it.
     */
    private final MultiKeyMap batchElementCache = MultiKeyMap.decorate(new LinkedMap()); 


    /**
     * Double-checked lazy creation. The inner null test stops two threads that both saw null from
     * creating two instances.
     */
    public static CcMediaBatchElementsDao getInstance()
    {
    	if (thisInstance == null){
    		synchronized(CcMediaBatchElementsDao.class){
    			if(thisInstance == null) {
		    		thisInstance = new CcMediaBatchElementsDao();
    			}
    		}
    	}
        return thisInstance;
    }


    /**
     * Private no-arg constructor.
     */
    private CcMediaBatchElementsDao()
    {

    }

    /**
     * Create a new media batch element from given MediaBatchElement
     *
     * @param mediaBatchElement
     * @return the batchElementId
     * @exception SQLException is thrown if there is a problem with the sql.
     */

    public long addCcMediaBatchElement(long mediaBatchId, MediaBatchElement mediaBatchElement, Connection conn)     throws SQLException
    {       	
        String insertSql = new StringBuilder().append("INSERT INTO ").append(mediaBatchElementTable)
                                              .append(" (batchElementId, batchId, elementStatus,")
                                              .append(" srcFilePath, srcFilename, destMediaId, objectKeyFieldId, objectKey,")
                                              .append(" processedTimeStamp, lastPublishedTimeStamp) VALUES")
                                              .append(" (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
                                              .toString();
        
        PreparedStatement pstmt = null;
        int totalRowsUpdated = 0;
        int i = 1;
        
        // The new id is MAX+1 within the batch, so computing it and inserting it happen under one
        // lock. That way two inserts in this process cannot pick the same id.
        synchronized(batchElementCache) {
        
	        try{
	        	
		        // Ids are unique only per batch. Example: if batch 12 holds ids 1..7, the next id
		        // is 8; another batch can also have an element 8.
		        long newId = getNewBatchElementId(conn, mediaBatchId);
	
	        	pstmt = conn.prepareStatement(insertSql);
	        	
				// Bind order must match the column list above: ten placeholders, ten values.
				pstmt.setLong( i++, newId);
				pstmt.setLong( i++, mediaBatchId);
				pstmt.setInt( i++, mediaBatchElement.getElementStatus());
				pstmt.setString( i++, mediaBatchElement.getSrcFilePath());
				pstmt.setString( i++, mediaBatchElement.getSrcFileName());
				pstmt.setLong( i++, mediaBatchElement.getMediaId());
				pstmt.setLong( i++, mediaBatchElement.getObjectKeyFieldId());
				pstmt.setString( i++, mediaBatchElement.getObjectKey());
				// A null time is stored as SQL NULL; otherwise the SimpleDate's string form is
				// stored.
				if(mediaBatchElement.getProcessedTime() != null) {
					pstmt.setString( i++, mediaBatchElement.getProcessedTime().get());
				} else {
					pstmt.setNull(i++, Types.VARCHAR);
				}
	
				if(mediaBatchElement.getLastPublishedTime() == null) {
					pstmt.setNull(i++, Types.VARCHAR);
				} else {
					pstmt.setString( i++, mediaBatchElement.getLastPublishedTime().get());
				}
		
				totalRowsUpdated = pstmt.executeUpdate();
		        if (totalRowsUpdated < 1)
		            throw new SQLException( "CcMediaBatchElements table insert failed" );
		        // The id is set on the caller's object, and only after the row is written, so a
		        // failed insert leaves the object and the cache unchanged. The batch's cached
		        // elements are dropped, so the next read loads the whole batch from the table.
		        mediaBatchElement.setBatchElementId(newId);
		        batchElementCache.removeAll(mediaBatchId);
	        } finally {
	            closeResources( pstmt );
	        }


        }
        return mediaBatchElement.getBatchElementId();
    }
    
    /**
     * Writes status, times and destMediaId for one element, matched by both element id and batch
     * id.
     */
    public boolean updateMediaBatchElement(long mediaBatchId, MediaBatchElement mediaBatchElement, Connection conn)     throws SQLException
    {
        MultiKeyMap cacheBackup = null;
    	StringBuffer updateSql = new StringBuffer("UPDATE ");
        updateSql.append(mediaBatchElementTable);
        updateSql.append(" SET ");
	      updateSql.append(" elementStatus = ?, processedTimeStamp = ? , lastPublishedTimeStamp = ?,");
        updateSql.append(" destMediaId = ? ");
        updateSql.append(" WHERE batchElementId = ? AND batchId = ? ");

     
        PreparedStatement pstmt = null;
        int totalRowsUpdated = 0;
        int i = 1;
        
        synchronized(batchElementCache){
		        try{
		        	//keep backup incase of rollback
		        	cacheBackup = (MultiKeyMap) batchElementCache.clone();
		        	//update cache, where it holds the batch
		        	if (batchElementCache.containsKey(mediaBatchId, mediaBatchElement.getBatchElementId()))
			        	batchElementCache.put(mediaBatchId,mediaBatchElement.getBatchElementId(),mediaBatchElement);
		        	
		        	pstmt = conn.prepareStatement( updateSql.toString() );
		
				pstmt.setInt( i++, mediaBatchElement.getElementStatus());
				if(mediaBatchElement.getProcessedTime() == null) {
					pstmt.setNull(i++, Types.VARCHAR);
				} else {
					pstmt.setString( i++, mediaBatchElement.getProcessedTime().get());
				}

				if(mediaBatchElement.getLastPublishedTime() == null) {
					pstmt.setNull(i++, Types.VARCHAR);
				} else {
					pstmt.setString( i++, mediaBatchElement.getLastPublishedTime().get());
				}
		
				// The WHERE values come last, after the four SET values, to match placeholder
				// order.
				pstmt.setLong( i++, mediaBatchElement.getMediaId() );
				pstmt.setLong( i++, mediaBatchElement.getBatchElementId());
				pstmt.setLong( i++, mediaBatchId );
		
				totalRowsUpdated = pstmt.executeUpdate();
		        if (totalRowsUpdated < 1)
		            throw new SQLException( "CcMediaBatchElements table insert failed" );
		        else {
		        	int retVal = pstmt.executeUpdate();
		        	if (retVal > 0) { 
			        	return true;
			        } 
		        }
	        } catch (SQLException sqlExc) {
	        	//there was an issue with updating the table rolling back the cache
	        	if (cacheBackup != null)
	        		restoreCache(cacheBackup);
	        	throw sqlExc;
	        } finally {
	            closeResources( pstmt );
	        }
        }
        return false;

    }
    
    /**
     * Only cache entries whose Media is set and has this id are dropped. Elements with no Media
     * stay cached, even though the SQL matches on destMediaId.
     */
    public int deleteMediaBatchElementByMediaId(long mediaId, Connection conn) throws SQLException {
		MultiKeyMap cacheBackup = null;
    	synchronized(batchElementCache) {
    		    cacheBackup = (MultiKeyMap) batchElementCache.clone();
    			MapIterator it = batchElementCache.mapIterator();
    			while(it.hasNext()){
    				it.next();
    				MediaBatchElement mbe = (MediaBatchElement) it.getValue();
    				if(mbe.getMedia() != null && mbe.getMedia().getMediaId() == mediaId){
    					it.remove();
    				}
    			}
        	
		    	StringBuffer deleteSql = new StringBuffer("DELETE FROM " + mediaBatchElementTable + " WHERE destMediaId = ? ");
		    	PreparedStatement pstmt = null;
		    	try {
			        pstmt = conn.prepareStatement( deleteSql.toString() );		
			        pstmt.setLong( 1, mediaId );
			        return pstmt.executeUpdate();
		    	} catch (SQLException sqlExc) {
		        	//there was an issue with updating the table rolling back the cache
		        	if (cacheBackup != null)
		        		restoreCache(cacheBackup);
		        	throw sqlExc;
		    	} finally {
		            closeResources( pstmt );
		        }
            }
    }
    
    public int deleteMediaBatchElementById(long batchId, long batchElementId, Connection conn) throws SQLException {
    	MultiKeyMap cacheBackup = null;

    	synchronized(batchElementCache) {
		    	cacheBackup = (MultiKeyMap) batchElementCache.clone();
		    	
		    	//removing element from cache
		    	batchElementCache.remove(batchId, batchElementId);

		    	StringBuffer deleteSql = new StringBuffer("DELETE FROM " + mediaBatchElementTable + " WHERE BATCHELEMENTID = ? AND BATCHID = ?");
		    	PreparedStatement pstmt = null;
		    	try {
			        pstmt = conn.prepareStatement( deleteSql.toString() );
			        pstmt.setLong( 1, batchElementId );
			        pstmt.setLong( 2, batchId );

			        return pstmt.executeUpdate();
		        } catch (SQLException sqlExc) {
		        	//there was an issue with updating the table rolling back the cache
		        	if (cacheBackup != null)
		        		restoreCache(cacheBackup);
		        	throw sqlExc;		        	
			    } finally {
			        closeResources( pstmt );
			    }
    	}
    }
    
    public int deleteMediaBatchElementByBatchId(long mediaBatchId, Connection conn) throws SQLException {
        MultiKeyMap cacheBackup = null;
        synchronized(batchElementCache){
        	cacheBackup = (MultiKeyMap) batchElementCache.clone();
	        // Drops every cache entry whose first key is this batch, matching the SQL delete by
	        // batchId.
	        batchElementCache.removeAll(mediaBatchId);
	    	StringBuffer deleteSql = new StringBuffer("DELETE FROM " + mediaBatchElementTable + " WHERE batchId = ? ");
	    	PreparedStatement pstmt = null;
	    	try {
		        pstmt = conn.prepareStatement( deleteSql.toString() );
		        pstmt.setLong( 1, mediaBatchId );

		        return pstmt.executeUpdate();
	        } catch (SQLException sqlExc) {
	        	//there was an issue with updating the table rolling back the cache
	        	if (cacheBackup != null)
	        		restoreCache(cacheBackup);
	        	throw sqlExc;
		    } finally {
		        closeResources( pstmt );
		    }
        }
    }
    
   
    /**
     * Get a list of MediaBatchElement objects from the media batch with the given mediaBatch id.
     * @param mediaBatchId
     * @param conn 
     * @return List of MediaBatchElement objects.
     * @throws SQLException on sql failure
     */
    public List<MediaBatchElement> getAllBatchElements(long mediaBatchId, Connection conn) throws SQLException
    {
    	return getAllBatchElements(mediaBatchId, conn, false, 0);
    }

    /**
     * Get a list of MediaBatchElement objects from the media batch with the given mediaBatch id.
     * @param mediaBatchId
     * @param conn 
     * @return List of MediaBatchElement objects.
     * @throws SQLException on sql failure
     */
    public List<MediaBatchElement> getAllBatchElements(long mediaBatchId, Connection conn, boolean isAscending, int limit) throws SQLException {
    	MultiKeyMap cacheBackup = null;
    	List<MediaBatchElement> batchElements = null;
    	synchronized(batchElementCache){
	        	MapIterator it = batchElementCache.mapIterator();
	    		List<MediaBatchElement> toReturn = new ArrayList<MediaBatchElement>();
	    		while(it.hasNext()){
	    			MultiKey key = (MultiKey) it.next();
	    			// The first key is the batch id; it is unboxed and compared as a number.
	    			if((Long)key.getKey(0) == mediaBatchId){
	    				toReturn.add((MediaBatchElement) it.getValue());
	    			}
	    		}
	    		// Only a whole batch, newest first, is served from and kept in the cache.
	    		boolean wholeBatch = !isAscending && limit <= 0;
	    		if(toReturn.size() > 0 && wholeBatch){
	    			return toReturn;
	    		}
	        	cacheBackup = (MultiKeyMap) batchElementCache.clone();
		        // The left join keeps elements that have no matching image row (mediaType is then
		        // null). Grouping by batchelementid gives one row per element.
		        String sql = "SELECT a.batchElementId, a.elementStatus, a.srcFilePath, a.srcFilename, a.destMediaId, a.objectKeyFieldId, a.objectKey, a.processedTimeStamp, a.lastPublishedTimeStamp, b.mediaType FROM " 
		                     + mediaBatchElementTable +" a left join "+imageFilesTable+" b on a.destMediaId = b.imageId WHERE batchId=? group by batchelementid";
		        // Sort direction applies only to the database read.
		        if(isAscending){
		        	sql = sql + " order by batchelementid asc";
		        }
		        else{
		        	sql = sql + " order by batchelementid desc";
		        }
		        PreparedStatement ps = null;
		        ResultSet rs = null;
		
		        try {
		                        
		            ps = conn.prepareStatement(sql);
		            ps.setLong(1,mediaBatchId);
		
		            rs = ps.executeQuery();
	
		            if (rs != null) {
		            	batchElements = new ArrayList<MediaBatchElement>();
		            	int i = 0;
		                while (rs.next()) {
		                	MediaBatchElement element = new MediaBatchElement(
		                                                rs.getLong("batchElementId"),                // batch element id
		                                                rs.getInt("elementStatus"),                  // element status
		                                                rs.getString("srcFilePath"),                 // source file path
		                                                rs.getString("srcFilename"),                 // source file name
		                                                rs.getInt("objectKeyFieldId"),               // objectKeyFieldId
		                                                rs.getString("objectKey"),                   // objectKey
		                                                rs.getTimestamp("processedTimeStamp") == null ? null : new SimpleDate(rs.getTimestamp("processedTimeStamp").getTime()),
		                                                rs.getTimestamp("lastPublishedTimeStamp") == null ? null : new SimpleDate(rs.getTimestamp("lastPublishedTimeStamp").getTime()));
		                	
		                	// A destMediaId that is 0 or SQL NULL (read as 0) means no media, so
		                	// no Media is attached.
		                	if(rs.getLong("destMediaId") > 0){
		                		element.setMedia(new Media(rs.getLong("destMediaId"), rs.getInt("mediaType"), null, rs.getString("srcFilename")));
		                	}
		                	
		                	batchElements.add(element);
		            		i++;
		            		// A limit of 0 or less means no limit. Example: limit 5 stops after
		            		// the fifth row.
		            		if(limit > 0 && i >= limit){
		            			break;
		            		}
		                }
		            }
		        }catch(SQLException sqlExc){
		        	log.error("Error in getAllBatchElements()");
		        	//there was an issue with querying the table rolling back the cache
		        	if (cacheBackup != null)
		        		restoreCache(cacheBackup);
			        throw sqlExc;
			    }finally {
		            closeResources(ps,rs);
		        }
    	
	        // A whole batch is cached so the next call for it is served from memory. An empty
	        // result adds nothing, so the next call reads the table again.
	        if (wholeBatch) {
	        	for(MediaBatchElement mbe : batchElements){
	        		batchElementCache.put(mediaBatchId,mbe.getBatchElementId(),mbe);
	        	}
	        }
        }

        return batchElements;
    }
    /**
     * Get a list of MediaBatchElement objects from database.
     * @param mediaBatchId - id of the media batch whose elements are read
     * @param conn - SQL Connection
     * @return List of MediaBatchElement objects.
     * @throws SQLException
     */
    public List<MediaBatchElement> getBatchElements(long mediaBatchId, Connection conn) throws SQLException {
        List<MediaBatchElement> batchElements = null;
        String sql = "SELECT batchElementId, elementStatus, srcFilePath, srcFilename, destMediaId, objectKeyFieldId, objectKey, processedTimeStamp, lastPublishedTimeStamp, b.mediaType FROM " 
        			 + mediaBatchElementTable +", "+imageFilesTable+" b WHERE batchId= ? AND destMediaId = b.imageId group by destMediaId;";

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
                        
            ps = conn.prepareStatement(sql);
            ps.setLong(1,mediaBatchId);

            rs = ps.executeQuery();

            if(rs != null) {
                batchElements = new ArrayList<MediaBatchElement>();

                while(rs.next()) {
                	MediaBatchElement element = new MediaBatchElement(
                                                rs.getLong("batchElementId"),                // batch element id
                                                rs.getInt("elementStatus"),                  // element status
                                                rs.getString("srcFilePath"),                 // source file path
                                                rs.getString("srcFilename"),                 // source file name
                                                rs.getInt("objectKeyFieldId"),               // objectKeyFieldId
                                                rs.getString("objectKey"),                   // objectKey
                                                rs.getTimestamp("processedTimeStamp") == null ? null : new SimpleDate(rs.getTimestamp("processedTimeStamp").getTime()),
                                                rs.getTimestamp("lastPublishedTimeStamp") == null ? null : new SimpleDate(rs.getTimestamp("lastPublishedTimeStamp").getTime()));
                	if(rs.getLong("destMediaId") > 0){
                		element.setMedia(new Media(rs.getLong("destMediaId"), rs.getInt("mediaType"), null, rs.getString("srcFilename")));
                	}

                	batchElements.add(element);
                }
            }
        }
        finally {
            closeResources(ps,rs);
	    }

        return batchElements;

    }
    
    /**
     * Returns MAX(batchElementId)+1 for the batch. An empty batch gives MAX = NULL, which getLong
     * reads as 0, so the first id is 1. A null connection also yields 1.
     */
    private long getNewBatchElementId(Connection conn, long batchId) throws SQLException 
    {
        long id = 0;
        String sql = "SELECT MAX(batchElementId) FROM " + mediaBatchElementTable + " WHERE batchId = ?";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try{

        	if (conn != null){
	        	stmt = conn.prepareStatement(sql);
	        	stmt.setLong(1, batchId);
	        	rs = stmt.executeQuery();
	        	if (rs != null && rs.next()){
	        		id = rs.getLong(1);
	        	}
 	        }
        }
        finally {
        	closeResources(stmt,rs);
        }
        id ++;
        return id;

    }
    

    /**
     * Puts the entries of a backup back into the cache, which stays the same map.
     */
    private void restoreCache(MultiKeyMap cacheBackup)
    {
        batchElementCache.clear();
        batchElementCache.putAll(cacheBackup);
    }

    /**
     * @param mediaBatchElementTable The mediaBatchElementTable to set.
     */
    public void setMediaBatchElementTable(String mediaBatchElementTable)
    {
        
    	// Static field: the name is shared by every use of this class and is concatenated into all
    	// SQL here.
    	CcMediaBatchElementsDao.mediaBatchElementTable = mediaBatchElementTable;
    }
    /**
     * @param imageFilesTable The imageFilesTable to set.
     */
    public void setImageFilesTable(String imageFilesTable)
    {
        
    	CcMediaBatchElementsDao.imageFilesTable = imageFilesTable;
    }


	/**
	 * @return the mediaBatchElementTable
	 */
	public String getMediaBatchElementTable() {
		return mediaBatchElementTable;
	}


	/**
	 * @return the imageFilesTable
	 */
	public String getImageFilesTable() {
		return imageFilesTable;
	}
    
    
}
