/*
 * Shows one item in a preview page. setItem puts the item's mini thumbnail up at once. updateView
 * then either shows a play icon for a video or, for an image, decodes a large preview sized to the
 * ImageView on a background AsyncTask and swaps it in. mFullSize records that the large preview is
 * shown, so repeated updateView calls do not decode again until setItem resets it. updateView
 * dereferences item, so setItem must come first.
 */
package com.lannefen.aurigmauploader.items;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.lannefen.aurigmauploader.R;
import com.lannefen.aurigmauploader.VideoActivity;

public final class PreviewHolder {

    /**
     * Static, so large-preview decodes from every PreviewHolder run one at a time, which bounds
     * how many full bitmaps are being decoded together.
     */
    private static Object mLock = new Object();

    private final Context mContext;
    private final ImageView mImage;
    Item item;
    private AsyncTask<Void,Void,Bitmap> mTask;
    private boolean mFullSize = false;

    private final View mPlayIcon;

    PreviewHolder(View convertView, Context context) {
        mContext = context;
        mImage = (ImageView) convertView.findViewById(R.id.image_preview);
        mPlayIcon = convertView.findViewById(R.id.icon_play);
        mPlayIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Uri is read from item at click time, so the activity opens whichever video
                // is currently bound.
                Intent intent = new Intent(mContext, VideoActivity.class);
                intent.setData(item.getUri());
                mContext.startActivity(intent);
            }
        });
    }

    boolean isEmpty() {
        return item == null;
    }

    /**
     * Cancels the previous item's pending thumbnail request and large-preview decode before the
     * new one is loaded; the new item's large preview is decoded on the next updateView. The load
     * runs on the calling thread.
     */
    void setItem(Item item) {
        if (this.item != null) {
            this.item.cancelThumbnail(mContext.getContentResolver());
        }
        if (mTask != null) {
            mTask.cancel(true);
        }
        mFullSize = false;
        this.item = item;
        mImage.setImageBitmap(item.getThumbnail(mContext.getContentResolver(), Item.MINI_KIND));
    }

    public void updateView() {
        if (item.isVideo()) {
            mPlayIcon.setVisibility(View.VISIBLE);
        } else {
            mPlayIcon.setVisibility(View.GONE);
            if (mFullSize == false) {
                final int width = mImage.getWidth();
                final int height = mImage.getHeight();
                if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
                    mTask.cancel(true);
                }
                mTask = new AsyncTask<Void, Void, Bitmap>() {

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        synchronized (mLock) {
                            Bitmap bitmap = null;
                            try {
                                // getLargePreview downsamples by a power of two. A 4000x3000 image
                                // in a 1080x1920 view gives scale min(0.27, 0.64) = 0.27, and log
                                // base 0.5 of that is 1.89, truncated to 1. So inSampleSize is 2,
                                // and the 2000x1500 result can still be larger than the view.
                                bitmap = item.getLargePreview(width, height);
                                // A task cancelled mid-decode frees its bitmap at once instead of
                                // returning it unused.
                                if (isCancelled() && bitmap != null) {
                                    bitmap.recycle();
                                    bitmap = null;
                                }
                            } catch (Exception e) {
                                if (bitmap != null) {
                                    bitmap.recycle();
                                    bitmap = null;
                                }

                            }
                            return bitmap;
                        }
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        // onPostExecute is not called for a cancelled task, so a cancelled decode
                        // never replaces the image. A failed decode keeps the thumbnail, and the
                        // next updateView tries again.
                        if (bitmap != null) {
                            mImage.setImageBitmap(bitmap);
                            mFullSize = true;
                        }
                    }
                };
                mTask.execute();
            }
        }
    }
}
