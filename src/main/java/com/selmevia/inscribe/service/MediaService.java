/*
 * Stores, loads and deletes media records through the ImageFileDao singleton. Each public method
 * borrows a connection, runs its DAO calls and returns the connection in a finally block.
 * createMedia writes one row per resolution file plus a collection-media mapping, commits them
 * together and rolls back on any exception. The read methods then fill in missing SPS URLs on each
 * resolution file from the owning collection's settings.
 */
package com.selmevia.inscribe.service;

import com.selmevia.inscribe.dao.CcMediaBatchElementsDao;
import com.selmevia.inscribe.dao.ImageFileDao;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.Media;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class MediaService {
	
	public long createMedia(Media media) throws Exception{
		ImageFileDao mediaDao = ImageFileDao.getInstance();
		Connection   conn = null;

		try {
			conn = mediaDao.getConnection();
			if (conn == null) {
				throw new Exception("Connection is null");
			}
			
			// Auto-commit is turned off so the per-file inserts and the mapping insert commit or
			// roll back as one unit.
			conn.setAutoCommit(false);
			
			List<ImageResFile> mediaResolutionFiles = media.getImageFiles();
			
			for (ImageResFile resolutionFile : mediaResolutionFiles) {
				mediaDao.createNewMedia(media, resolutionFile, conn);								
			}
			
			boolean inserted = mediaDao.addCollectionMediaMap(media, conn);
			// A false result from the mapping insert becomes an exception, so the catch block
			// rolls back the file rows already written.
			if(!inserted){
				throw new SQLException("Media table inser failed for mediaId = "+media.getMediaId());
			}
			
			conn.commit();
			
		} catch (Exception e) {
			// Errors from the rollback itself are swallowed, so the exception that is rethrown is
			// the one that caused the failure.
			try {
				conn.rollback();
			} catch(Exception rollBackException) {}
			e.printStackTrace();
			System.out.println("Problem during media creation "+e.toString());
			throw e;
		} finally {	
			mediaDao.closeConnection(conn);
		}
		
		// The returned id is read from the media object after the inserts and commit.
		return media.getMediaId();
		
	}

	public Media getMediaById(int collectionId, long mediaId) throws Exception {

		ImageFileDao mediaDao = ImageFileDao.getInstance();
		Media        media    = null;
		Connection   conn     = null;

		try {
			conn = mediaDao.getConnection();
			if (conn == null) {
				throw new Exception("Connection is null");
			}
			media = mediaDao.getMediaById(collectionId, mediaId, conn);
			// SPS URLs are filled in after the connection work, so returned media carry resolved
			// URLs.
			populateSpsForMedia(media);
		} finally {
			mediaDao.closeConnection(conn);
		}
		return media;
	}
	
	public List<Media> getMediaByCollection(int collectionId) throws Exception {

		ImageFileDao mediaDao  = ImageFileDao.getInstance();
		List<Media>  mediaList = null;
		Connection   conn      = null;

		try {
			conn = mediaDao.getConnection();
			if (conn == null) {
				throw new Exception("Connection is null");
			}
			mediaList = mediaDao.getMediaByCollection(collectionId, conn);
			populateSps(mediaList);
		} finally {
			mediaDao.closeConnection(conn);
		}
		return mediaList;
	}

	public List<Media> getMediaByBatch(int collectionId, long batchId) throws Exception {

		ImageFileDao mediaDao  = ImageFileDao.getInstance();
		List<Media>  mediaList = null;
		Connection   conn      = null;

		try {
			conn = mediaDao.getConnection();
			if (conn == null) {
				throw new Exception("Connection is null");
			}
			mediaList = mediaDao.getMediaByBatch(collectionId, batchId, conn);
			populateSps(mediaList);
		} finally {
			mediaDao.closeConnection(conn);
		}
		return mediaList;
	}
	
	public void deleteMediaById(long mediaId) throws Exception {
		ImageFileDao mediaDao = ImageFileDao.getInstance();
		// Both deletes share this connection. The method neither turns off auto-commit nor
		// commits, so when each delete is committed depends on the connection's own setting.
		Connection conn = mediaDao.getConnection();
		try {
			mediaDao.deleteMediaFileByMediaId(mediaId, conn);
			CcMediaBatchElementsDao batchElementsDao = CcMediaBatchElementsDao.getInstance();
			batchElementsDao.deleteMediaBatchElementByMediaId(mediaId, conn);
		} finally {
			mediaDao.closeConnection(conn);
		}
	}
	
	private void populateSps(List<Media> mediaList) {
		for (Media media:mediaList) {
			populateSpsForMedia(media);
		}
	}
	
	/**
	 * If no collection matches the media's collection id, the files are left unchanged. Only files
	 * whose SPS URL is null get one, picked by the file's format, the media type and the
	 * resolution size, so URLs already set are kept.
	 */
	private void populateSpsForMedia(Media media) {
		Collection collection = CollectionService.getCollectionByUniqueId(media.getCollectionId());
		if (collection != null) {
			List<ImageResFile> resolutionFiles = media.getImageFiles();
			
			for (ImageResFile resFile:resolutionFiles) {
				if (resFile.getSpsUrl() == null) {
					resFile.setSpsUrl(collection.getSps(resFile.getFormat(), media.getType(), resFile.getResolutionSize()).getUrl());
				}										
			}
		}
	}

}
