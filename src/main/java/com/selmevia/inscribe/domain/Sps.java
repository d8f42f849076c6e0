/*
 * Holds one sps record, marshalled by JAXB as root element sps: resolution size, media type,
 * format, URL, number and collection id. getSpsKey and the static constructSpsKey join format,
 * media type and resolution size the same way, so a key built from loose values matches the key of
 * an instance with those values.
 */
package com.selmevia.inscribe.domain;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "sps")
public class Sps implements Serializable {

	private static final long serialVersionUID = 5366903816438804798L;
	private int resolutionSize;
	private int mediaType;
	private String format;
	private String url;
	private int spsNum;
	private int collectionId;

	public Sps() {
	}

	public void setResolutionSize(int resolutionSize) {
		this.resolutionSize = resolutionSize;
	}

	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Sets every field but collectionId, which stays 0 until setCollectionId is called.
	 */
	public Sps(int resSize, int mediaType, String format, String url, int spsNum) {
		this.resolutionSize = resSize;
		this.mediaType = mediaType;
		this.format = format;
		this.url = url;
		this.spsNum = spsNum;
	}

	public int getMediaType() {
		return mediaType;
	}

	public int getResolutionSize() {
		return resolutionSize;
	}

	public String getFormat() {
		return format;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Hyphen-joined, e.g. format png, media type 1, size 200 gives png-1-200; a null format
	 * appears as the text null.
	 */
	public String getSpsKey() {
		return getFormat() + "-" + getMediaType() + "-" + getResolutionSize();
	}

	public static String constructSpsKey(String format, int mediaType,
			int resSize) {
		return format + "-" + mediaType + "-" + resSize;
	}

	public int getSpsNum() {
		return spsNum;
	}

	public void setSpsNum(int spsNum) {
		this.spsNum = spsNum;
	}

	public int getCollectionId() {
		return collectionId;
	}

	public void setCollectionId(int collectionId) {
		this.collectionId = collectionId;
	}

}
