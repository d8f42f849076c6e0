package com.talrabex.insight.server;

/**
 * Stand-in for outside code that no registry serves: names the media types that schema.sql's
 * data and the example use. Only the member that the library calls.
 */
public class ImageFile {

	private static final String[] MEDIA_TYPE_NAMES = { null, "Image" };

	/** The name of a media type, or null for an unknown type. */
	public static String getMediaTypeToString(int mediaType) {
		if (mediaType < 0 || mediaType >= MEDIA_TYPE_NAMES.length) {
			return null;
		}
		return MEDIA_TYPE_NAMES[mediaType];
	}
}
