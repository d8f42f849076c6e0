/*
 * Tracks one source file within a media batch: where it came from, its processing status, an
 * optional object key, processing and publish times, and the Media produced for it. Three flags
 * record a change or a publish since the last commit and a pending delete request. The
 * two-argument constructor, used for a new file, sets the modified flag; the full constructor
 * leaves all three flags false. Implementing MediaBatchElementConstants lets the code use the
 * status and NO_ constants unqualified.
 */
package com.selmevia.inscribe.domain;

import com.talrabex.insight.server.SimpleDate;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="mediaBatchElement")
public class MediaBatchElement implements MediaBatchElementConstants, Serializable {
    
    /**
     * -1 marks an element not yet given an id.
     */
    private long batchElementId = -1;
    /**
     * Starts as NOT_PROCESSED; the other values come from the status constants in
     * MediaBatchElementConstants.
     */
    private int elementStatus = NOT_PROCESSED;
    private String srcFilePath;
    private String srcFileName;
    /**
     * NO_OBJECT_KEY_FIELD_ID (-1) means no key field has been chosen.
     */
    private int objectKeyFieldId = NO_OBJECT_KEY_FIELD_ID;
    private String objectKey;
    private SimpleDate processedTime;
    private SimpleDate lastPublishedTime;    
    private Media media;  
    private String thumbnailUrl;
    
    /**
     * Only the two-argument constructor and the setter change this; nothing else in this class
     * clears it.
     */
    private boolean modifiedSinceLastCommit = false;
    private boolean publishedSinceLastCommit = false;    
    private boolean deleteRequested = false;
        
    public MediaBatchElement() {
    }
    
    /**
     * Marks the element as modified, so it counts as a change even though its id is still -1.
     */
    public MediaBatchElement(String srcFilepath, String srcFilename) {                
        srcFileName = srcFilename;
        srcFilePath = srcFilepath;
        modifiedSinceLastCommit = true;
    }
    
    /**
     * A null path, name or key is replaced with its NO_ constant, so those three getters return
     * non-null text on an element built here. The commit flags stay false and no Media is
     * attached.
     */
    public MediaBatchElement(long batchElementId,
                int status,
                String srcFilePath,
                String srcFileName,
                int objectKeyFieldId,
                String objectKey,
                SimpleDate processedTimestamp,
                SimpleDate lastPublishedTimestamp) {
        
        this.batchElementId = batchElementId;
        this.elementStatus = status;
        this.srcFilePath = srcFilePath==null ? NO_SRC_FILEPATH : srcFilePath;
        this.srcFileName = srcFileName==null ? NO_SRC_FILENAME : srcFileName;
        this.objectKeyFieldId = objectKeyFieldId;
        this.objectKey = objectKey == null ? NO_OBJECT_KEY : objectKey;
        this.processedTime = processedTimestamp;
        this.lastPublishedTime = lastPublishedTimestamp;
    }

    public long getBatchElementId() {
        return batchElementId;
    }

    public void setBatchElementId(long batchElementId) {
        this.batchElementId = batchElementId;
    }

    public int getElementStatus() {
        return elementStatus;
    }

    public void setElementStatus(int status) {
        this.elementStatus = status;
    }

    public String getSrcFilePath() {
        return srcFilePath;
    }

    public void setSrcFilePath(String srcFilePath) {
        this.srcFilePath = srcFilePath;
    }

    public String getSrcFileName() {
        return srcFileName;
    }

    public void setSrcFileName(String srcFileName) {
        this.srcFileName = srcFileName;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public boolean isModifiedSinceLastCommit() {
        return modifiedSinceLastCommit;
    }

    public void setModifiedSinceLastCommit(boolean modifiedSinceLastCommit) {
        this.modifiedSinceLastCommit = modifiedSinceLastCommit;
    }

    public boolean isPublishedSinceLastCommit() {
        return publishedSinceLastCommit;
    }

    public void setPublishedSinceLastCommit(boolean publishedSinceLastCommit) {
        this.publishedSinceLastCommit = publishedSinceLastCommit;
    }

    public boolean isDeleteRequested() {
        return deleteRequested;
    }

    public void setDeleteRequested(boolean deleteRequested) {
        this.deleteRequested = deleteRequested;
    }

    public int getObjectKeyFieldId() {
        return objectKeyFieldId;
    }

    public void setObjectKeyFieldId(int objectKeyFieldId) {
        this.objectKeyFieldId = objectKeyFieldId;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public void setObjectKey(String objectKey) {
        this.objectKey = objectKey;
    }

    public SimpleDate getProcessedTime() {
        return processedTime;
    }

    public void setProcessedTime(SimpleDate processedTime) {
        this.processedTime = processedTime;
    }

    public SimpleDate getLastPublishedTime() {
        return lastPublishedTime;
    }

    public void setLastPublishedTime(SimpleDate lastPublishedTime) {
        this.lastPublishedTime = lastPublishedTime;
    }

    public Media getMedia() {
        return media;
    }

    public void setMedia(Media media) {
        this.media = media;
    }
        
    /**
     * Returns NO_MEDIA_ID (-1) when no Media is attached, so callers test for that value rather
     * than for null.
     */
    public long getMediaId() {
        if (media != null)
            return media.getMediaId();
        else
            return NO_MEDIA_ID;
    }
   
    /**
     * For example "BatchElement[-1] scan01.tif" for an element not yet given an id.
     */
    public String toString() {
        return new StringBuilder().append("BatchElement[").append(batchElementId).append("]").append(" ").append(getSrcFileName()).toString();
    }
}
