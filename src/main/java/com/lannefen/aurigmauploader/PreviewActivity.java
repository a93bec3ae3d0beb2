/*
 * Pages through the items of an UploadList with a ViewPager and lets the user drop items before
 * returning the rest. mItems is shared with the PreviewAdapter, so removing from it and calling
 * notifyDataSetChanged is all it takes to update the pages. The same list is saved across
 * recreation and returned on Back.
 */
package com.lannefen.aurigmauploader;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lannefen.aurigmauploader.items.Item;
import com.lannefen.aurigmauploader.items.PreviewAdapter;
import com.lannefen.aurigmauploader.items.UploadList;

import java.util.ArrayList;

/**
 * Shows the list's items one at a time from "position". The shown item can be removed; Back
 * returns the remaining items.
 */
public final class PreviewActivity extends SherlockActivity {
	private static final String KEY_ITEMS = "items";

	private ArrayList<Item> mItems;
	private ViewPager mPager;
	private PreviewAdapter mAdapter;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			mItems = savedInstanceState.getParcelableArrayList(KEY_ITEMS);
		} else {
			UploadList list = getIntent().getParcelableExtra(KEY_ITEMS);
			// A copy of the passed list, so removals never touch the caller's UploadList.
			mItems = new ArrayList<Item>(list.getAll());
		}
		mPager = new ViewPager(this);
		mAdapter = new PreviewAdapter(this, mItems);
		mPager.setAdapter(mAdapter);
		mPager.setCurrentItem(getIntent().getIntExtra("position", 0));
		setContentView(mPager);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList(KEY_ITEMS, mItems);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getSupportMenuInflater().inflate(R.menu.action, menu);
		menu.removeItem(R.id.item_pick);
		menu.removeItem(R.id.item_selectall);
		menu.removeItem(R.id.item_deselectall);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.item_remove) {
			// Removes the page shown; when it was the last item the screen closes at once and
			// returns an empty list.
			mItems.remove(mPager.getCurrentItem());
			mAdapter.notifyDataSetChanged();
			if (mItems.isEmpty()) {
				onBackPressed();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putParcelableArrayListExtra(KEY_ITEMS, mItems);
		// The result is always RESULT_OK, with the same items when nothing was removed.
		setResult(RESULT_OK, intent);
		super.onBackPressed();
	}
}
