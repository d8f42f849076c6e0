/*
 * Holds one media item's ids, file name, descriptive text and metadata, plus two sources for its
 * display URLs. One source is an explicit url list indexed by resolution size; the other is the
 * ImageResFile entries built by addImageResolution. getUrlBySize prefers the url list and
 * otherwise composes a URL from the image files, the Lps value and the file name; the getUrlSizeN
 * methods, getLargestUrlAvailable and toJSONObject all go through it. Both lists are created
 * lazily on first add, so their getters can return null. JAXB annotations on the getters shape the
 * XML form, and toJSONObject gives a JSON form.
 */
package com.selmevia.inscribe.domain;

import com.talrabex.insight.server.ImageFile;
import com.selmevia.inscribe.domain.jaxb.StringMapAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

/*
 Media object
 Represents individual media element.
 */
@XmlRootElement(name = "media")
public class Media implements Serializable {

    protected long mediaId;
    private long batchId;
    private Lps lps;
    private int collectionId;
    private String fileName;
    private int type;
    private List<ImageResFile> imageFiles;
    private List<String> urls;
    private short status = 0;
    private String title;
    private String description;
    private String copyright;
    private Map<String, String> metadataList;

    public Media(long mediaId, int type, Lps lps, String fileName) {
        this.mediaId = mediaId;
        this.type = type;
        this.lps = lps;
        this.fileName = fileName;
    }

    public Media(int collectionId, long mediaId, int type, Lps lps, String fileName) {
        this(mediaId, type, lps, fileName);
        this.collectionId = collectionId;
    }

    public Media() {
    }

    /**
     * Creates the list on the first call. Entries stay in insertion order, and getUrlBySize scans
     * them from the end.
     */
    public void addImageResolution(String resFileName, int resolutionSize, String format, int width, int height, String sps) {
        if (imageFiles == null) {
            imageFiles = new ArrayList<ImageResFile>();
        }
        imageFiles.add(new ImageResFile(resFileName, resolutionSize, format, width, height, sps));
    }

    /**
     * Same as the six-argument form with no sps url, so this entry never supplies a URL prefix in
     * getUrlBySize.
     */
    public void addImageResolution(String resFileName, int resolutionSize, String format, int width, int height) {
        addImageResolution(resFileName, resolutionSize, format, width, height, null);
    }

    public long getMediaId() {
        return mediaId;
    }

    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @XmlElement(name = "lps")
    public Lps getLps() {
        return lps;
    }

    public void setLps(Lps lps) {
        this.lps = lps;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String filename) {
        this.fileName = filename;
    }

    public int getCollectionId() {
        return this.collectionId;
    }

    public void setCollectionId(int collectionId) {
        this.collectionId = collectionId;
    }

    @XmlElement(name = "imageResFile")
    public List<ImageResFile> getImageFiles() {
        return this.imageFiles;
    }

    public void setImageFiles(List<ImageResFile> imageFiles) {
        this.imageFiles = imageFiles;
    }

    public long getBatchId() {
        return this.batchId;
    }

    public void setBatchId(long batchId) {
        this.batchId = batchId;
    }

    /**
     * Returns the media url for the desired resolution size. Uses the stored
     * urls when one exists for that size, otherwise builds it from the image
     * resolution files, falling back to the file name.
     *
     * @param size request media resolution size
     *
     * @return media url
     */
    public String getUrlBySize(int size) {
        // The url list is indexed by size: with two stored urls, sizes 0 and 1 come from the list
        // and size 2 falls through to the image files.
        if (this.urls != null && this.urls.size() > size) {
            return this.urls.get(size);
        } else {

            StringBuffer url = null;
            String mediaName = null;

            if (this.imageFiles != null) {
                // Scans from the last entry backwards and stops at the first match that has a
                // non-empty sps url. A match without one still sets mediaName and the scan goes
                // on, so an earlier match can replace that name.
                for (int i = this.imageFiles.size(); i > 0 && url == null; i--) {
                    if (this.imageFiles.get(i - 1).getResolutionSize() == size) {
                        if (this.imageFiles.get(i - 1).getSpsUrl() != null && this.imageFiles.get(i - 1).getSpsUrl().length() > 0) {
                            url = new StringBuffer(this.imageFiles.get(i - 1).getSpsUrl());
                        }
                        mediaName = this.imageFiles.get(i - 1).getResFileName();
                    }
                }
            }

            // no matching resolution file, fall back to the file name
            if (mediaName == null) {
                mediaName = this.fileName;
            }

            // With an sps url the result is sps url, "/", Lps value, "/", name: "base", "L" and
            // "a.jpg" give "base/L/a.jpg". Without one the result is just the name. The Lps must
            // be set whenever a matching entry has an sps url.
            if (url != null) {
                url.append("/");
                url.append(this.lps.getLpsValue());
                url.append("/");
            } else {
                url = new StringBuffer();
            }
            url.append(mediaName);

            if (url != null) {
            	return url.toString();
            }
        }
        return null;
    }

