package com.selmevia.inscribe.domain;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="lps")
public class Lps implements Serializable {
	
	/**
	 * Stays -1 until an id is assigned.
	 */
	private long lpsId = -1;
	private String lpsValue;
	private static final int MAX_LPS_LENGTH = 255;

	public Lps() {}
	
	public Lps(long lpsId, String lpsValue) {
		this.lpsId = lpsId;
		this.lpsValue = lpsValue;
	}
	
	public Lps(String lpsValue) {
		this.lpsValue = lpsValue;
	}
	
	/**
	 * Pass in the target Collection, the intended batchId, and the userId if 
	 * looking for a Personal LPS value.
	 * @param collection
	 * @param userId
	 * @param batchId
	 */
	public Lps(Collection collection, long userId, long batchId) {
		lpsValue = constructLpsValue(collection, userId, batchId);
	}
	
	public long getLpsId() {
		return lpsId;
	}

	public void setLpsId(long lpsId) {
		this.lpsId = lpsId;
	}

	public String getLpsValue() {
		return lpsValue;
	}
	
	public void setLpsValue(String lpsValue) {
		this.lpsValue = lpsValue;
	}
	
	public void setLpsValue(Collection collection, long userId, long batchId) {
		lpsValue = constructLpsValue(collection, userId, batchId);
	}

	/**
	 * Pass in the target Collection, the intended batchId, and the userId if 
	 * looking for a Personal LPS value.
	 * @param collection
	 * @param userId
	 * @param batchId
	 */
	public String constructLpsValue(Collection collection, long userId, long batchId) {
		String lpsValue = "" + batchId;
		String triplet = collection.getCollectionIdString();
		
		// Only the default collection gets the user id part. Elsewhere, or with a userId of 0 or
		// below, the suffix is just the batch id.
		if (collection.isDefault() && userId > 0) {
			lpsValue = userId + "/" + batchId;
		}
		
		// Built as <collection id>/[<userId>/]<batchId>; the collection id is
		// truncated so the whole value fits in MAX_LPS_LENGTH characters.
		
		int idLength = lpsValue.length();

		// Example: batchId 42 gives a 2-character suffix, so a collection id string longer than
		// 252 characters is cut to 252, and the result is 252 + 1 + 2 = 255 characters.
		if (triplet.length() > (Lps.MAX_LPS_LENGTH - (idLength + 1) )) {
			String collPrefix = triplet.substring(0, (Lps.MAX_LPS_LENGTH - (idLength + 1) ));
			lpsValue = collPrefix + '/' + lpsValue;
		}
		else {
			lpsValue = triplet + '/' + lpsValue;
		}
		
		return lpsValue;
	}
}
