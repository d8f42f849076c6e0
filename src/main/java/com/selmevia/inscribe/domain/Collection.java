/*
 * Holds one collection's configuration as a serializable, JAXB-mapped bean: its id, validated
 * name, display and template settings, field lists, and a map of Sps entries looked up by format,
 * media type and resolution size. Sps entries go in through addSps or setSpsMap and come out
 * through getSps, getSpsUrl and the by-key lookups, each of which returns null while the map has
 * never been created. The repository path is derived on demand from the base path and the id's
 * string form, so id must be set before getRepositoryPath, isDefault or toString is used. copyTo
 * moves the editable settings onto another instance while leaving that instance's id, Sps map and
 * base path in place.
 */
package com.selmevia.inscribe.domain;

import com.selmevia.inscribe.domain.jaxb.SpsMapAdapter;
import com.selmevia.insight.core.domain.MediaCollection;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.Pattern;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.NotEmpty;

/**
 * Marshals as a root element named collection; JAXB creates instances through the public
 * no-argument constructor and fills them through the public getter and setter pairs.
 */
@XmlRootElement(name="collection")
public class Collection implements Serializable {

	/**
	 * Null after the no-argument constructor until setId is called; getCollectionIdString,
	 * getRepositoryPath, isDefault and toString all dereference it.
	 */
	private LunaCollectionId id; 
	
	/**
	 * These constraints apply only when a Bean Validation run is made on the object; the pattern
	 * demands a non-digit first character, so "Maps 1900" passes and "1900 Maps" fails.
	 */
	@Length(min = 1, max = 255, message = "Collection name must be between 1 and 255 characters long.")
	@Pattern(regexp = "^\\D(.)*", message = "Collecton name must not begin with a number.")
	private String collectionName;
	
	// Keyed by Sps.constructSpsKey(format, mediaType, resolutionSize)
	private Map<String, Sps> spsMap;

	// Base directory; the collection's repository path is this plus the collection id string.
	private String repositoryBasePath = "";
	
	/**
	 * isDefault compares the id's unique collection id against this value.
	 */
	public static final int DEFAULT_COLLECTION_ID = 0;
	public static final String DEFAULT_LUNA_COLLECTION_ID = "DEFAULT~0~0";
	/**
	 * Built once from DEFAULT_LUNA_COLLECTION_ID when the class loads and shared by every caller
	 * as the same instance.
	 */
	public static final LunaCollectionId DEFAULT_LCID = new LunaCollectionId(DEFAULT_LUNA_COLLECTION_ID);
	/**
	 * These display strings start as empty strings, so their getters return "" rather than null
	 * until a setter stores something else.
	 */
	private String shortDescription = "";
	private String collectionType = "";
	private String headerGraphicUrl = "";
	private String theme = "";
	private String canonicalServerAddress = "";
	
	/**
	 * Starts empty, so a freshly built collection fails this check until a template name is set.
	 */
	@NotEmpty (message = "You must select a template.")
	private String templateName = "";

	/**
	 * Both lists start empty and are handed out and replaced by reference through their getter and
	 * setter, so a caller's edits to the returned list change this collection.
	 */
	private List<String> thumbFields = new ArrayList<String>();
	private List<String> sortFields = new ArrayList<String>();
	/**
	 * Starts as an empty map rather than null; like the lists it is exposed and replaced by
	 * reference.
	 */
	private HashMap<String, ArrayList<String>> oaiFieldMap = new HashMap<String, ArrayList<String>>();

	/**
	 * Unlike the other strings it has no initializer, so it is null until set.
	 */
	private String buyButtonBaseUrl; 
	private Map<String, String> buyButtonParamMap = new HashMap<String, String>();

	// ----------------------------------------------------------------------
	//  Configuration fields for the standard templates
	// ----------------------------------------------------------------------
	
	private Boolean isUserDefinedFieldsDisplayed = Boolean.FALSE;
	/**
	 * Each flag is a boxed Boolean starting at FALSE; a setter can store null, and a caller that
	 * unboxes the getter's result would then get a NullPointerException.
	 */
	private Boolean isUserDefinedFieldsSearchable = Boolean.FALSE;

