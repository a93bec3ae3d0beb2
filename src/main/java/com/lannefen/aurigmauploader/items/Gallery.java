/*
 * Builds albums from the device MediaStore by grouping image and video rows on bucket id, and
 * exposes them as an ItemStorage that cannot be added to. Creating a Gallery starts a background
 * task that fills the albums and then calls the listener on the main thread, so albums should be
 * read only after onGalleryLoaded. A Gallery restored from a Parcel keeps the albums and flags
 * that were written and loads nothing. The static createItem helpers build single Items from a
 * content Uri or a plain File and touch no album.
 */
package com.lannefen.aurigmauploader.items;

import android.content.ContentResolver;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public final class Gallery implements ItemStorage {

	/**
	 * Filled only by init, in the order buckets are first met; images are scanned first, so a
	 * bucket with both kinds holds its images before its videos.
	 */
	private final ArrayList<AlbumItem> mAlbums = new ArrayList<AlbumItem>();

	/**
	 * Column order matters: createItem reads these by position, 0 id, 1 path, 2 date, 3
	 * orientation.
	 */
	private static final String[] imageProjection = new String[] {
		Images.Media._ID,
		Images.Media.DATA,
		Images.Media.DATE_TAKEN,
		Images.Media.ORIENTATION,
		Images.Media.BUCKET_ID,
		Images.Media.BUCKET_DISPLAY_NAME
	};

	/**
	 * Shares the first three positions with imageProjection, so createItem reads id, path and date
	 * the same way for both; it has no orientation column.
	 */
	private static final String[] videoProjection = new String[] {
		Video.Media._ID,
		Video.Media.DATA,
		Video.Media.DATE_TAKEN,
		Video.Media.BUCKET_ID,
		Images.Media.BUCKET_DISPLAY_NAME
	};

	private final boolean mShowImages;
	private final boolean mShowVideos;

	public Gallery(ContentResolver cr, boolean showImages, boolean showVideos, GalleryLoadedListener listener) {
		mShowImages = showImages;
		mShowVideos = showVideos;

		initAsync(cr, listener);
	}

	/**
	 * Mirrors writeToParcel: albums, then the image flag, then the video flag, each flag stored as
	 * a byte 1 or 0.
	 */
	private Gallery(Parcel in) {
		in.readTypedList(mAlbums, AlbumItem.CREATOR);
		mShowImages = in.readByte() == 1;
		mShowVideos = in.readByte() == 1;
	}

	public AlbumItem get(int pos) {
		// An out-of-range position gives null instead of throwing; for example, pos 3 on a gallery
		// of 3 albums.
		return pos >= 0 && pos < mAlbums.size() ? mAlbums.get(pos) : null;
	}

	public AlbumItem get(long id) {
		// Linear search by bucket id; init uses it to check whether a bucket already has an album,
		// so each bucket gets at most one AlbumItem.
		for (AlbumItem item : mAlbums) {
			if (item.getId() == id) {
				return item;
			}
		}
		return null;
	}

	public ArrayList<Item> getAll() {
		// Returns a fresh copy widened to Item, so callers cannot change the album list through
		// it.
		return new ArrayList<Item>(mAlbums);
	}

	public int getCount() {
		return mAlbums.size();
	}

	/**
	 * Does nothing, because albums come only from the MediaStore scan in init.
	 */
	public void add(Item item) {
		// prohibited
	}

	@Override
	public Iterator<Item> iterator() {
		return getAll().iterator();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeTypedList(mAlbums);
		out.writeByte((byte) (mShowImages ? 1 : 0));
		out.writeByte((byte) (mShowVideos ? 1 : 0));
	}

	public final static Parcelable.Creator<Gallery> CREATOR = new Parcelable.Creator<Gallery>() {
		public Gallery createFromParcel(Parcel in) {
			return new Gallery(in);
		}

		public Gallery[] newArray(int size) {
			return new Gallery[size];
		}
	};


	/**
	 * The constructor calls this; each further call runs init again over the same album list.
	 */
	public void initAsync(final ContentResolver cr, final GalleryLoadedListener listener) {

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				init(cr);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				if (listener != null) {
					listener.onGalleryLoaded();
				}
			}
		};

		task.execute();
	}


	/**
	 * Runs on the background thread. One cursor variable serves both queries: the image cursor is
	 * closed before the video query replaces it, and whichever cursor is left is closed at the
	 * end.
	 */
	private void init(ContentResolver cr) {

		Cursor cursor = null;

		if (mShowImages) {
			cursor = cr.query(Images.Media.EXTERNAL_CONTENT_URI, imageProjection, "", null, "");
			// When moveToFirst returns false there are no rows, so an empty or null query result
			// leaves the albums unchanged.
			if (cursor != null && cursor.moveToFirst()) {
				int idColumn = cursor.getColumnIndex(Images.Media._ID);
				int dataColumn = cursor.getColumnIndex(Images.Media.DATA);
				int dateColumn = cursor.getColumnIndex(Images.Media.DATE_TAKEN);
				int orientationColumn = cursor.getColumnIndex(Images.Media.ORIENTATION);
				int bucketIdColumn = cursor.getColumnIndex(Images.Media.BUCKET_ID);
				int bucketNameColumn = cursor.getColumnIndex(Images.Media.BUCKET_DISPLAY_NAME);
				do {
					long id = cursor.getLong(idColumn);
					File file = new File(cursor.getString(dataColumn));
					long date = cursor.getLong(dateColumn);
					int angle = cursor.getInt(orientationColumn);

					long bucketId = cursor.getLong(bucketIdColumn);
					AlbumItem album = get(bucketId);
					if (album == null) {
						album = new AlbumItem(bucketId, cursor.getString(bucketNameColumn));
						mAlbums.add(album);
					}

					try {
						// An image row whose file is missing from disk is skipped, but its album
						// has already been created, so an album can end up empty.
						if (file.exists()) {
							album.add(new Item(id, false, angle, date, file));
						}
					} catch (IOException e) {
						Crashlytics.log(Log.ERROR, "Gallery.init (1)", "Catched exception: " + e.getMessage());
					}
				} while (cursor.moveToNext());
			}
		}

		if (mShowVideos) {
			if (cursor != null) {
				cursor.close();
			}
			cursor = cr.query(Video.Media.EXTERNAL_CONTENT_URI, videoProjection, "", null, "");
			if (cursor != null && cursor.moveToFirst()) {
				int idColumn = cursor.getColumnIndex(Video.Media._ID);
				int dataColumn = cursor.getColumnIndex(Video.Media.DATA);
				int dateColumn = cursor.getColumnIndex(Video.Media.DATE_TAKEN);
				int bucketIdColumn = cursor.getColumnIndex(Video.Media.BUCKET_ID);
				int bucketNameColumn = cursor.getColumnIndex(Video.Media.BUCKET_DISPLAY_NAME);
				do {
					long id = cursor.getLong(idColumn);
					File file = new File(cursor.getString(dataColumn));
					long date = cursor.getLong(dateColumn);

					long bucketId = cursor.getLong(bucketIdColumn);
					AlbumItem album = get(bucketId);
					if (album == null) {
						album = new AlbumItem(bucketId, cursor.getString(bucketNameColumn));
						mAlbums.add(album);
					}

					try {
						// Video rows are added without the file check and with angle 0.
						album.add(new Item(id, true, 0, date, file));
					} catch (IOException e) {
						Crashlytics.log(Log.ERROR, "Gallery.init (2)", "Catched exception: " + e.getMessage());
					}
				} while (cursor.moveToNext());
			}
		}

		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Uses only the first row of the query and returns null when the Uri gives no row or Item
	 * construction throws IOException.
	 */
	public static Item createItem(ContentResolver cr, Uri uri, boolean isVideo) {
		Item result = null;
		Cursor cursor = null;
		try {
			cursor = cr.query(uri, isVideo ? videoProjection : imageProjection, "", null, "");
			if (cursor != null && cursor.moveToFirst()) {
				long id = cursor.getLong(0);
				File file = new File(cursor.getString(1));
				Log.i("ULA", "file gallery: " + file.getAbsolutePath());
				Log.i("ULA", "uri : " + uri.toString());
				long date = cursor.getLong(2);
				// A missing date, stored as 0, falls back to the current time in milliseconds.
				date = date == 0 ? System.currentTimeMillis() : date;
				int angle = 0;
				Log.i("ULA", "Orient: none");
				if (!isVideo) {
					// Orientation sits only at position 3 of imageProjection, so videos keep angle
					// 0.
					angle = cursor.getInt(3);
				}
				result = new Item(id, isVideo, angle, date, file);
			}
		} catch (IOException e) {
			Crashlytics.log(Log.ERROR, "Gallery.createItem", "Catched exception: " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

    /**
     * Like the method above, but it first writes orientCorrector into the file's EXIF orientation
     * tag and saves it, changing the file on disk; a file that takes no tag is left as it is. The
     * angle still comes from the MediaStore orientation column.
     */
    public static Item createItem(ContentResolver cr, Uri uri, boolean isVideo, String orientCorrector) {
        Item result = null;
        Cursor cursor = null;
        try {
            cursor = cr.query(uri, isVideo ? videoProjection : imageProjection, "", null, "");
            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(0);
                File file = new File(cursor.getString(1));
                Log.i("ULA", "file gallery: " + file.getAbsolutePath());
                Log.i("ULA", "uri : " + uri.toString());
                long date = cursor.getLong(2);
                date = date == 0 ? System.currentTimeMillis() : date;
                int angle = 0;
                Log.i("ULA", "OrientCorrector : " + orientCorrector);
                try {
                    ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientCorrector);
                    exif.saveAttributes();
                    Log.i("ULA", "Orient: " + exif.getAttribute(ExifInterface.TAG_ORIENTATION));
                } catch (IOException e) {
                    // A file that takes no Exif tag, such as a video, is added as it is.
                    Crashlytics.log(Log.ERROR, "Gallery.createItem", "Catched exception: " + e.getMessage());
                }
                if (!isVideo) {
                    angle = cursor.getInt(3);
                }
                result = new Item(id, isVideo, angle, date, file);
            }
        } catch (IOException e) {
            Crashlytics.log(Log.ERROR, "Gallery.createItem", "Catched exception: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

	/**
	 * Wraps a file outside the MediaStore: the current time in milliseconds becomes the id, the
	 * date is 0, and the item is treated as an unrotated image; returns null if Item construction
	 * throws IOException.
	 */
	public static Item createItem(File file) {
		Item result = null;
		try {
			result = new Item(System.currentTimeMillis(), false, 0, 0, file);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
}
