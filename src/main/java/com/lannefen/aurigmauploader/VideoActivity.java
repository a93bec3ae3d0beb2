/*
 * Plays a video full screen in a VideoView with the standard media controls.
 */
package com.lannefen.aurigmauploader;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video at the intent's data.
 */
public final class VideoActivity extends Activity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		VideoView video = new VideoView(this);
		video.setMediaController(new MediaController(this));
		video.setVideoURI(getIntent().getData());
		setContentView(video);
		// Starts at once; the MediaController gives pause and seek.
		video.start();
	}
}