    public String getUrlSize0() {
        return getUrlBySize(0);
    }

    public String getUrlSize1() {
        return getUrlBySize(1);
    }

    public String getUrlSize2() {
        return getUrlBySize(2);
    }

    public String getUrlSize3() {
        return getUrlBySize(3);
    }

    public String getUrlSize4() {
        return getUrlBySize(4);
    }

    /**
     * returns the largest url available
     */
    public String getLargestUrlAvailable() {
        // Tries sizes 4 down to 0 and returns the first non-empty URL; if all are empty it returns
        // whatever size 4 produced. Each check recomputes the URL through getUrlBySize.
        String largest = getUrlSize4();
        if (!StringUtils.isEmpty(getUrlSize4())) {
            largest = getUrlSize4();
        } else if (!StringUtils.isEmpty(getUrlSize3())) {
            largest = getUrlSize3();
        } else if (!StringUtils.isEmpty(getUrlSize2())) {
            largest = getUrlSize2();
        } else if (!StringUtils.isEmpty(getUrlSize1())) {
            largest = getUrlSize1();
        } else if (!StringUtils.isEmpty(getUrlSize0())) {
            largest = getUrlSize0();
        }

        return largest;
    }

    /**
     * Appends at the next index, so the order of calls fixes which size each url serves: the first
     * call becomes size 0.
     */
    public void addMediaUrl(String url) {
        if (this.urls == null) {
            this.urls = new ArrayList<String>();
        }
        this.urls.add(url);
    }

    public short getStatus() {
        return status;
    }

    public void setStatus(short status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    @XmlElement(name = "url")
    public List<String> getUrls() {
        return urls;
    }

    public void setUrls(List<String> urls) {
        this.urls = urls;
    }

    public static boolean isWebUrl(String url) {
        if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")) {
            return true;
        } else {
            return false;
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @XmlJavaTypeAdapter(StringMapAdapter.class)
    public Map<String, String> getMetadataList() {
        return metadataList;
    }

    public void setMetadataList(Map<String, String> metadataList) {
        this.metadataList = metadataList;
    }

    /**
     * Returns the text after the last dot: "scan.v2.tif" gives "tif" and "scan." gives an empty
     * string. A name with no dot, an empty name or a null name gives null.
     */
    @XmlElement(name = "fileExt")
    public String getFileExt() {
        String fileExt = null;
        if (StringUtils.isNotEmpty(fileName)) {
            int dotIndex = fileName.lastIndexOf(".");
            if (dotIndex >= 0) {
                fileExt = fileName.substring(dotIndex + 1);
            }
        }

        return fileExt;
    }

    @XmlElement(name = "typeString")
    public String getTypeString() {
        String mediaName = null;
        // Stays null unless both the media id and the type are positive; only then is the name
        // taken from ImageFile.getMediaTypeToString.
        if (mediaId > 0 && getType() > 0) {
            mediaName = ImageFile.getMediaTypeToString(getType());
        }

        return mediaName;
    }
    
	public JSONObject toJSONObject() {
		JSONObject mediaJsonObject = new JSONObject();
		mediaJsonObject.accumulate("mediaId", getMediaId());
		mediaJsonObject.accumulate("fileName", getFileName());
		mediaJsonObject.accumulate("status", getStatus());
		mediaJsonObject.accumulate("type", getType());
		
		for (int i = 0; i < 3; i++) {
			String url = getUrlBySize(i);
			if (StringUtils.isNotEmpty(url)) {
				mediaJsonObject.accumulate("urlSize" + i, url);
			}
		}
		
		if (getTitle() != null) {
			mediaJsonObject.accumulate("title", getTitle());
		}
		
		if (getDescription() != null) {
			mediaJsonObject.accumulate("description", getDescription());
		}

		if (getCopyright() != null) {
			mediaJsonObject.accumulate("copyright", getCopyright());
		}
		
		return mediaJsonObject;
	}
	
}
