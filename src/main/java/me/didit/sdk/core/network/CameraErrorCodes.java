/*
 * String constants for camera and worker error codes, kept in a class with a private constructor
 * whose only instance is INSTANCE.
 */
package me.didit.sdk.core.network;

public final class CameraErrorCodes {
	public static final CameraErrorCodes INSTANCE =
		new CameraErrorCodes();
	/**
	 * Each value spells its own constant name exactly.
	 */
	public static final String NO_VIDEO_BLOBS = "NO_VIDEO_BLOBS";
	public static final String PHOTO_BLOB_NULL = "PHOTO_BLOB_NULL";
	public static final String UNEXPECTED_CAMERA_ERROR = "UNEXPECTED_CAMERA_ERROR";
	public static final String WORKER_SERVICE_ERROR = "WORKER_SERVICE_ERROR";
	public static final String CAMERA_TIMEOUT = "CAMERA_TIMEOUT";
	public static final String NO_PERMISSIONS_GIVEN = "NO_PERMISSIONS_GIVEN";
	public static final int $stable = 0;

	private CameraErrorCodes() {
	}
}
