/*
 * Subclasses supply processBitmap. loadThumbnails runs it on the AsyncTask thread pool and sets
 * the result on the main thread, using mPending to drop results for views that have since been
 * given other data.
 */
package com.lannefen.aurigmauploader.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads bitmaps off the main thread. A view gets the bitmap only if it still waits for the same
 * data when the load ends, so a recycled grid cell never shows an earlier item.
 */
public abstract class ImageWorker {
	/**
	 * Weak keys, so a view dropped elsewhere doesn't stay in the map.
	 */
	private final Map<ImageView, Object> mPending = new WeakHashMap<ImageView, Object>();

	protected ImageWorker(Context context) {
	}

	protected abstract Bitmap processBitmap(Object data);

	public void loadThumbnails(final Object data, final ImageView view) {
		mPending.put(view, data);
		// Clears the old picture while the new one loads.
		view.setImageDrawable(null);
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return processBitmap(data);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// Compares by identity, so equal but distinct data objects count as different; a
				// stale load is discarded.
				if (mPending.get(view) == data) {
					mPending.remove(view);
					view.setImageBitmap(bitmap);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
