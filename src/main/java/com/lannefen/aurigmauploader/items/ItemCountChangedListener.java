package com.lannefen.aurigmauploader.items;

/**
 * Interface definition for a callback to be invoked when the count of items
 * is changed.
 */
public interface ItemCountChangedListener {

    /**
     * Called with the new item count and the total size of the items' files, in bytes.
     */
    void onItemCountChanged(int count, long totalBytes);
}
