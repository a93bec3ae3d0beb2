/*
 * Callback run on the main thread once a Gallery has loaded its albums.
 */
package com.lannefen.aurigmauploader.items;

public interface  GalleryLoadedListener {
	void onGalleryLoaded();
}
