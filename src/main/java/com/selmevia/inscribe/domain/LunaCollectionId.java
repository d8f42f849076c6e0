/*
 * Identifies a collection by an institution id, a collection id and a numeric unique id. The
 * string constructor parses these from a "~"-separated triplet and toString writes them back in
 * that form. isValid requires both text parts and a non-negative number. isValidCollection also
 * requires the number to be non-zero, so a two-part string, which parses with number 0, is valid
 * but not a valid collection.
 */
package com.selmevia.inscribe.domain;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

@XmlRootElement(name = "lunaCollectionId")
public class LunaCollectionId implements Serializable {
	private String institutionId;
	private String collectionId;
	/**
	 * The default of -1 fails isValid, so an object built by the no-arg constructor or from an
	 * empty string stays invalid until this is set.
	 */
	private int uniqueCollectionId = -1;
	
	private static final String TRIPLET_SEPARATOR = "~";
	
	public LunaCollectionId() {
	}
	
	/**
	 * Splits on the first two "~": "inst~coll~7" gives inst, coll and 7, while "inst~coll" gives
	 * unique id 0. A string with no "~" makes the first substring call throw. A non-numeric third
	 * part, including one that holds a further "~", makes parseInt throw NumberFormatException.
	 */
	public LunaCollectionId(String collectionIdString) {
		if (StringUtils.isNotEmpty(collectionIdString)) {
			String parts[] = new String[3];
			int firstSeparatorIndex = collectionIdString.indexOf(TRIPLET_SEPARATOR);
			int secondSeparatorIndex = collectionIdString.indexOf(TRIPLET_SEPARATOR, firstSeparatorIndex + 1);
			parts[0] = collectionIdString.substring(0, firstSeparatorIndex);
			parts[1] = secondSeparatorIndex > 0 ? collectionIdString.substring(firstSeparatorIndex + 1, secondSeparatorIndex) : collectionIdString.substring(firstSeparatorIndex + 1);
			parts[2] = secondSeparatorIndex > 0 ? collectionIdString.substring(secondSeparatorIndex + 1) : "0";

			this.institutionId = parts[0];
			this.collectionId = parts[1];
			this.uniqueCollectionId = Integer.parseInt(parts[2]);
		}
	}
	
	public LunaCollectionId(String instId, String collId, int uniqueCollId) {
		this.institutionId = instId;
		this.collectionId = collId;
		this.uniqueCollectionId = uniqueCollId;
	}
	
	/**
	 * Each part is URL-encoded as UTF-8, so a "~" inside a part becomes %7E and cannot be read as
	 * a separator. String.valueOf writes null parts as "null". The catch branch joins the raw
	 * values and is reached only if UTF-8 were unsupported.
	 */
	public String toString() {
		String result;
		try  {
			result = URLEncoder.encode(String.valueOf(institutionId), "UTF-8") + TRIPLET_SEPARATOR +
				URLEncoder.encode(String.valueOf(collectionId), "UTF-8") + TRIPLET_SEPARATOR +
				URLEncoder.encode(String.valueOf(uniqueCollectionId), "UTF-8");
			
		} catch (UnsupportedEncodingException uee) {
			result = institutionId + TRIPLET_SEPARATOR +
				collectionId + TRIPLET_SEPARATOR +
				uniqueCollectionId;
		}
		return result;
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

	public void setInstitutionId(String institutionId) {
		this.institutionId = institutionId;
	}

	public void setCollectionId(String collectionId) {
		this.collectionId = collectionId;
	}

	public void setUniqueCollectionId(int uniqueCollectionId) {
		this.uniqueCollectionId = uniqueCollectionId;
	}
	
	public boolean isValid() {
		return !StringUtils.isEmpty(institutionId) && !StringUtils.isEmpty(collectionId) && uniqueCollectionId >= 0;
	}

	public boolean isValidCollection() {
		boolean isValidCollection = false;
		if (isValid()) {
			if (getUniqueCollectionId() != 0) {
				isValidCollection = true;
			}
		}
		return isValidCollection;
	}

	/**
	 * Equal only when all three parts match; an argument of another class returns false.
	 */
	public boolean equals(Object compareTo) {
		LunaCollectionId compareObj;
		
		if (getClass() != compareTo.getClass()) {
			return false;
		}
		
		compareObj = (LunaCollectionId)compareTo;
		if (uniqueCollectionId==compareObj.getUniqueCollectionId() && 
				collectionId.equals(compareObj.getCollectionId()) && 
				institutionId.equals(compareObj.getInstitutionId())) {
			return true;
		} else {
			return false;
		}
	}
	

	/**
	 * Uses only the unique id, which equal objects always share, so it agrees with equals; ids
	 * that differ only in their text parts share a hash.
	 */
	public int hashCode() {
		return uniqueCollectionId;
	}
}
