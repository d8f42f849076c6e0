/*
 * Describes a batch of media files to process into a collection: its owner, name, status,
 * resolution profile, destination directory, Lps and list of MediaBatchElement entries. The
 * shorter constructors all delegate to the full one with status 0 and bookBatch false. The two
 * shortest start with no element list, which addBatchElement creates on first use. The
 * setLps(long) overload builds or updates the Lps from the current collection and user id, so
 * those should be set before it is called.
 */
package com.selmevia.inscribe.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="mediaBatch")
public class MediaBatch implements Serializable {
                
    /**
     * Compared against batchStatus; every constructor other than the full one starts a batch at 0.
     */
    public static final int BATCH_STATUS_PROCESSED = 1;
    
    private Collection collection;
    /**
     * Stays -1 until setBatchId assigns an id; no constructor sets it.
     */
    private long batchId = -1;
    private String batchName;
    private int batchStatus = 0;
    private int resolutionProfileId;
    private Lps lps;
    private String destDir;
    /**
     * No constructor sets this, so it stays 0 unless setMappingFieldId is called.
     */
    private long mappingFieldId = 0;
    private boolean bookBatch = false;
    private List<MediaBatchElement> batchElements;
    private long userId;

    public MediaBatch() {
    }

    /**
     * Stores the element list reference as given, so later addBatchElement calls append to the
     * caller's list.
     */
    public MediaBatch(Collection collection,
            String batchName,
            int batchStatus,
            long userId,
            int resolutionProfileId,
            Lps lps,
            String destDir,
            boolean bookBatch,                          
            List<MediaBatchElement> batchElements) {
        this.collection = collection;
        this.batchName = batchName;
        this.batchStatus = batchStatus;
        this.resolutionProfileId = resolutionProfileId;
        this.lps = lps;
        this.destDir = destDir;
        this.bookBatch = bookBatch;                      
        this.batchElements = batchElements;
        this.userId = userId;               
    }

    public MediaBatch(Collection collection,
            long userId,
            String batchName,
            int resolutionProfileId,
            Lps lps,
            String destDir,
            List<MediaBatchElement> batchElements) {
        this(collection, batchName, 0, userId, resolutionProfileId, lps, destDir, false, batchElements);        
    }

    public MediaBatch(Collection collection,
            long userId,
            String batchName,
            int resolutionProfileId,
            Lps lps,
            String destDir) {
        this(collection, batchName, 0, userId, resolutionProfileId, lps, destDir, false, null);
    }

    /**
     * Leaves the Lps null; setLps(long) can create it later.
     */
    public MediaBatch(Collection collection, long userId, String batchName, int resolutionProfileId, String destDir) {
        this(collection, batchName, 0, userId, resolutionProfileId, null, destDir, false, null);
    }

    public void addBatchElement(MediaBatchElement batchElement) {
        if (batchElements == null) {
            batchElements = new ArrayList<MediaBatchElement>();
        }

        batchElements.add(batchElement);
    }

    public Collection getCollection() {
        return collection;
    }

    public void setCollection(Collection collection) {
        this.collection = collection;
    }

    public long getBatchId() {
        return batchId;
    }

    public void setBatchId(long batchId) {
        this.batchId = batchId;
    }

    public String getBatchName() {
        return batchName;
    }

    public void setBatchName(String batchName) {
        this.batchName = batchName;
    }

    public int getBatchStatus() {
        return batchStatus;
    }

    public void setBatchStatus(int batchStatus) {
        this.batchStatus = batchStatus;
    }

    @XmlElement(name="lps")
    public Lps getLps() {
        return lps;
    }

    public void setLps(Lps lps) {
        this.lps = lps;
    }

    /**
     * The argument goes to Lps and is not stored in the batchId field. A new Lps is built only
     * when none exists. Otherwise the existing instance is updated in place, so every holder of
     * that reference sees the new value.
     */
    public void setLps(long batchId) {
        if (lps == null) {
            lps = new Lps(collection, userId, batchId);
        } else {
            lps.setLpsValue(collection, userId, batchId);
        }
    }
    
    public boolean isBookBatch() {
        return bookBatch;
    }

    public void setBookBatch(boolean bookBatch) {
        this.bookBatch = bookBatch;
    }
      
    @XmlElementWrapper(name="mediaBatchElements")
    @XmlElement(name="mediaBatchElement")
    public List<MediaBatchElement> getBatchElements() {
        return batchElements;
    }

    public void setBatchElements(List<MediaBatchElement> batchElements) {
        this.batchElements = batchElements;
    }

    public int getResolutionProfileId() {
        return resolutionProfileId;
    }

    public void setResolutionProfileId(int resolutionProfileId) {
        this.resolutionProfileId = resolutionProfileId;
    }

    public String getDestDir() {
        return destDir;
    }

    public void setDestDir(String destDir) {
        this.destDir = destDir;
    }

    public long getMappingFieldId() {
        return mappingFieldId;
    }

    public void setMappingFieldId(long mappingFieldId) {
        this.mappingFieldId = mappingFieldId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    /**
     * For example "Batch[42] scans", or "Batch[-1] null" for a new unnamed batch.
     */
    public String toString() {
        return "Batch[" + batchId + "] " + getBatchName();
    }
}
