/*
 * Groups media items under one album id and name, keeping them in insertion order. The album takes
 * its video flag and thumbnails from its first item, so an empty album reports not-video, a null
 * thumbnail and thumbnail id 0. It goes into a Parcel after the base Item fields, as the name and
 * then the typed item list.
 */
package com.lannefen.aurigmauploader.items;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;

public final class AlbumItem extends Item implements ItemStorage {
	private final String mName;

	private final ArrayList<Item> mItems = new ArrayList<Item>();

	AlbumItem(long id, String name) {
		super(id);
		mName = name;
	}

	/**
	 * Reads in the same order writeToParcel writes: base fields, name, then items; changing one
	 * side alone garbles everything after it in the parcel.
	 */
	private AlbumItem(Parcel in) {
		super(in);
		mName = in.readString();
		in.readTypedList(mItems, Item.CREATOR);
	}

	public String getName() {
		return mName;
	}

	@Override
	public boolean isVideo() {
		return mItems.size() > 0 ? mItems.get(0).isVideo() : false;
	}

	@Override
	public Bitmap getThumbnail(ContentResolver cr, int type) {
		return mItems.size() > 0 ? mItems.get(0).getThumbnail(cr, type) : null;
	}

	@Override
	public long getThumbnailsId() {
		return mItems.size() > 0 ? mItems.get(0).getThumbnailsId() : 0;
	}

	/**
	 * Returns the live list, so a caller that changes it changes the album.
	 */
	public ArrayList<Item> getAll() {
		return mItems;
	}

	public Item get(int pos) {
		return mItems.get(pos);
	}

	public Item get(long id) {
		for (Item item : mItems) {
			if (item.getId() == id) {
				return item;
			}
		}
		return null;
	}

	public int getCount() {
		return mItems.size();
	}

	public void add(Item item) {
		mItems.add(item);
	}

	@Override
	public Iterator<Item> iterator() {
		return mItems.iterator();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(mName);
		out.writeTypedList(mItems);
	}

	final static Parcelable.Creator<AlbumItem> CREATOR = new Parcelable.Creator<AlbumItem>() {
		@Override
		public AlbumItem createFromParcel(Parcel in) {
			return new AlbumItem(in);
		}

		@Override
		public AlbumItem[] newArray(int size) {
			return new AlbumItem[size];
		}
	};
}
