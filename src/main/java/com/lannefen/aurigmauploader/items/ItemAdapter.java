/*
 * Supplies grid cells for the items of an ItemStorage. Each cell's ItemHolder is reused through
 * the view tag, and the optional ImageWorker is asked for thumbnails only when a cell is bound to
 * a different Item. Checked state lives on the Item objects themselves, so toggling a cell,
 * selectAll and the selection queries all share the same flags. Each change is reported to the
 * ItemSelectionListener as the count of checked top-level entries.
 */
package com.lannefen.aurigmauploader.items;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lannefen.aurigmauploader.R;

import java.util.ArrayList;

/**
 * Binds data from the item storage to corresponding item views in a view group.
 */
public final class ItemAdapter extends BaseAdapter {

    private final Context mContext;
    private final LayoutInflater mInflater;
    private ItemSelectionListener mListener;
    private ItemStorage mStorage;
    /**
     * Null when the two-argument constructor is used, and getView then binds cells without loading
     * thumbnails.
     */
    private ImageWorker mImageWorker;
    /**
     * Read only when a holder is first created, so a width set later applies only to newly
     * inflated cells.
     */
    private int mItemWidth;

    public ItemAdapter(Context context, ItemStorage storage) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mStorage = storage;
    }

    public ItemAdapter(Context context, ItemStorage storage, ImageWorker imageWorker) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mStorage = storage;
        mImageWorker = imageWorker;
    }

    @Override
    public int getCount() {
        return mStorage.getCount();
    }

    @Override
    public Item getItem(int position) {
        return mStorage.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = getItem(position);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.thumbnailable, null);
        }
        ItemHolder holder = (ItemHolder) convertView.getTag();
        if (holder == null) {
            holder = new ItemHolder(convertView, mContext, mItemWidth);
            convertView.setTag(holder);
        }
        // Item does not override equals, so this is an identity check. A recycled cell already
        // showing the same object only refreshes its badge and border; any other item is rebound
        // and its thumbnail requested again.
        if (holder.isEmpty() || !holder.item.equals(item)) {
            holder.setItem(item);
            if (mImageWorker != null) {
                mImageWorker.loadThumbnails(item, holder.mImage);
            }
        } else {
            holder.updateLayout();
        }
        return convertView;
    }

    public void setItemWidth(int width) {
        mItemWidth = width;
    }

    public void setItemListener(ItemSelectionListener l) {
        mListener = l;
    }

    public void setStorage(ItemStorage storage) {
        // Observers are told the old data is invalid before the swap, then told the new storage
        // has data.
        notifyDataSetInvalidated();
        mStorage = storage;
        notifyDataSetChanged();
    }

    public void toggleItem(View view) {
        ItemHolder holder = (ItemHolder) view.getTag();
        if (holder != null) {
            holder.toggle();
            if (mListener != null) {
                mListener.onSelectionChanged(getSelectedItemCount());
            }
        }
    }

    public void selectAll(boolean select) {
        for (int i = 0; i < getCount(); ++i) {
            getItem(i).setChecked(select);
        }
        // Visible cells redraw their borders when getView runs again through the updateLayout
        // branch.
        notifyDataSetChanged();
        if (mListener != null) {
            mListener.onSelectionChanged(getSelectedItemCount());
        }
    }

    public ArrayList<Item> getSelectedItems() {
        ArrayList<Item> selection = new ArrayList<Item>();
        // A checked entry that is itself an ItemStorage contributes all its items. With one
        // checked storage of 5 items and one checked plain item, this returns 6 items while
        // getSelectedItemCount reports 2.
        for (Item item : mStorage) {
            if (item.isChecked()) {
                if (item instanceof ItemStorage) {
                    selection.addAll(((ItemStorage) item).getAll());
                } else {
                    selection.add(item);
                }
            }
        }
        return selection;
    }

    /**
     * Returns the item at position alone, whether it is checked or not and without expanding a
     * storage entry.
     */
    public ArrayList<Item> getSelectedItem(int position) {
        ArrayList<Item> selection = new ArrayList<Item>(1);
        selection.add(getItem(position));
        return selection;
    }

    public int getSelectedItemCount() {
        int count = 0;
        for (int i = 0; i < getCount(); ++i) {
            count += getItem(i).isChecked() ? 1 : 0;
        }
        return count;
    }
}
