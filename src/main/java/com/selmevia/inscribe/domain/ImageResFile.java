/*
 * Describes one resolution file of an image as a serializable, JAXB-mapped bean: file name,
 * resolution size, format, pixel width and height, an Sps URL and a media type. Format, media type
 * and resolution size are the same three values Collection.getSps takes to find an Sps. The
 * constructors differ only in how many fields they fill; omitted fields keep Java defaults, so
 * spsUrl stays null and mediaType stays 0 unless the seven-argument constructor or a setter
 * supplies them.
 */
package com.selmevia.inscribe.domain;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="imageResFile")
public class ImageResFile implements Serializable {

	private int resolutionSize;
	private String format;
	private int width;
	private int height;
	private String resFileName;
	private String spsUrl;
	private int mediaType;
	
	/**
	 * JAXB needs this no-argument constructor; every int field starts at 0 and every string at
	 * null.
	 */
	public ImageResFile() {}
	
	public ImageResFile(String resFileName, int resolutionSize, String format, int width, int height) {
		// Delegates with a null Sps URL; mediaType stays 0.
		this(resFileName, resolutionSize, format, width, height, null);
	}
	
	public ImageResFile(String resFileName, int resolutionSize, String format, int width, int height, String spsUrl) {
		this.resFileName = resFileName;
		this.resolutionSize = resolutionSize;
		this.format = format;
		this.width = width;
		this.height = height;	
		this.spsUrl = spsUrl;	
	}
	
	public ImageResFile(String resFileName, int resolutionSize, String format, int width, int height, String spsUrl, int mediaType) {
		this.resFileName = resFileName;
		this.resolutionSize = resolutionSize;
		this.format = format;
		this.width = width;
		this.height = height;	
		this.spsUrl = spsUrl;
		this.mediaType = mediaType;
	}
	
	public int getResolutionSize() {
		return resolutionSize;
	}

	public void setResolutionSize(int resolutionSize) {
		this.resolutionSize = resolutionSize;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getSpsUrl() {
		return spsUrl;
	}

	public void setSpsUrl(String spsUrl) {
		this.spsUrl = spsUrl;
	}
	
	public String getResFileName() {
		return resFileName;
	}

	public void setResFileName(String resFileName) {
		this.resFileName = resFileName;
	}
	
	public int getMediaType() {
		return mediaType;
	}

	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}
}
