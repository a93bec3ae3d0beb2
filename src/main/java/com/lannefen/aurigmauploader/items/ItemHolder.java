/*
 * Caches the views of one grid cell and draws a bound Item into them: a video badge, an album name
 * and count when the item is an AlbumItem, and a selection border when it is checked. The checked
 * flag is kept on the Item, so setChecked writes through to it and redraws. setItem must come
 * before any other call, because updateLayout and isChecked dereference item.
 */
package com.lannefen.aurigmauploader.items;

import android.content.Context;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannefen.aurigmauploader.R;

final class ItemHolder implements Checkable {

    /**
     * ItemAdapter compares this against the item at a position to decide whether the cell needs
     * rebinding.
     */
    Item item;
    public final ImageView mImage;
    private final View mIsVideo;
    private final View mBorder;
    private final View mInfo;
    private final TextView mName;
    private final TextView mCount;

    ItemHolder(View convertView, Context context, int itemWidth) {
        mImage = (ImageView) convertView.findViewById(R.id.image_thumbnail);
        mIsVideo = convertView.findViewById(R.id.image_isvideo);
        mBorder = convertView.findViewById(R.id.image_border);
        mInfo = convertView.findViewById(R.id.album_info);
        mName = (TextView) convertView.findViewById(R.id.album_name);
        mCount = (TextView) convertView.findViewById(R.id.album_count);
        // The image and border are forced square at itemWidth pixels, fixed for the life of the
        // holder.
        mImage.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth, itemWidth));
        mBorder.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth, itemWidth));
    }

    boolean isEmpty() {
        return item == null;
    }

    void setItem(Item item) {
        this.item = item;
        updateLayout();
    }

    protected void updateLayout() {
        if (mIsVideo != null) {
            if (item.isVideo()) {
                mIsVideo.setVisibility(View.VISIBLE);
            } else {
                mIsVideo.setVisibility(View.INVISIBLE);
            }
        }
        // Unlike the badge and border, the album views are used without null checks, so the layout
        // must contain them.
        if (item instanceof AlbumItem) {
            mInfo.setVisibility(View.VISIBLE);
            mName.setText(((AlbumItem) item).getName());
            mCount.setText(String.valueOf(((AlbumItem) item).getCount()));
        } else {
            // INVISIBLE keeps the album views' space reserved, so the cell's layout does not shift
            // between items.
            mInfo.setVisibility(View.INVISIBLE);
        }
        if (mBorder != null) {
            if (isChecked()) {
                mBorder.setVisibility(View.VISIBLE);
            } else {
                mBorder.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public boolean isChecked() {
        return item.isChecked();
    }

    @Override
    public void setChecked(boolean isChecked) {
        item.setChecked(isChecked);
        updateLayout();
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }
}
