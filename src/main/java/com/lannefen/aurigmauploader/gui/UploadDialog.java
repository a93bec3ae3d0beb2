/*
 * A horizontal progress dialog for uploads, scaled to percent.
 */
package com.lannefen.aurigmauploader.gui;

import android.app.ProgressDialog;
import android.content.Context;

import com.lannefen.aurigmauploader.R;

/**
 * The upload's progress, 0 to 100. Cancelling it cancels the upload.
 */
public final class UploadDialog extends ProgressDialog {

	public UploadDialog(Context context) {
		super(context);
		setTitle(R.string.upload_title);
		setMessage(context.getString(R.string.upload_message));
		setProgressStyle(STYLE_HORIZONTAL);
		// Matches the percent range of UploadListener.onProgress.
		setMax(100);
		setCancelable(true);
	}
}
