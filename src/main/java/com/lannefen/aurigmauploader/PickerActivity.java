/*
 * Lets the user pick gallery items: a Gallery loads the albums and onGalleryLoaded refreshes the
 * grid, whose ItemAdapter shows either the Gallery or one AlbumItem. A null mAlbum means the album
 * level, and a non-null mMode means a selection is in progress; the click listener routes taps by
 * these two states. The result goes back through finishWithItems, either for a single tap or for
 * the Pick action.
 */
package com.lannefen.aurigmauploader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lannefen.aurigmauploader.items.AlbumItem;
import com.lannefen.aurigmauploader.items.Gallery;
import com.lannefen.aurigmauploader.items.GalleryLoadedListener;
import com.lannefen.aurigmauploader.items.ImageStorage;
import com.lannefen.aurigmauploader.items.Item;
import com.lannefen.aurigmauploader.items.ItemAdapter;
import com.lannefen.aurigmauploader.items.ItemSelectionListener;

import java.util.ArrayList;

/**
 * Shows the device's albums, then the items of the tapped album, and returns the picked items in
 * "selected_items". With multiselection a long press starts selecting, and Pick returns the
 * selection; a checked album gives all its items.
 */
public final class PickerActivity extends SherlockActivity implements GalleryLoadedListener {
	private static final int ITEM_SIZE_DP = 100;

	private Gallery mGallery;
	private ItemAdapter mAdapter;
	private TextView mStatusText;
	private AlbumItem mAlbum;
	private ActionMode mMode;

	/**
	 * The width of a grid column, in pixels.
	 */
	public static int getItemSize(final Context context) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ITEM_SIZE_DP,
				context.getResources().getDisplayMetrics());
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		Intent intent = getIntent();
		mStatusText = (TextView) findViewById(R.id.status_text);
		mStatusText.setText(R.string.picker_albums);
		// Which media the gallery lists comes from the caller's show_image and show_video extras,
		// both false when absent.
		mGallery = new Gallery(getContentResolver(), intent.getBooleanExtra("show_image", false),
				intent.getBooleanExtra("show_video", false), this);

		final int itemWidth = getItemSize(this);
		mAdapter = new ItemAdapter(this, mGallery, new ImageStorage(this));
		mAdapter.setItemWidth(itemWidth);
		mAdapter.setItemListener(new ItemSelectionListener() {

			@Override
			public void onSelectionChanged(final int count) {
				if (count == 0) {
					finishMultiselection();
				} else if (mMode != null) {
					// With all items checked only Deselect all is shown, otherwise only Select
					// all: 3 of 3 checked hides Select all, 2 of 3 hides Deselect all.
					mMode.getMenu().findItem(R.id.item_deselectall).setVisible(count == mAdapter.getCount());
					mMode.getMenu().findItem(R.id.item_selectall).setVisible(count != mAdapter.getCount());
					mMode.setSubtitle(String.valueOf(count));
				}
			}
		});

		GridView grid = (GridView) findViewById(R.id.grid);
		grid.setColumnWidth(itemWidth);
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// While selecting, a tap toggles the item; otherwise it opens an album at the
				// album level, or returns the tapped item inside an album.
				if (mMode != null) {
					mAdapter.toggleItem(view);
				} else if (mAlbum == null) {
					showAlbum(mGallery.get(position));
				} else {
					finishWithItems(mAdapter.getSelectedItem(position));
				}
			}
		});

		// Without this extra there is no long-press listener, so the action mode, and picking
		// several items, can't start.
		if (intent.getBooleanExtra("enable_multiselection", false)) {
			grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
					// A long press during selection only toggles, so no second action mode starts;
					// returning true consumes the press so no click follows it.
					if (mMode == null) {
						mMode = startActionMode(mSelection);
					}
					mAdapter.toggleItem(view);
					return true;
				}
			});
		}
	}

	@Override
	public void onGalleryLoaded() {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		if (mAlbum != null) {
			// Ends any selection before going back to the albums, so the album's checked items
			// don't stay selected.
			finishMultiselection();
			mAlbum = null;
			mStatusText.setText(R.string.picker_albums);
			mAdapter.setStorage(mGallery);
		} else {
			super.onBackPressed();
		}
	}

	private void showAlbum(final AlbumItem album) {
		mAlbum = album;
		mStatusText.setText(album.getName());
		mAdapter.setStorage(album);
	}

	private void finishWithItems(final ArrayList<Item> items) {
		Intent intent = new Intent();
		intent.putParcelableArrayListExtra("selected_items", items);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void finishMultiselection() {
		if (mMode != null) {
			mMode.finish();
		}
	}

	private final ActionMode.Callback mSelection = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
			mode.setTitle(R.string.am_selected_items);
			mode.setSubtitle(String.valueOf(mAdapter.getSelectedItemCount()));
			mode.getMenuInflater().inflate(R.menu.action, menu);
			// The action menu resource is shared with PreviewActivity, which drops the pick items;
			// here the remove item is dropped.
			menu.removeItem(R.id.item_remove);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
			return true;
		}

		@Override
		public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
			switch (item.getItemId()) {
			case R.id.item_pick:
				finishWithItems(mAdapter.getSelectedItems());
				return true;
			case R.id.item_selectall:
				mAdapter.selectAll(true);
				return true;
			case R.id.item_deselectall:
				mAdapter.selectAll(false);
				return true;
			default:
				return false;
			}
		}

		@Override
		public void onDestroyActionMode(final ActionMode mode) {
			// mMode is cleared before deselecting, so if the deselection reports a count of 0,
			// finishMultiselection finds no mode to finish again.
			mMode = null;
			mAdapter.selectAll(false);
		}
	};
}
