/*
 * Shared constants for batch elements: element status codes, placeholders for absent values, file
 * extensions and size limits per level.
 */
package com.selmevia.inscribe.domain;

public interface MediaBatchElementConstants {
    /**
     * Element status values kept in elementStatus; STATUS_BUILDING (11) sits outside the 0 to 3
     * run.
     */
    public static final int NOT_PROCESSED = 0;
    public static final int PROCESSED_SUCCESS = 1;
    public static final int PROCESSED_ERROR = 2;
    public static final int PUBLISHED = 3;
    public static final int STATUS_BUILDING = 11;
        
    /**
     * MediaBatchElement's full constructor and getMediaId return these in place of null.
     */
    public static final long NO_MEDIA_ID = -1;
    public static final int NO_OBJECT_KEY_FIELD_ID = -1;
    public static final String NO_OBJECT_KEY = "";
    public static final String NO_SRC_FILEPATH = "";
    public static final String NO_SRC_FILENAME = "";

    public static final int MULTIMEDIA_RESOLUTION = 2;
            
    /**
     * Extensions include the leading dot; TIFF has both a three-letter and a four-letter form, so
     * checks must try both.
     */
    public static final String JPEG_EXT = ".jpg";
    public static final String JP2_EXT = ".jp2";
    public static final String SID_EXT = ".sid";
    public static final String PHOTO_CD_EXT = ".pcd";    
    public static final String SHORT_TIFF_EXT = ".tif";
    public static final String LONG_TIFF_EXT = ".tiff";
    
    public static final String TEMP_TIFF_DIRECTORY = "tmp_tiffs";
            
    /**
     * From level 0 to level 7 each maximum doubles, from 96 up to 12288; level 8 is 30000.
     */
    public static final int SID_LEVEL_8_MAX = 30000;
    public static final int SID_LEVEL_7_MAX = 12288;
    public static final int SID_LEVEL_6_MAX = 6144;
    public static final int SID_LEVEL_5_MAX = 3072;
    public static final int SID_LEVEL_4_MAX = 1536;
    public static final int SID_LEVEL_3_MAX = 768;
    public static final int SID_LEVEL_2_MAX = 384;
    public static final int SID_LEVEL_1_MAX = 192;    
    public static final int SID_LEVEL_0_MAX = 96;
    
    /**
     * A second status set whose values 0 to 3 overlap the element statuses above, so a stored int
     * alone does not show which set it belongs to.
     */
    public static final int STATUS_NOT_STARTED = 0;
    public static final int PROCESSING = 1;
    public static final int PUBLISHING = 2;
    public static final int COMPLETE = 3;    
    public static final int ERROR = 4;
}
