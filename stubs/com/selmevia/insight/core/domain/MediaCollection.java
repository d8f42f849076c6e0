package com.selmevia.insight.core.domain;

/**
 * Stand-in for outside code that no registry serves: a collection as another system hands it
 * over. Only the members that Collection(MediaCollection) calls, and a constructor to make one.
 */
public class MediaCollection {

	private final String institutionId;
	private final String collectionId;
	private final int uniqueCollectionId;
	private final String collectionName;

	public MediaCollection(String institutionId, String collectionId, int uniqueCollectionId, String collectionName) {
		this.institutionId = institutionId;
		this.collectionId = collectionId;
		this.uniqueCollectionId = uniqueCollectionId;
		this.collectionName = collectionName;
	}

	public String getInstitutionId() {
		return institutionId;
	}

	public String getCollectionId() {
		return collectionId;
	}

	public int getUniqueCollectionId() {
		return uniqueCollectionId;
	}

	public String getCollectionName() {
		return collectionName;
	}
}
