/*
 * Models a user-owned label that groups media items and can be shared with other users. Access
 * comes from two sources: the owner's numeric userId, which passes both checkPermission and
 * hasAccess, and sharedUsers, a map from user-id strings to BitSets whose bit positions are the
 * PERMISSION indexes. Media are kept as LabelMedia triples of collection, record and media id with
 * duplicates skipped, while mediaIds is a separate list of plain strings that removeMediaId does
 * not touch.
 */
package com.selmevia.inscribe.domain;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class Label {

	/**
	 * toString yields the same text as each constant's name, so getLabelType maps only those exact
	 * upper-case names back.
	 */
	public enum labelType {
		SYSTEM, DEFAULT, PROJECT;
		@Override
		public String toString() {
			switch (this) {
			case SYSTEM:
				return "SYSTEM";
			case DEFAULT:
				return "DEFAULT";
			case PROJECT:
				return "PROJECT";
			default:
				return null;
			}
		}

		/**
		 * Returns null for null or any unmatched string, including a lower-case name.
		 */
		public static labelType getLabelType(String typeString) {
			if (SYSTEM.toString().equals(typeString)) {
				return SYSTEM;
			} else if (DEFAULT.toString().equals(typeString)) {
				return DEFAULT;
			} else if (PROJECT.toString().equals(typeString)) {
				return PROJECT;
			} else {
				return null;
			}
		}
	}

	public enum systemLabel {
		STARRED, UNLABELED;

		/**
		 * valueOf throws for an unknown name and for null; both are caught, so only the exact
		 * names STARRED and UNLABELED return true and "starred" returns false.
		 */
		public static boolean isSystemLabel(String label){
			try{
				valueOf(label);
				return true;
			}catch(Exception e){
				return false;
			}
		}
	}

	public enum PERMISSION {
		VIEW, EDIT;
		/**
		 * These indexes are the bit positions read from a shared user's BitSet; VIEW and EDIT are
		 * separate bits, so holding EDIT does not imply VIEW.
		 */
		public int getIndex() {
			switch (this) {
				case VIEW: return 1;
				case EDIT: return 2;
				default: return -1;
			}
		}
		@Override
		public String toString(){
			switch (this) {
				case VIEW:
					return "Can View";
				case EDIT:
					return "Can Edit";
				default:
					return "No Access";
			}
		}
	}
	
	/**
	 * An inner class, so each instance needs an enclosing Label; equality covers only the three
	 * ids, so equal triples from different labels compare equal.
	 */
	public class LabelMedia {
		private String collectionIdString;
		private String recordId;
		private String mediaId;
		
		public LabelMedia(String collectionIdString, String recordId, String mediaId) {
			this.collectionIdString = collectionIdString;
			this.mediaId = mediaId;
			this.recordId = recordId;
		}

		public String getCollectionIdString() {
			return collectionIdString;
		}

		public String getRecordId() {
			return recordId;
		}

		public String getMediaId() {
			return mediaId;
		}

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof LabelMedia)) {
				return false;
			}
			LabelMedia media = (LabelMedia) other;
			// StringUtils.equals treats two nulls as equal, so triples with null parts compare
			// consistently with the Objects.hash used below.
			return StringUtils.equals(collectionIdString, media.collectionIdString)
					&& StringUtils.equals(recordId, media.recordId) && StringUtils.equals(mediaId, media.mediaId);
		}

		@Override
		public int hashCode() {
			return Objects.hash(collectionIdString, recordId, mediaId);
		}
	}

	private int id;
	private int userId;
	private String name;
	private String description;
	private String password;
	private List<LabelMedia> medias;
	private List<String> mediaIds;
	/**
	 * Null until the first addUser or enablePermission; keys are user ids in decimal string form,
	 * matched against String.valueOf(userId).
	 */
	private Map<String, BitSet> sharedUsers = null;
	private labelType type = labelType.DEFAULT;// either 'SYSTEM', 'DEFAULT', 'PROJECT'
	private boolean isOwner = false;
	private boolean canEdit = false;
	

	public Label() {
	}

	public Label(int id, String name, String description, int userId) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.userId = userId;
		this.type = labelType.DEFAULT;
	}

	/**
	 * A null or empty typeString keeps DEFAULT; a non-empty string that is not an exact type name
	 * sets type to null.
	 */
	public Label(int id, String name, String description, String typeString, int userId) {
		this(id, name, description, userId);
		if (StringUtils.isNotEmpty(typeString)) {
			this.type = labelType.getLabelType(typeString);
		}
	}

	/**
	 * Creates a throwaway Label only to supply the enclosing instance the inner LabelMedia
	 * requires.
	 */
	public static LabelMedia constructLabelMedia(String collectionId, String recordId, String mediaId) {
		Label label = new Label();
		return label.new LabelMedia(collectionId, recordId, mediaId);
	}
	
	/**
	 * Replaces the user's whole permission set rather than merging bits.
	 */
	public void addUser(String userId, BitSet userPermission) {
		if (this.sharedUsers == null) {
			sharedUsers = new HashMap<String, BitSet>();
		}
		sharedUsers.put(userId, userPermission);
	}

	// Index below 1 removes the user; above 3 makes the user the owner.
	public void addUser(String userId, int userPermissionIndex) {
		// Example: addUser("42", 2) stores a BitSet holding only bit 2, so checkPermission(42,
		// EDIT) is true and checkPermission(42, VIEW) false; index 3 sets bit 3, which neither
		// PERMISSION reads.
		if (userPermissionIndex < 1) {
			removeUser(userId);
		} else if (userPermissionIndex > 3) {
			removeUser(userId);
			// The entry is removed before parsing, so a non-numeric id throws
			// NumberFormatException after the removal has taken place.
			this.userId = Integer.parseInt(userId);
		} else {
			BitSet userPermission = new BitSet();
			userPermission.set(userPermissionIndex);
			this.addUser(userId, userPermission);
		}
	}

	public void removeUser(String userId) {
		if(this.sharedUsers != null) {
			this.sharedUsers.remove(userId);
		}
	}
	
	/**
	 * Sets or clears a bit in the user's existing set, keeping the other bits, and creates the
	 * user's entry if it is absent.
	 */
	public void enablePermission(String userId, short permissionType, boolean enable){
		if(this.sharedUsers == null){
			this.sharedUsers = new HashMap<String, BitSet>();
		}

		BitSet labelPermission = this.sharedUsers.get(userId);

		if(labelPermission == null){
			labelPermission = new BitSet();
			this.sharedUsers.put(userId, labelPermission);
		}

		// A negative permissionType makes BitSet.set throw IndexOutOfBoundsException.
		labelPermission.set(permissionType, enable);
	}

	public void addMediaId(String collectionId, String recordId, String mediaId) {
		if(medias == null) {
			this.medias = new ArrayList<LabelMedia>();
		}
		LabelMedia id = new LabelMedia(collectionId, recordId, mediaId);
		// contains uses LabelMedia.equals, so adding the same three ids again is ignored.
		if (!this.medias.contains(id)) 
			this.medias.add(id);
	}
	
	/**
	 * The owner passes for any access type; otherwise the result is the bit at
	 * accessType.getIndex() in that user's BitSet, or false when the user has no entry.
	 */
	public boolean checkPermission(int userId, PERMISSION accessType){
		boolean hasPermission = false;

		if(this.userId == userId)
			return true;

		if(this.getSharedUsers() != null){
			Set<String> sharedUserIds = this.getSharedUsers().keySet();

			for(String eachSharedUser : sharedUserIds){
				if(eachSharedUser.equals(String.valueOf(userId)))
					hasPermission = this.getSharedUsers().get(eachSharedUser).get(accessType.getIndex());
			}
		}

		return hasPermission;
	}
	
	public static boolean isValidPermissionIndex(int accessIndex){
		if(accessIndex == PERMISSION.VIEW.getIndex() || accessIndex == PERMISSION.EDIT.getIndex())
			return true;
		return false;
	}
	
	/**
	 * A key's presence is enough even when its BitSet has no bits set, which is where this differs
	 * from checkPermission.
	 */
	public boolean hasAccess(int userId) {
		if(this.getUserId() != userId && (this.sharedUsers == null || !this.sharedUsers.containsKey(String.valueOf(userId))))
			return false;
		return true;
	}

	public void removeMediaId(String mediaId) {
		if (this.medias != null) {
			// Removes every entry with this media id regardless of its collection and record id.
			this.medias.removeIf(media -> StringUtils.equals(mediaId, media.getMediaId()));
		}
		
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public List<LabelMedia> getMedias() {
		return medias;
	}

	public void setMedias(List<LabelMedia> medias) {
		this.medias = medias;
	}
	
	/**
	 * Appends without a duplicate check, unlike addMediaId.
	 */
	public void addMediaIds(String inscribeMediaId) {
		if (mediaIds == null) {
			mediaIds = new ArrayList<String>();
		}
		mediaIds.add(inscribeMediaId);
	}

	public List<String> getMediaIds() {
		return this.mediaIds;
	}

	public Map<String, BitSet> getSharedUsers() {
		return sharedUsers;
	}

	public void setSharedUsers(Map<String, BitSet> sharedUsers) {
		this.sharedUsers = sharedUsers;
	}

	public labelType getType() {
		return type;
	}

	public void setType(labelType type) {
		this.type = type;
	}
	
	public boolean isOwner() {
		return isOwner;
	}

	/**
	 * Only ever sets the flag to true; a call with another user id leaves an earlier true in
	 * place.
	 */
	public void setIsOwner(int userId) {
		if(this.userId == userId)
			this.isOwner = true;
	}
	
	public boolean isCanEdit() {
		return canEdit;
	}

	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}
}
