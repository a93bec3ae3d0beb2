/*
 * Feeds the preview ViewPager from a list shared with its activity. Each page is an inflated view
 * that carries its PreviewHolder as tag. setPrimaryItem asks that holder to load the large preview
 * when the page becomes the current one.
 */
package com.lannefen.aurigmauploader.items;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannefen.aurigmauploader.R;

import java.util.ArrayList;

/**
 * Pages of the preview, one PreviewHolder each. The shown page loads its large preview once it is
 * laid out.
 */
public final class PreviewAdapter extends PagerAdapter {
    private final Context mContext;
    private final ArrayList<Item> mItems;
    private Object mPrimary;

    public PreviewAdapter(Context context, ArrayList<Item> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.preview, container, false);
        PreviewHolder holder = new PreviewHolder(view, mContext);
        holder.setItem(mItems.get(position));
        // The tag is how setPrimaryItem finds the holder again.
        view.setTag(holder);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // ViewPager calls this often, also for the same page; the check makes each page switch
        // load the preview once.
        if (object != mPrimary) {
            mPrimary = object;
            final View view = (View) object;
            view.post(new Runnable() {
                @Override
                public void run() {
                    ((PreviewHolder) view.getTag()).updateView();
                }
            });
        }
    }

    /**
     * Pages are made again after a removal.
     */
    @Override
    public int getItemPosition(Object object) {
        // With POSITION_NONE, notifyDataSetChanged destroys and rebuilds every page, so the
        // removed item's page goes and the rebuilt current page, a new object, loads its preview
        // again.
        return POSITION_NONE;
    }
}
