/*
 * Uploader calls onStartUpload first, onProgress while sending, then either onComplete or onError,
 * all on the main thread, and neither of the last two after a cancel.
 */
package com.lannefen.aurigmauploader.upload;

/**
 * Told by the Uploader how an upload goes.
 */
public interface UploadListener {
	void onStartUpload();

	void onProgress(int percent);

	/**
	 * @param serverRedirect the Location of a 3xx answer, or null.
	 */
	void onComplete(String serverRedirect);

	void onError(String message);
}
