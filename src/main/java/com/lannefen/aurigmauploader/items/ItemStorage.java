package com.lannefen.aurigmauploader.items;

import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A collection of {@linkplain Item items}.
 */
public interface ItemStorage extends Parcelable, Iterable<Item> {

    /**
     * Adds the {@code item} to this sequence.
     *
     * @param item The item to be added
     */
    void add(Item item);

    /**
     * Returns the number of items in this sequence.
     *
     * @return The number of items in this sequence
     */
    int getCount();

    /**
     * Returns the item at the specified {@code position} in this sequence.
     *
     * @param position Index of the item to return
     * @return The item at the specified position in this sequence
     */
    Item get(int position);

    /**
     * Returns the item with the specified {@code id} in this sequence.
     *
     * @param id The id of the item to return
     * @return The item with the specified id
     */
    Item get(long id);

    /**
     * Returns a {@link ArrayList} with all elements in this sequence
     *
     * @return The list whose elements are the elements of this sequence
     */
    ArrayList<Item> getAll();
}
