/*
 * Carries a publish request: a user, a collection, one or more entity ids, a status and an action.
 * Each enum renders as a one-letter code through toString. The single-id constructors wrap the id
 * in a new list, while the list constructor keeps the caller's list.
 */
package com.selmevia.inscribe.domain;

import java.util.ArrayList;
import java.util.List;

public class PublishEntity {

    /**
     * getStatus returns these letters, not the enum names; PROCESSED here and PURGE in actionType
     * both print as "P".
     */
    public enum statusType {
    	ACTIVE, // A
    	PROCESSED, // P
		FAILED; // F
		
		public String toString() {
			switch (this) {
				case ACTIVE: return "A";
				case PROCESSED: return "P";
				case FAILED: return "F";
			}
			return null; 
		}
    }

    public enum actionType {
		UPDATE, // U - DEFAULT
    	DELETE, // D
    	BATCH_UPDATE, // B
    	PURGE; // P

		public String toString() {
			switch (this) {
				case UPDATE: return "U";
				case DELETE: return "D";
				case BATCH_UPDATE: return "B";
				case PURGE: return "P";
			}
			return null; 
		}
    }

    private Collection collection;
    private List<String> ids;
    private long userId;
    private statusType status;
    /**
     * Only the first constructor relies on this default; the others take the action as an
     * argument.
     */
    private actionType action = actionType.UPDATE;
    

    public PublishEntity(long userId, Collection collection, String entityId, statusType status) {
        this.userId = userId;
        this.collection = collection;
        ids = new ArrayList<String>();
        this.status = status;
        ids.add(entityId);
    }

    public PublishEntity(long userId, Collection collection, String entityId, statusType status, actionType action) {
        this.userId = userId;
        this.collection = collection;
        ids = new ArrayList<String>();
        this.status = status;
        this.action = action;
        ids.add(entityId);
    }

    /**
     * Keeps the given list reference, so later changes to that list show up in getIds.
     */
    public PublishEntity(long userId, Collection collection, List<String> entityIds, statusType status, actionType action) {
        this.userId = userId;
        this.collection = collection;
        this.ids = entityIds;
        this.status = status;
        this.action = action;
    }

    public Collection getCollection() {
        return collection;
    }

    public List<String> getIds() {
        return ids;
    }

    public long getUserId() {
        return userId;
    }

    /**
     * Returns the one-letter code, for example "A" for ACTIVE.
     */
    public String getStatus() {
        return status.toString();
    }

    public void setStatus(statusType status) {
        this.status = status;
    }

    public actionType getAction() {
        return action;
    }

    public void setAction(actionType action) {
        this.action = action;
    }
}
