/*
 * Supports the camera screen: getTouchedRect turns a touch into both an on-screen square, drawn by
 * a DrawingfocusRect, and a focus area in camera coordinates. CameraPreview tracks whether the
 * preview runs, and getThumbnailBitmap hands thumbnail decoding to ImageStorage. The caller shows
 * the square through getTouchedRect, which also cancels any pending hide through setColor, and
 * later calls disappear to hide it.
 */
package com.lannefen.aurigmauploader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.lannefen.aurigmauploader.items.ImageStorage;

import java.io.IOException;

/**
 * Helpers of CameraActivity: the thumbnail strip's bitmaps, the tap-to-focus area, the preview and
 * the focus square.
 */
@SuppressWarnings("deprecation")
public final class CameraExtras {
	/** Half the side of a focus area, in the camera's -1000..1000 coordinates. */
	private static final int FOCUS_AREA_HALF = 100;
	/** Half the side of the focus square on screen, in dp. */
	private static final int FOCUS_RECT_HALF_DP = 35;

	private final Context mContext;

	public CameraExtras(Context context) {
		mContext = context;
	}

	/**
	 * Decodes the file subsampled so that its longer side is about the given size.
	 */
	public Bitmap getThumbnailBitmap(String path, int size) {
		return ImageStorage.getThumbnailBitmap(path, size);
	}

	/**
	 * Shows the focus square at the touch point and returns the point as a focus area in the
	 * camera's coordinates, which run from -1000 to 1000 across the surface.
	 */
	public Rect getTouchedRect(MotionEvent event, SurfaceView surfaceView, DrawingfocusRect focusRect) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		// The square's half side scales with screen density, e.g. 35 dp is 70 pixels at density 2.
		int half = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, FOCUS_RECT_HALF_DP,
				mContext.getResources().getDisplayMetrics());
		focusRect.mRect.set(x - half, y - half, x + half, y + half);
		focusRect.setColor(Color.WHITE);
		focusRect.setVisibility(View.VISIBLE);
		focusRect.invalidate();

		// Maps the touch onto -1000..1000: on a 480-pixel wide surface, x = 240 gives 240*2000/480
		// - 1000 = 0, and x = 10 gives 20000/480 = 41, so -959.
		int centerX = x * 2000 / surfaceView.getWidth() - 1000;
		int centerY = y * 2000 / surfaceView.getHeight() - 1000;
		// Each edge is clamped, so near a border the area shrinks instead of moving: centre -959
		// gives left -1059, clamped to -1000, and right -859.
		return new Rect(clamp(centerX - FOCUS_AREA_HALF), clamp(centerY - FOCUS_AREA_HALF),
				clamp(centerX + FOCUS_AREA_HALF), clamp(centerY + FOCUS_AREA_HALF));
	}

	private static int clamp(int value) {
		return Math.max(-1000, Math.min(1000, value));
	}

	/**
	 * Runs the camera's preview on a surface. A taken picture stops the preview until the next
	 * start.
	 */
	public static class CameraPreview {
		/**
		 * True only after startPreview has returned without an IOException; a failed start leaves
		 * it unchanged.
		 */
		private boolean mRunning = false;

		public CameraPreview(Context context) {
		}

		public void start(Camera camera, SurfaceHolder holder) {
			try {
				camera.setPreviewDisplay(holder);
				camera.startPreview();
				mRunning = true;
			} catch (IOException e) {
				Log.e("CameraPreview", "Cannot start the preview: " + e.getMessage());
			}
		}

		public boolean isRunning() {
			return mRunning;
		}

		public void onPictureTook() {
			mRunning = false;
		}
	}

	/**
	 * The focus square, drawn in its colour over the preview; disappear() hides it shortly after.
	 */
	public static class DrawingfocusRect extends View {
		private static final int DISAPPEAR_DELAY = 700;

		private final Rect mRect = new Rect();
		private final Paint mPaint = new Paint();
		private final Runnable mHide = new Runnable() {
			@Override
			public void run() {
				setVisibility(INVISIBLE);
			}
		};

		public DrawingfocusRect(Context context) {
			super(context);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(4);
			// Hidden until the first tap shows it.
			setVisibility(INVISIBLE);
		}

		public void setColor(int color) {
			mPaint.setColor(color);
			// Cancels a hide posted by an earlier disappear, so a square shown for a new tap isn't
			// hidden by the older timer.
			removeCallbacks(mHide);
		}

		public void disappear() {
			// DISAPPEAR_DELAY is in milliseconds.
			postDelayed(mHide, DISAPPEAR_DELAY);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawRect(mRect, mPaint);
		}
	}
}
