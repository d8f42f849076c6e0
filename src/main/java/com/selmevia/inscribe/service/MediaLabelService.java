package com.selmevia.inscribe.service;

import com.selmevia.inscribe.dao.MediaLabelDao;
import com.selmevia.inscribe.domain.Label;
import com.selmevia.inscribe.domain.LunaCollectionId;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Each method opens its own connection from the DAO singleton and closes it in finally, so no
 * connection outlives a call.
 */
public class MediaLabelService {
	MediaLabelDao mediaLabelDao = MediaLabelDao.getInstance();

	/**
	 * Create new Label with list of medias
	 * So it will create new label and then insert all medias to that label.
	 * @param userLabel.
	 * @return if successfully inserted, labelId otherwise -1
	 * @throws Exception.
	 */
	public int createLabel(Label userLabel) throws Exception {

		Connection conn = null;
		
		try {
			conn = mediaLabelDao.getConnection();
			mediaLabelDao.insertLabel(userLabel, conn);
			
			// insertLabel is expected to set the generated id on userLabel; if the id stays at 0
			// or below, nothing else is inserted and -1 is returned.
			if (userLabel.getId() > 0) {

				// add user
				if (userLabel.getSharedUsers() != null && !userLabel.getSharedUsers().isEmpty()) {
					// Shared users and medias are written only after the label row exists, because
					// both are keyed by its id.
					mediaLabelDao.addLabelUserMap(userLabel.getId(), userLabel.getSharedUsers(), conn);

				}

				// A null media list creates an empty label; an empty list does the same.
				if (userLabel.getMedias() != null) {
					// add medias
					for (Label.LabelMedia media : userLabel.getMedias()) {
						mediaLabelDao.addLabelMedia(userLabel.getId(), media.getCollectionIdString(), media.getRecordId(), media.getMediaId(),
								conn);
					}
				}
				return userLabel.getId();
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			mediaLabelDao.closeConnection(conn);
		}
		// Reached only when the label insert produced no positive id.
		return -1;
	}

	/**
	 * 
	 * @param labelId, iid
	 * @return Label 
	 * @throws Exception.
	 */
	public Label getLabelById(int labelId, String iid) throws Exception {

		Label userLabel = null;
		Connection conn = null;
		
		try {
			conn = mediaLabelDao.getConnection();
			//get label
			userLabel = mediaLabelDao.getLabelById(labelId, conn);
			
			if(userLabel != null){
				
				// A non-empty iid limits the medias to that collection; null or "" loads every
				// media on the label.
				if(StringUtils.isNotEmpty(iid)){
					userLabel.setMedias(mediaLabelDao.getLabelMediaIds(labelId, iid, conn));
				}else{
					userLabel.setMedias(mediaLabelDao.getLabelMediaIds(labelId, conn));
				}
				//get shared users
				userLabel.setSharedUsers(mediaLabelDao.getLabelUsers(labelId, conn));
			}
			
		} finally {
			mediaLabelDao.closeConnection(conn);
		}
		return userLabel;		
	}
	

	/**
	 * 
	 * @param labelIds, userId, iid
	 * @return List<LabelMedia> 
	 * @throws Exception.
	 */
	public List<Label.LabelMedia> getMediasByLabelIds(List<String> labelIds, String userId, String iid) throws Exception {

		Connection conn = null;
		List<Label.LabelMedia> labelMediaIds = null;
		// Null or empty labelIds returns null, not an empty list, and no connection is opened.
		if(CollectionUtils.isNotEmpty(labelIds)){
			try {
				conn = mediaLabelDao.getConnection();
				labelMediaIds = mediaLabelDao.getMediasByLabelIds(labelIds, userId, iid, conn);
			} finally {
				mediaLabelDao.closeConnection(conn);
			}
		}
		return labelMediaIds;
	}

	/**
	 * Get a Label with all its details including its medias
	 * @param userId, labelName
	 * @return the label with the given name, or null
	 * @throws Exception.
	 */
	public Label getLabelByName(int userId, String labelName) throws Exception {

		Label userLabel = null;
		Connection conn = null;
		
		try {
			conn = mediaLabelDao.getConnection();
			//get label
			userLabel = mediaLabelDao.getLabelByName(userId, labelName, conn);
			
			// Medias and users are looked up with the id of the label found by name, so null is
			// returned when no label has that name.
			if(userLabel != null){
				// get medias
				userLabel.setMedias(mediaLabelDao.getLabelMediaIds(userLabel.getId(), conn));
				//get shared users
				userLabel.setSharedUsers(mediaLabelDao.getLabelUsers(userLabel.getId(), conn));
			}
			
		} finally {
			mediaLabelDao.closeConnection(conn);
		}
		return userLabel;		
	}

	/**
	 * Get all labeled medias of a collection
	 * @param lunaCollectionId
	 * @return list of label medias which have at least one label in luna_collection_id.
	 * @throws Exception.
	 */
	public List<Label.LabelMedia> getAllLabeledMedias(String lunaCollectionId) throws Exception {

		Connection conn = null;

		try {
			conn = mediaLabelDao.getConnection();
			return mediaLabelDao.getAllLabelMediaIds(lunaCollectionId, conn);
		} finally {
			mediaLabelDao.closeConnection(conn);
		}
	}

	public List<Label> getLabelsByMedia(int userId, LunaCollectionId collectionId, String mediaId) throws Exception {

		List<Label> labelList = null;
		Connection conn = null;

		try {
			conn = mediaLabelDao.getConnection();
			// collectionId must be non-null because its string form is passed to the DAO.
			labelList = mediaLabelDao.getLabelsForMedia(userId, collectionId.toString(), mediaId, conn);
		} finally {
			mediaLabelDao.closeConnection(conn);
		}
		return labelList;
	}

	public List<String> getLabelsByMediaList(int userId, List<Label.LabelMedia> labelMediaList) throws Exception {

		List<String> labelList = null;
		Connection conn = null;

		try {
			conn = mediaLabelDao.getConnection();
			labelList = mediaLabelDao.getLabelIdsForMedias(userId, labelMediaList, conn);
		} finally {
			mediaLabelDao.closeConnection(conn);
		}
		return labelList;
	}

	/**
	 * Get all labels of a media record from a collection
	 * @param userId.
	 * @return labels for a record
	 * @throws Exception.
	 */
	public List<Label> getLabelsByRecord(int userId, LunaCollectionId collectionId, String recordId)
			throws Exception {

		List<Label> labelList = null;
		Connection conn = null;

		try {
			conn = mediaLabelDao.getConnection();
			labelList = mediaLabelDao.getLabelsForRecord(userId, collectionId.toString(), recordId, conn);
		} finally {
			mediaLabelDao.closeConnection(conn);
		}
		return labelList;
	}
	
	/**
	 * Get the DetailList of labels created by a user
	 * @param userId.
	 * @param Label Type
	 * @return list of labels.
	 * @throws Exception.
	 */
	public List<Label> getLabelsByUser(int userId, Label.labelType type) throws Exception {

		List<Label> labelList = null;
		Connection conn = null;

		try {
			conn = mediaLabelDao.getConnection();
			labelList = mediaLabelDao.getLabelsByOwner(userId, type, conn);
		} finally {
			mediaLabelDao.closeConnection(conn);
		}
		return labelList;
	}

	/**
	 * Get the DetailList of labels a user can access
	 * @param userId.
	 * @return list of labels.
	 * @throws Exception.
	 */
	public List<Label> getLabelsForUser(int userId) throws Exception {

		List<Label> labelList = null;
		Connection conn = null;

		try {
			conn = mediaLabelDao.getConnection();
			labelList = mediaLabelDao.getLabelsForUser(userId, conn);
		} finally {
			mediaLabelDao.closeConnection(conn);
		}
		return labelList;
	}

	/**
	 * Get the DetailList of labels a user can access by type
	 * @param userId.
	 * @return list of labels.
	 * @throws Exception.
	 */
	public List<Label> getLabelsByType(int userId, Label.labelType type) throws Exception {

		List<Label> labelList = null;
		Connection conn = null;

		try {
			conn = mediaLabelDao.getConnection();
			// type must be non-null because its string form is passed to the DAO.
			labelList = mediaLabelDao.getLabelsForUserByType(userId, type.toString(), conn);
		} finally {
			mediaLabelDao.closeConnection(conn);
		}
		return labelList;
	}

	/**
	 * Get the DetailList of labels a user can access by type and specific access permiission
	 * @param userId.
	 * @return list of labels.
	 * @throws Exception.
	 */
	public List<Label> getLabelsByType(int userId, Label.labelType type, Label.PERMISSION permissionType) throws Exception {

		List<Label> labelList = null;
		Connection conn = null;

		try {
			conn = mediaLabelDao.getConnection();
			labelList = mediaLabelDao.getLabelsForUserByType(userId, type.toString(), permissionType, conn);
		} finally {
			mediaLabelDao.closeConnection(conn);
		}
		return labelList;
	}

	/**
	 * Update a label name, description, and type (Partial update -> not medias)
	 * @param userLabel
	 *            with required userId and owner
	 * @return true for success
	 * @throws Exception.
	 */
	public boolean updateLabel(Label userLabel) throws Exception {

		boolean isUpdated = false;
		Connection conn = null;

		try {
			conn = mediaLabelDao.getConnection();
			isUpdated = mediaLabelDao.updateLabel(userLabel, conn);			
		} finally {
			mediaLabelDao.closeConnection(conn);
		}
		return isUpdated;
	}

	/**
	 * Add or replace shared users of a Label
	 * @param labelId
	 * @param userList
	 *            map of users to their permissions
	 * @param isAdd if false, existing users are replaced
	 * @return true for success
	 * @throws Exception.
	 */
	public boolean updateLabelUser(int labelId, Map<String,BitSet> userList, boolean isAdd) throws Exception {

		boolean isUpdated = false;
		Connection conn = null;
		
		try {
			conn = mediaLabelDao.getConnection();
			
			//replace: delete existing users, then insert
			if(!isAdd)
				mediaLabelDao.removeLabelUsers(labelId, conn);
			
			isUpdated = mediaLabelDao.addLabelUserMap(labelId, userList, conn);
			
		} finally {
			mediaLabelDao.closeConnection(conn);
		}
		return isUpdated;
	}

	/**
	 * Add or remove media from label
	 * @param labelId
	 * @param mediaList
	 * @param isAdd if false, remove medias
	 * @return true for success
	 * @throws Exception.
	 */
	public boolean updateLabelMedia(int labelId, List<Label.LabelMedia> mediaList, boolean isAdd) throws Exception {

		boolean isUpdated = false;
		Connection conn = null;
		
		try {
			conn = mediaLabelDao.getConnection();
			
			// mediaList must be non-null; each media is added or removed one at a time with its
			// own call.
			if(isAdd){
				for (Label.LabelMedia media : mediaList) {
					mediaLabelDao.addLabelMedia(labelId, media.getCollectionIdString(), media.getRecordId(), media.getMediaId(), conn);
				}	
			}
			else{
				for (Label.LabelMedia media : mediaList) {
					mediaLabelDao.removeLabelMedia(labelId, media.getCollectionIdString(), media.getRecordId(), media.getMediaId(), conn);
				}
			}	
			// True means no exception was thrown, not that any row was changed.
			isUpdated = true;
		} finally {
			mediaLabelDao.closeConnection(conn);
		}
		return isUpdated;
	}
	
	/**
	 * Delete a media from any label
	 * @param iid, recordId, mediaId
	 * @return true for success
	 * @throws Exception.
	 */
	public boolean removeFromLabel(String iid, String recordId, String mediaId) throws Exception {

		boolean isUpdated = false;
		Connection conn = null;
		
		try {
			conn = mediaLabelDao.getConnection();
			// Without a label id, the media is taken off every label that holds it.
			mediaLabelDao.removeLabelMedia(iid, recordId, mediaId, conn);
			isUpdated = true;
		} finally {
			mediaLabelDao.closeConnection(conn);
		}
		return isUpdated;
	}
	
	
	/***
	 * Delete a label along with all dependencies like label users and media
	 * @param labelId
	 * @return true for success
	 * @throws Exception
	 */
	public boolean deleteLabelById(int labelId) throws Exception {

		Connection conn = null;
		try {
			conn = mediaLabelDao.getConnection();
			// Auto-commit is off so the three deletes commit together; if any throws, commit is
			// never reached.
			conn.setAutoCommit(false);

			// Users and medias are removed before the label row because they refer to it.
			mediaLabelDao.removeLabelUsers(labelId, conn);
			mediaLabelDao.removeLabelMedias(labelId, conn);
			mediaLabelDao.removeLabel(labelId, conn);
			
			conn.commit();
			return true;
		} finally {
			mediaLabelDao.closeConnection(conn);
		}
	} 	
}