	private Boolean isExifDisplayed = Boolean.FALSE;
	private Boolean isExifSearchable = Boolean.FALSE;
	private Boolean isIptcDisplayed = Boolean.FALSE;
	private Boolean isIptcSearchable = Boolean.FALSE;

	private Boolean isXmpDisplayed = Boolean.FALSE;
	private Boolean isXmpSearchable = Boolean.FALSE;
	
	/**
	 * The summary and who/what/when/where lists start empty and are copied by reference in copyTo.
	 */
	private List<String> summaryFields = new ArrayList<String>();
	private List<String> whatFields = new ArrayList<String>();
	private List<String> whenFields = new ArrayList<String>();
	private List<String> whereFields = new ArrayList<String>();
	private List<String> whoFields = new ArrayList<String>();
	
	private String titleField = "";
	
	/**
	 * Leaves id and spsMap null and repositoryBasePath at its empty-string initializer; JAXB needs
	 * this constructor to create instances when unmarshalling.
	 */
	public Collection() {}
	
	/**
	 * A null or empty base path is stored as null rather than "", which makes getRepositoryPath
	 * return null instead of a path that starts at the separator.
	 */
	public Collection (LunaCollectionId lunaCollectionId, String collName, String repositoryBasePath) {
		this.id = lunaCollectionId;
		this.collectionName =  collName;
		
		if (repositoryBasePath == null || repositoryBasePath.length() == 0) {
			this.repositoryBasePath = null;
		} else {
			this.repositoryBasePath = repositoryBasePath;
		}		
	}
	
	/**
	 * Builds the id from institution id, collection id and unique id in that order, which differs
	 * from the order of this constructor's own first two parameters.
	 */
	public Collection (String collId, String instId, int uniqueCollectionId, String vcId, String collName, String repositoryBasePath) {
		this.id = new LunaCollectionId(instId, collId, uniqueCollectionId);
		this.collectionName =  collName;
		
		if (repositoryBasePath == null || repositoryBasePath.length() == 0) {
			this.repositoryBasePath = null;
		} else {
			this.repositoryBasePath = repositoryBasePath;
		}		
	}
	
	/**
	 * Copies only the id parts and the name; repositoryBasePath keeps its "" initializer, so
	 * getRepositoryPath then returns File.separator followed by the id string.
	 */
	public Collection(MediaCollection lunaCollection) {
		this.id = new LunaCollectionId(lunaCollection.getInstitutionId(), lunaCollection.getCollectionId(),
				lunaCollection.getUniqueCollectionId());
		this.collectionName = lunaCollection.getCollectionName();
	}

	/**
	 * Marshalled under the element name lunaCollectionId rather than the property name id.
	 */
	@XmlElement(name="lunaCollectionId")
	public LunaCollectionId getId() {
		return id;
	}


	public void setId(LunaCollectionId id) {
		this.id = id;
	}

