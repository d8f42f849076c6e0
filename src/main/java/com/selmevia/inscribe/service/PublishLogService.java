/*
 * Records and clears publish log entries through the LibraryPublisherLoggerDao singleton, each
 * method borrowing a connection and returning it in a finally block. Failures are not thrown to
 * the caller: create and update report any exception as false, and delete logs it.
 */
package com.selmevia.inscribe.service;

import com.selmevia.inscribe.dao.LibraryPublisherLoggerDao;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.PublishEntity;

import java.sql.Connection;

import org.apache.log4j.Logger;

public class PublishLogService {
	private LibraryPublisherLoggerDao publishLoggerDao = LibraryPublisherLoggerDao.getInstance();
	
	private static final Logger logger = Logger.getLogger(PublishLogService.class);

	
	
	public boolean addPublishLog(PublishEntity publishEntity) {
		Connection conn = null;
		try {
			conn = publishLoggerDao.getConnection();
			return publishLoggerDao.create(publishEntity, conn);
		} catch (Exception e) {
			return false;
		} finally {
			publishLoggerDao.closeConnection(conn);
		}		
	}
	
	public boolean updatePublishLog(PublishEntity publishEntity) {
		Connection conn = null;
		try {
			conn = publishLoggerDao.getConnection();
			return publishLoggerDao.update(publishEntity, conn);
		} catch (Exception e) {
			return false;
		} finally {
			publishLoggerDao.closeConnection(conn);
		}

	}
	
	/**
	 * Only entries of the given collection whose status is PROCESSED are deleted; other statuses
	 * stay.
	 */
	public void deletePublishEntities(LunaCollectionId collId) {
		Connection conn = null;
		try {
			conn = publishLoggerDao.getConnection();
		
			publishLoggerDao.deleteByStatus(collId, PublishEntity.statusType.PROCESSED.toString(), conn);
		} catch (Exception e) {
			logger.error("Deleting publish Entities failed", e);
			
		} finally {
			publishLoggerDao.closeConnection(conn);
		}
		
	}

}
