package com.lannefen.aurigmauploader.items;

/**
 * Interface definition for a callback to be invoked when the selection
 * is changed.
 */
public interface ItemSelectionListener {
    /**
     * Called with the number of checked top-level entries.
     */
    void onSelectionChanged(int count);
}