	public String getCollectionName() {
		return collectionName;
	}

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}

	/**
	 * The Sps map is converted by SpsMapAdapter whenever JAXB marshals or unmarshals this
	 * property.
	 */
	@XmlJavaTypeAdapter(SpsMapAdapter.class) 
	public Map<String, Sps> getSpsMap() {
		return spsMap;
	}

	public void setSpsMap(Map<String, Sps> spsMap) {
		this.spsMap = spsMap;
	}

	/**
	 * Creates the map on first use; an Sps whose format, media type and resolution size produce a
	 * key already present replaces the entry stored under it.
	 */
	public void addSps(Sps sps) {
		if (this.spsMap == null) {
			spsMap = new HashMap<String, Sps>();
		}
		spsMap.put(Sps.constructSpsKey(sps.getFormat(), sps.getMediaType(), sps.getResolutionSize()), sps);
	}
	
	/**
	 * Builds the key with the same Sps.constructSpsKey call that addSps uses, so lookup finds only
	 * entries added with equal format, media type and size.
	 */
	public Sps getSps(String format, int mediaType, int resSize) {
		if (this.spsMap == null) {
			return null;
		}
		return spsMap.get(Sps.constructSpsKey(format, mediaType, resSize));
	}

	/**
	 * Returns null both when no such Sps exists and when it exists with a null URL; the result
	 * does not distinguish the two.
	 */
	public String getSpsUrl(String format, int mediaType, int resSize) {
		if (spsMap != null) {
			Sps sps = this.getSps(format, mediaType, resSize);
			if (sps != null) {
				return sps.getUrl();
			}
		}
		return null;
	}

	/**
	 * Takes a key already built by Sps.constructSpsKey; a null key short-circuits to null instead
	 * of reaching Map.get.
	 */
	public String getSpsUrlByKey(String spsKey) {
		if (spsMap != null && spsKey != null) {
			Sps sps = spsMap.get(spsKey);
			if (sps != null) {
				return sps.getUrl();
			}
		}

		return null;
	}
	
	/**
	 * Same lookup as getSpsUrlByKey but returns the Sps itself, with null for a null key, a
	 * missing map or a missing entry.
	 */
	public Sps getSpsByKey(String spsKey) {
		if (spsMap != null && spsKey != null) {
			Sps sps = spsMap.get(spsKey);
			if (sps != null) {
				return sps;
			}
		}
		
		return null;
	}
	
	/**
	 * Delegates to the id's toString, so it throws NullPointerException while id is null.
	 */
	public String getCollectionIdString(){
		return id.toString();
	}


	public String getRepositoryBasePath() {
		return repositoryBasePath;
	}

	/**
	 * Unlike the constructors, stores an empty string as given, so getRepositoryPath then yields a
	 * path beginning with the separator.
	 */
	public void setRepositoryBasePath(String repositoryBasePath) {
		this.repositoryBasePath = repositoryBasePath;
	}

	/**
	 * Joins with the platform separator: base path /data/repo and an id string abc give
	 * /data/repo/abc on Unix-like systems; a null base path gives null.
	 */
	public String getRepositoryPath() {
		if (repositoryBasePath != null) {
			return repositoryBasePath + File.separator + getCollectionIdString();
		}
		else {
			return null;
		}
	}
	
	/**
	 * True when the unique collection id is DEFAULT_COLLECTION_ID. Requires id to be non-null.
	 */
	public boolean isDefault() {
		if (id.getUniqueCollectionId() == DEFAULT_COLLECTION_ID) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * @return the shortDescription
	 */
	public String getShortDescription() {
		return shortDescription;
	}

	/**
	 * @param shortDescription the shortDescription to set
	 */
	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	/**
	 * @return the collectionType
	 */
	public String getCollectionType() {
		return collectionType;
	}

	/**
	 * @param collectionType the collectionType to set
	 */
	public void setCollectionType(String collectionType) {
		this.collectionType = collectionType;
	}

	/**
	 * @return the headerGraphicUrl
	 */
	public String getHeaderGraphicUrl() {
		return headerGraphicUrl;
	}

	/**
	 * @param headerGraphicUrl the headerGraphicUrl to set
	 */
	public void setHeaderGraphicUrl(String headerGraphicUrl) {
		this.headerGraphicUrl = headerGraphicUrl;
	}

	/**
	 * @return the theme
	 */
	public String getTheme() {
		return theme;
	}

	/**
	 * @param theme the theme to set
	 */
	public void setTheme(String theme) {
		this.theme = theme;
	}

	/**
	 * @return the canonicalServerAddress
	 */
	public String getCanonicalServerAddress() {
		return canonicalServerAddress;
	}

	/**
	 * @param canonicalServerAddress the canonicalServerAddress to set
	 */
	public void setCanonicalServerAddress(String canonicalServerAddress) {
		this.canonicalServerAddress = canonicalServerAddress;
	}

	/**
	 * @return the thumbFields
	 */
	public List<String> getThumbFields() {
		return thumbFields;
	}

	/**
	 * @param thumbFields the thumbFields to set
	 */
	public void setThumbFields(List<String> thumbFields) {
		this.thumbFields = thumbFields;
	}

	/**
	 * @return the sortFields
	 */
	public List<String> getSortFields() {
		return sortFields;
	}

	/**
	 * @param sortFields the sortFields to set
	 */
	public void setSortFields(List<String> sortFields) {
		this.sortFields = sortFields;
	}

	/**
	 * Returns the live map, so changes made through it alter this collection and any collection it
	 * was copied to.
	 */
	public HashMap<String, ArrayList<String>> getOaiFieldMap() {
		return oaiFieldMap;
	}

	/**
	 * @param oaiFieldMap the oaiFieldMap to set
	 */
	public void setOaiFieldMap(HashMap<String, ArrayList<String>> oaiFieldMap) {
		this.oaiFieldMap = oaiFieldMap;
	}

	/**
	 * @return the buyButtonBaseUrl
	 */
	public String getBuyButtonBaseUrl() {
		return buyButtonBaseUrl;
	}

	/**
	 * @param buyButtonBaseUrl the buyButtonBaseUrl to set
	 */
	public void setBuyButtonBaseUrl(String buyButtonBaseUrl) {
		this.buyButtonBaseUrl = buyButtonBaseUrl;
	}

	/**
	 * @return the buyButtonParamMap
	 */
	public Map<String, String> getBuyButtonParamMap() {
		return buyButtonParamMap;
	}

	/**
	 * @param buyButtonParamMap the buyButtonParamMap to set
	 */
	public void setBuyButtonParamMap(Map<String, String> buyButtonParamMap) {
		this.buyButtonParamMap = buyButtonParamMap;
	}

	/**
	 * @return the isUserDefinedFieldsDisplayed
	 */
	public Boolean getIsUserDefinedFieldsDisplayed() {
		return isUserDefinedFieldsDisplayed;
	}

	/**
	 * @param isUserDefinedFieldsDisplayed the isUserDefinedFieldsDisplayed to set
	 */
	public void setIsUserDefinedFieldsDisplayed(
			Boolean isUserDefinedFieldsDisplayed) {
		this.isUserDefinedFieldsDisplayed = isUserDefinedFieldsDisplayed;
	}

	/**
	 * @return the isUserDefinedFieldsSearchable
	 */
	public Boolean getIsUserDefinedFieldsSearchable() {
		return isUserDefinedFieldsSearchable;
	}

	/**
	 * @param isUserDefinedFieldsSearchable the isUserDefinedFieldsSearchable to set
	 */
	public void setIsUserDefinedFieldsSearchable(
			Boolean isUserDefinedFieldsSearchable) {
		this.isUserDefinedFieldsSearchable = isUserDefinedFieldsSearchable;
	}

	/**
	 * @return the isExifDisplayed
	 */
	public Boolean getIsExifDisplayed() {
		return isExifDisplayed;
	}

	/**
	 * @param isExifDisplayed the isExifDisplayed to set
	 */
	public void setIsExifDisplayed(Boolean isExifDisplayed) {
		this.isExifDisplayed = isExifDisplayed;
	}

	/**
	 * @return the isExifSearchable
	 */
	public Boolean getIsExifSearchable() {
		return isExifSearchable;
	}

	/**
	 * @param isExifSearchable the isExifSearchable to set
	 */
	public void setIsExifSearchable(Boolean isExifSearchable) {
		this.isExifSearchable = isExifSearchable;
	}

	/**
	 * @return the isIptcDisplayed
	 */
	public Boolean getIsIptcDisplayed() {
		return isIptcDisplayed;
	}

	/**
	 * @param isIptcDisplayed the isIptcDisplayed to set
	 */
	public void setIsIptcDisplayed(Boolean isIptcDisplayed) {
		this.isIptcDisplayed = isIptcDisplayed;
	}

	/**
	 * @return the isIptcSearchable
	 */
	public Boolean getIsIptcSearchable() {
		return isIptcSearchable;
	}

	/**
	 * @param isIptcSearchable the isIptcSearchable to set
	 */
	public void setIsIptcSearchable(Boolean isIptcSearchable) {
		this.isIptcSearchable = isIptcSearchable;
	}

	/**
	 * @return the isXmpDisplayed
	 */
	public Boolean getIsXmpDisplayed() {
		return isXmpDisplayed;
	}

	/**
	 * @param isXmpDisplayed the isXmpDisplayed to set
	 */
	public void setIsXmpDisplayed(Boolean isXmpDisplayed) {
		this.isXmpDisplayed = isXmpDisplayed;
	}

	/**
	 * @return the isXmpSearchable
	 */
	public Boolean getIsXmpSearchable() {
		return isXmpSearchable;
	}

	/**
	 * @param isXmpSearchable the isXmpSearchable to set
	 */
	public void setIsXmpSearchable(Boolean isXmpSearchable) {
		this.isXmpSearchable = isXmpSearchable;
	}

	/**
	 * @return the summaryFields
	 */
	public List<String> getSummaryFields() {
		return summaryFields;
	}

	/**
	 * @param summaryFields the summaryFields to set
	 */
	public void setSummaryFields(List<String> summaryFields) {
		this.summaryFields = summaryFields;
	}

	public String getTitleField() {
		return titleField;
	}

	/**
	 * @param titleField the titleField to set
	 */
	public void setTitleField(String titleField) {
		this.titleField = titleField;
	}

	/**
	 * @return the whatFields
	 */
	public List<String> getWhatFields() {
		return whatFields;
	}

	/**
	 * @param whatFields the whatFields to set
	 */
	public void setWhatFields(List<String> whatFields) {
		this.whatFields = whatFields;
	}

	/**
	 * @return the whenFields
	 */
	public List<String> getWhenFields() {
		return whenFields;
	}

	/**
	 * @param whenFields the whenFields to set
	 */
	public void setWhenFields(List<String> whenFields) {
		this.whenFields = whenFields;
	}

	/**
	 * @return the whereFields
	 */
	public List<String> getWhereFields() {
		return whereFields;
	}

	/**
	 * @param whereFields the whereFields to set
	 */
	public void setWhereFields(List<String> whereFields) {
		this.whereFields = whereFields;
	}

	/**
	 * @return the whoFields
	 */
	public List<String> getWhoFields() {
		return whoFields;
	}

	/**
	 * @param whoFields the whoFields to set
	 */
	public void setWhoFields(List<String> whoFields) {
		this.whoFields = whoFields;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	/**
	 * Copies name, template, display strings, buy-button settings, every field list and all eight
	 * display/search flags onto c; c keeps its own id, Sps map and repository base path. The lists
	 * and maps are assigned by reference, so afterwards both collections share them and an edit
	 * through one shows in the other.
	 */
	public void copyTo(Collection c) {
		c.setBuyButtonParamMap(this.getBuyButtonParamMap());
		c.setOaiFieldMap(this.getOaiFieldMap());
		c.setTemplateName(this.getTemplateName());
		c.setBuyButtonBaseUrl(this.getBuyButtonBaseUrl());
		c.setCanonicalServerAddress(this.getCanonicalServerAddress());
		c.setCollectionName(this.getCollectionName());
		c.setCollectionType(this.getCollectionType());
		c.setHeaderGraphicUrl(this.getHeaderGraphicUrl());
		c.setShortDescription(this.getShortDescription());
		c.setSortFields(this.getSortFields());
		c.setSummaryFields(this.getSummaryFields());
		c.setTheme(this.getTheme());
		c.setThumbFields(this.getThumbFields());
		c.setTitleField(this.getTitleField());
		c.setWhatFields(this.getWhatFields());
		c.setWhenFields(this.getWhenFields());
		c.setWhereFields(this.getWhereFields());
		c.setWhoFields(this.getWhoFields());
		c.setIsExifDisplayed(this.getIsExifDisplayed());
		c.setIsExifSearchable(this.getIsExifSearchable());
		c.setIsIptcDisplayed(this.getIsIptcDisplayed());
		c.setIsIptcSearchable(this.getIsIptcSearchable());
		c.setIsUserDefinedFieldsDisplayed(this.getIsUserDefinedFieldsDisplayed());
		c.setIsUserDefinedFieldsSearchable(this.getIsUserDefinedFieldsSearchable());
		c.setIsXmpDisplayed(this.getIsXmpDisplayed());
		c.setIsXmpSearchable(this.getIsXmpSearchable());

	}
	
	@Override
	public String toString() {
		// Appends the name straight after the closing bracket with no separator, e.g.
		// Collection[abc]Maps, and throws NullPointerException while id is null.
		return "Collection[" + getId().toString() + "]" + getCollectionName();
	}
}
