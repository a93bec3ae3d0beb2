/*
 * Produces thumbnail bitmaps for Items through the ImageWorker base class, which passes each
 * object to load into processBitmap. Videos use their MediaStore mini thumbnail. Images try the
 * MediaStore mini thumbnail first, fall back to decoding the file scaled to about 100 dp, and are
 * then rotated by the item's angle.
 */
package com.lannefen.aurigmauploader.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;

public class ImageStorage extends ImageWorker {
	private static final String LOG_TAG = "ImageStorage";

	private static final int THUMBNAIL_SIZE_DP = 100;
	private Context mContext;

	public ImageStorage(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		return data instanceof Item ? processBitmap((Item) data) : null;
	}

	/**
	 * Any exception is logged, and whatever bitmap was obtained so far, possibly null, is
	 * returned.
	 */
	private Bitmap processBitmap(Item item) {
		Bitmap bitmap = null;
		try {
			if (item.isVideo()) {
				bitmap = MediaStore.Video.Thumbnails.getThumbnail(mContext.getContentResolver(), item.getThumbnailsId(), MediaStore.Video.Thumbnails.MINI_KIND, null);
			} else {
				bitmap = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), item.getThumbnailsId(), MediaStore.Images.Thumbnails.MINI_KIND, null);
				if (bitmap == null) {
					bitmap = getThumbnailBitmap(item.getFile().getPath(), dpToPixels(THUMBNAIL_SIZE_DP));
				}
				bitmap = rotate(bitmap, item.getAngle());
			}
		} catch (Exception ex) {
			Log.e(LOG_TAG, "processBitmap = " + ex.getMessage());
		}
		return bitmap;
	}

	private static Bitmap rotate(Bitmap bitmap, int angle) {
		// Angles of 0 or below, and a null bitmap, pass through unchanged.
		if (angle > 0 && bitmap != null) {
			Matrix matrix = new Matrix();
			matrix.postRotate(angle);
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		} else {
			return bitmap;
		}
	}

	public static Bitmap getThumbnailBitmap(String path, int thumbnailSize) {
		Bitmap resizedBitmap = null;

		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);

		// A file the decoder cannot read leaves both bounds at -1 and yields null.
		if ((bounds.outWidth != -1) && (bounds.outHeight != -1)) {
			// The longest side divided by the target size gives the sample factor: 4000 px over
			// 200 px gives 20, which the decoder rounds down to the power of two 16, so the result
			// can be larger than requested.
			int originalSize = (bounds.outHeight > bounds.outWidth) ? bounds.outHeight : bounds.outWidth;

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = originalSize / thumbnailSize;
			resizedBitmap = BitmapFactory.decodeFile(path, opts);
		}

		return resizedBitmap;
	}

	private int dpToPixels(int dp) {
		// Convert the dps to pixels, based on density scale
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mContext.getResources().getDisplayMetrics());
	}
}
