/*
 * Full-screen camera screen that takes photos, writes each JPEG to external storage and returns
 * the saved locations and their EXIF orientations through its result intent. The surface callbacks
 * own the camera: surfaceCreated opens it, surfaceChanged applies every parameter and starts the
 * preview, and surfaceDestroyed releases it. Each capture, from the shutter button or the camera
 * key, goes through jpegCallback, which saves the file, records it in two parallel lists, adds a
 * thumbnail and picks the next file name. Touches give tap-to-focus and pinch zoom, and an
 * orientation listener turns the buttons and sets the JPEG rotation. Leaving without the OK path
 * removes the pictures taken.
 */
package com.lannefen.aurigmauploader;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannefen.aurigmauploader.CameraExtras.CameraPreview;
import com.lannefen.aurigmauploader.CameraExtras.DrawingfocusRect;
import com.lannefen.aurigmauploader.gui.SquareImageView;
import com.lannefen.aurigmauploader.properties.Settings;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class CameraActivity extends Activity implements SurfaceHolder.Callback {

	/**
	 * Null whenever the surface is gone; listeners, key handlers and the focus timer check it
	 * before use.
	 */
	private Camera mCamera;  
	private boolean isPreviewing = false;
	/**
	 * Set only by the OK button and only when photos are kept; onDestroy then leaves the pictures
	 * in place.
	 */
	private boolean isStatusOk = false;   
	/**
	 * Result code sent by the OK button together with mIntent, which carries EXTRAS and
	 * EXTRAS_ORIENT.
	 */
	public final static int RESULT_ADVANCE_CAMERA_OK = 555;
	public final static int RESULT_ADVANCE_CAMERA_CANCELED = 444;
	private Intent mIntent;
	private String mPath;
	/**
	 * The four-way EXIF orientation chosen from the last sensor reading; -1 until the first
	 * reading.
	 */
	private int mExifOrientation = -1;
	/**
	 * Starts at -2, a value no EXIF constant has, so the first reading always turns the buttons
	 * and sets the camera angle.
	 */
	private int mPreviousOrient = -2;
	/**
	 * Thumbnails kept so onResume can put them back if the layout comes back empty.
	 */
	private ArrayList<ImageView> mAttachedImages;
	/**
	 * One entry per capture: a content URI when photos are kept, otherwise a file path.
	 */
	private ArrayList<String> mPictureTakenPath;
	private ProgressBar mProgressBar;
	private LinearLayout mThumbNailLayout;
	private Parameters mParameters;
	private static Settings mSettings;
	private CameraPreview mCameraPreview;
	private DrawingfocusRect mDrawingfocusRect;
	private SurfaceView mSurfaceView;   
	private SurfaceHolder mSurfaceHolder;
	private CameraExtras mCameraExtras;
	private ImageButton btnShowTakenPictures;
	private ImageButton btnTakePicture;
	private ImageButton btnFlashAuto;
	private ImageButton btnFlashOff;
	private ImageButton btnFlashOn;
	private MyOrientationEventListener mOrientationListener;
	private TextView mCurrentFocusMode;
	private File mNoMediaFile;
	private boolean isRectShown;
	private boolean isTimerLocked;
	private int currentZoomLevel;

	/**
	 * Milliseconds after a successful tap-to-focus before refreshFocusMode restores continuous
	 * focus.
	 */
	public static final int RESET_FOCUS_MODE_DELAY = 3000;
	private TextView mFocusModeChanger;
	private ArrayList<String> mFocusModes = null;
	private int focusModeCount = 0;
	private int chosenFocusMode = 0;
	private final static String TAG = "CameraActivity";

	private float oldDistance;
	private float newDistance;
	/**
	 * Shared by the pinch handler and the zoom-out key, which both write it; the pinch handler
	 * reads it to decide whether more zoom is allowed.
	 */
	private int zoomValue;
	private int maxZoomLevel;
	/**
	 * True while more than one finger is down, so lifting the last finger of a pinch does not
	 * start tap-to-focus.
	 */
	private boolean lockFocus;
	private int mTouchesCount;
	private int eventAction;
	/**
	 * Parallel to mPictureTakenPath: entry i holds the EXIF orientation text of picture i.
	 */
	private ArrayList<String> mOrientationCorrector;
	private int mCameraDragged;
	/**
	 * Replaced after each successful focus, since a cancelled Timer cannot schedule again.
	 */
	private Timer mRefreshFocusModeTimer;
	/** The flash mode last chosen, which every surface change applies again. */
	private String mFlashMode = Camera.Parameters.FLASH_MODE_AUTO;
	/**
	 * Extra key for the list of EXIF orientation strings.
	 */
	public final static String EXTRAS_ORIENT = "OrintArray";

	/**
	 * Extra key for the list of saved paths or content URIs.
	 */
	public final static String EXTRAS = "ArrayString";

	/**
	 * Builds the views, wires the buttons and registers the surface callback; the camera itself is
	 * opened only when the surface exists.
	 */
	@Override
	@TargetApi(11)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mOrientationListener = new MyOrientationEventListener(CameraActivity.this);

		setContentView(R.layout.camera_surfaceview);

		hideStatusBar();
		getWindow().setFormat(PixelFormat.UNKNOWN);

		mAttachedImages = new ArrayList<ImageView> ();

		mPictureTakenPath = new ArrayList<String>();

		mOrientationCorrector = new ArrayList<String>();

		mSettings = new Settings(CameraActivity.this);

		mCameraExtras = new CameraExtras(getBaseContext());

		mCameraPreview = new CameraPreview(getApplicationContext());

		mDrawingfocusRect = new DrawingfocusRect(getApplicationContext());   

		mRefreshFocusModeTimer =  new Timer(); 

		LayoutParams layoutParamsForRect = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		// The focus square is drawn in a full-screen view laid over the camera layout.
		addContentView(mDrawingfocusRect, layoutParamsForRect);
		
		mFocusModeChanger = (TextView) findViewById(R.id.camera_focusModeTv);
		mCurrentFocusMode = (TextView) findViewById(R.id.camera_currentFocusMode);
		mFocusModeChanger.setVisibility(View.GONE);
		mCurrentFocusMode.setVisibility(View.GONE);
		mProgressBar = ((ProgressBar) findViewById(R.id.camera_progressBar)); 
		mProgressBar.setVisibility(View.INVISIBLE); 
		mThumbNailLayout = (LinearLayout) findViewById(R.id.camera_thumbnail_layout);

		btnTakePicture = (ImageButton) findViewById(R.id.camera_takePicture);
		btnTakePicture.setOnClickListener(takePictureButtonListener);

		btnShowTakenPictures = (ImageButton) findViewById(R.id.camera_showtakenPictures);
		btnShowTakenPictures.setOnClickListener(finishWithOkStatus);

		btnFlashAuto = (ImageButton) findViewById(R.id.camera_flashAuto);
		btnFlashOn = (ImageButton) findViewById(R.id.camera_flashon);
		btnFlashOff = (ImageButton) findViewById(R.id.camera_flashoff);  

		btnFlashAuto.setOnClickListener(onFlashButtonClick);
		btnFlashOn.setOnClickListener(onFlashButtonClick);
		btnFlashOff.setOnClickListener(onFlashButtonClick);

		// Only the button of the current flash mode is visible; auto matches the starting value of
		// mFlashMode.
		btnFlashAuto.setVisibility(View.VISIBLE);
		btnFlashOff.setVisibility(View.INVISIBLE);
		btnFlashOn.setVisibility(View.INVISIBLE);

		mSurfaceView = (SurfaceView) findViewById(R.id.camera_surfaceView);
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(this);
		// Camera preview on Android before 3.0 needs a push-buffers surface; later versions set
		// the type themselves.
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// One intent collects the extras across all captures and is returned by the OK button.
		mIntent = new Intent();

		createNoMediaFile();

		// Chooses the file name for the first capture.
		getPath();

	}

	/**
	 * Camera.open() opens the first back-facing camera; the maximum zoom read here bounds every
	 * later zoom step.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		mCamera = Camera.open();

		Camera.Parameters params = mCamera.getParameters();

		maxZoomLevel = params.getMaxZoom();

		isTimerLocked = false;

		// A null flash mode means the camera has no flash, so all three flash buttons stay hidden.
		if (params.getFlashMode() == null) {
			btnFlashAuto.setVisibility(View.INVISIBLE);
			btnFlashOff.setVisibility(View.INVISIBLE);
			btnFlashOn.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Runs after surfaceCreated and on every size change; the preview must be stopped before
	 * parameters such as preview size are changed.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		if (isPreviewing) {
			mCamera.stopPreview();
			isPreviewing = false;
		}

		if (mCamera != null) {

			setCameraParameters();   

			// The preview runs through CameraPreview, whose isRunning state gates every capture.
			mCameraPreview.start(mCamera, mSurfaceHolder);
			isPreviewing = true;
		}

	}

	/**
	 * Cancels the pending focus refresh first so its task does not touch the camera after release.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mRefreshFocusModeTimer != null) {
			mRefreshFocusModeTimer.cancel();
		}
		mCamera.release();
		mCamera = null;
		isPreviewing = false; 	
	}

	@Override
	public void onBackPressed() {
		// A visible progress bar means a capture is in progress, and back is ignored until it
		// ends.
		if (mProgressBar.getVisibility() != View.VISIBLE) {
			Intent intent = new Intent();
			if (mPictureTakenPath != null) {
				if (mPictureTakenPath.size() > 1) {
					intent.putExtra(EXTRAS, mPictureTakenPath);
				}   
			}  
			setResult(RESULT_ADVANCE_CAMERA_CANCELED); 

			if (mPictureTakenPath != null) {
				// Each stored entry is handed to File.delete and the outcome is only logged.
				for (String path: mPictureTakenPath) {
					File curFile = new File(path);
					boolean isDeleted = curFile.delete(); 
					Log.i(TAG, "isDeleted? " + isDeleted);
				}
			}

			super.onBackPressed();
		}
	}

	/**
	 * Unless the OK path marked the pictures kept, each stored entry is removed through the
	 * content resolver.
	 */
	@Override
	protected void onDestroy() {
		setResult(RESULT_ADVANCE_CAMERA_CANCELED); 
		if (mRefreshFocusModeTimer != null) {
			mRefreshFocusModeTimer.cancel();
		}
		if (!isStatusOk)  {
			if (mPictureTakenPath.size() > 0) {
				destroyTakenPicturesFromGallery();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// addView at index 0 for each saved thumbnail, oldest first, leaves the newest at the
		// front, the same order addThumbnailToScreen builds.
		if ((mThumbNailLayout.getChildCount() == 0) && (mAttachedImages.size() > 0)) {
			for (ImageView iView: mAttachedImages) {
				mThumbNailLayout.addView(iView, 0);
			}
		}

		// The listener runs only while the screen is in the foreground; onPause turns it off.
		mOrientationListener.enable();

		mProgressBar.setVisibility(View.INVISIBLE); 

		super.onResume();
	}

	@Override
	protected void onPause() {
		mOrientationListener.disable(); 

		super.onPause();
	}

	/**
	 * Each entry is parsed as a URI and deleted separately, so one failure is printed and the rest
	 * are still tried.
	 */
	private void destroyTakenPicturesFromGallery() {
		if (mPictureTakenPath != null) {
			for (int i = 0; i < mPictureTakenPath.size(); i++) {
				try {
					getContentResolver().delete(Uri.parse(mPictureTakenPath.get(i)), null, null); 
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Makes Pictures/Lannefen, which holds photos when they are not kept. mkdir and createNewFile
	 * do nothing if the entries already exist, and I/O errors are only printed.
	 */
	private void createNoMediaFile() {
		File tempDir;
		tempDir = new File(Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
				+ File.separator + "Lannefen");
		tempDir.mkdir();
		mNoMediaFile = new File(Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
				+ File.separator + "Lannefen" 
				+ File.separator + ".nomedia");
		try {
			mNoMediaFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must run while mPath still names the file just written; the square thumbnail is 60 dp wide
	 * and the newest goes to the front of the strip.
	 */
	@TargetApi(11)
	private void addThumbnailToScreen ()  { 
		SquareImageView image = new SquareImageView(CameraActivity.this);
		image.setPadding(10, 0, 0, 0);  
		image.setImageBitmap(mCameraExtras.getThumbnailBitmap(mPath, 
				dpToPixels(60)));
		image.setScaleType(ScaleType.CENTER_CROP);

		mAttachedImages.add(image);
		mThumbNailLayout.addView(image, 0); 		
	}

	/**
	 * Converts density-independent pixels with the screen metrics, for example 60 dp at density
	 * 2.0 gives 120 px.
	 */
	private int dpToPixels(int dp) {
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				dp,  
				getResources().getDisplayMetrics());
	}

	/**
	 * Animates on API 12 and up, sets the rotation at once on API 11, and does nothing on older
	 * versions.
	 */
	@SuppressLint("NewApi")
	private void rotateScreenButtonsByAngle (int angle) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			btnTakePicture.animate().rotation(angle);
			btnShowTakenPictures.animate().rotation(angle);
			btnFlashAuto.animate().rotation(angle);
			btnFlashOn.animate().rotation(angle);
			btnFlashOff.animate().rotation(angle);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				btnTakePicture.setRotation(angle);
				btnShowTakenPictures.setRotation(angle);
				btnFlashAuto.setRotation(angle);
				btnFlashOn.setRotation(angle);
				btnFlashOff.setRotation(angle);
			} 
		}
	}

	/**
	 * Kept photos go straight into Pictures, others into Pictures/Lannefen. Each name is the
	 * current time in milliseconds plus ".jpg".
	 */
	private void getPath() {
		if (mSettings.isCameraKeepTakenPhotos()) {
			mPath = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
					+ File.separator + System.currentTimeMillis() + ".jpg";
		} else {
			mPath = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
					+ File.separator + "Lannefen" + File.separator + System.currentTimeMillis() + ".jpg";
		}
	}

	/**
	 * Maps the EXIF orientation to a button angle: normal 0, rotate 90 gives -90, rotate 180 gives
	 * -180, rotate 270 gives 90; any other value leaves the buttons as they are.
	 */
	@TargetApi(12)
	private void rotateButtonsOnScreen () {
		if (mExifOrientation == ExifInterface.ORIENTATION_NORMAL) {
			rotateScreenButtonsByAngle(0);
		}
		if (mExifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			rotateScreenButtonsByAngle(-90);
		}    
		if (mExifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			rotateScreenButtonsByAngle(-180);
		}
		if (mExifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			rotateScreenButtonsByAngle(90);
		} 		
	}

	/**
	 * Captures only while the preview runs; the shutter callback shows the progress bar, which
	 * blocks back and OK until jpegCallback hides it.
	 */
	View.OnClickListener takePictureButtonListener = new View.OnClickListener() {public void onClick(View v) {
		if (mCameraPreview.isRunning()) {
			mCamera.takePicture(new ShutterCallback() {
				public void onShutter() {
					mProgressBar.setVisibility(View.VISIBLE);
				}
			}, null, jpegCallback);
			mCameraPreview.onPictureTook();
		}
	}
	};

	View.OnClickListener finishWithOkStatus = new View.OnClickListener() {
		public void onClick(View v) {
			if (mProgressBar.getVisibility() != View.VISIBLE) {  
				// When photos are not kept, isStatusOk stays false, so onDestroy still removes the
				// entries although the result is OK.
				if (mSettings.isCameraKeepTakenPhotos()) {
					isStatusOk = true;
				}
				setResult(RESULT_ADVANCE_CAMERA_OK, mIntent);  
				Log.i("Time","::" + mCamera.getParameters().flatten());
				finish();
			}
		}
	};

	/**
	 * Sets the rotation the camera records for the next JPEG; failures are only logged.
	 */
	private void setCameraAngle(int angle) {
		try {
			Camera.Parameters params = mCamera.getParameters();
			params.setRotation(angle);
			mCamera.setParameters(params); 
		} catch (Exception e)
		{	
			Crashlytics.log("Cannot specify a " +
					"Angle param to " + angle + 
					"\n\r" + e.getMessage());
		} 
	}    

	/**
	 * Each setter reads fresh parameters, changes one value and commits, so a refused value is
	 * logged and does not stop the others.
	 */
	private void setCameraJpegQuality(int quality) {
		try {
			Camera.Parameters params = mCamera.getParameters();
			params.setJpegQuality(quality);
			mCamera.setParameters(params); 
		} catch (Exception e)
		{
			Crashlytics.log("Cannot specify a " +
					"JpegQuality param to " + quality + 
					"\n\r" + e.getMessage());
		}
	}
	/**
	 * Width and height both 0 mean the widest supported size, for example 640x480, 3264x2448 and
	 * 1920x1080 give 3264x2448; equal widths keep the earlier entry.
	 */
	private void setCameraPictureSize(int width, int height) {
		try {
			Camera.Parameters params = mCamera.getParameters();
			if (width == 0 && height == 0) {
				List<Camera.Size> sizes = params.getSupportedPictureSizes();
				Camera.Size size = sizes.get(0);    
				for(int i=0;i< sizes.size();i++) 
				{ 
					if(sizes.get(i).width > size.width) 
						size = sizes.get(i); 
				}
				params.setPictureSize(size.width, size.height);
			} else {
				params.setPictureSize(width, height);
			}

			mCamera.setParameters(params);  
		} catch (Exception e)
		{
			Crashlytics.log("Cannot specify a " +
					"PictureSize param to " + width + "x" + height + 
					"\n\r" + e.getMessage());
		}
	}

	private void setCameraPreviewSize() {
		Camera.Size previewSize = null;
		try {
			Camera.Parameters params = mCamera.getParameters();
			// Supported sizes come from mParameters, so setCameraParameters must fill it before
			// this runs.
			List<Camera.Size> previewSizes = mParameters.getSupportedPreviewSizes();
			float closestRatio = Float.MAX_VALUE;

			int targetPreviewWidth = mSurfaceView.getWidth();
			int targetPreviewHeight = mSurfaceView.getHeight();

			float targetRatio = (float) targetPreviewWidth / targetPreviewHeight;
			for (Size candidateSize : previewSizes) {
				float whRatio = (float)candidateSize.width / candidateSize.height;
				// Keeps the size whose width-to-height ratio is closest to the surface view's, for
				// example a 1280x720 view (1.78) picks 1280x720 over 640x480 (1.33); on a tie the
				// earlier size wins.
				if (previewSize == null || Math.abs(targetRatio - whRatio) < Math.abs(targetRatio - closestRatio))
				{
					closestRatio = whRatio;
					previewSize = candidateSize;
				}
			}

			params.setPreviewSize(previewSize.width, previewSize.height); 
			mCamera.setParameters(params);
		} catch (Exception e) {
			if (previewSize != null) {
				Crashlytics.log("Cannot specify a " +
						"PreviewSize param to " + previewSize.width + "x" + previewSize.height +
						"\n\r" + e.getMessage());
			} else {
				Crashlytics.log("Cannot specify a " +
						"PreviewSize param." +
						"\n\r" + e.getMessage());
			}
		}
	}

	/**
	 * Does nothing when the camera reports no focus mode.
	 */
	private void setCameraFocusMode(String focusMode) {
		try {
			Camera.Parameters params = mCamera.getParameters();
			if (params.getFocusMode() != null) {
				params.setFocusMode(focusMode);
				// On API 14 and up the mode committed is continuous picture whatever is passed;
				// below that it is the given mode.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);   //Continuous picture -- only API 14 and upper
				} else {
					params.setFocusMode(focusMode);
				}
				mCamera.setParameters(params);   
			}
		} catch (Exception e) {
			Crashlytics.log("Cannot specify a " +
					"FocusMode param to " + focusMode +
					"\n\r" + e.getMessage());
		}
	}

	/**
	 * Skipped when the camera reports no scene mode.
	 */
	private void setCameraSceneMode(String sceneMode) {
		try {
			Camera.Parameters params = mCamera.getParameters();
			if (params.getSceneMode() != null) {
				params.setSceneMode(sceneMode);
				mCamera.setParameters(params); 
			}
		} catch (Exception e) 
		{
			Crashlytics.log("Cannot specify a " +
					"SceneMode param to " +  sceneMode + 
					"\n\r" + e.getMessage());
		}
	}

	/**
	 * The mode is stored before the camera is touched, so a refused value is still applied again
	 * on the next surface change.
	 */
	private void setCameraFlashMode(String flashMode) {
		mFlashMode = flashMode;
		try {
			Camera.Parameters params = mCamera.getParameters();
			if (params.getFlashMode() != null) {
				params.setFlashMode(flashMode);
				mCamera.setParameters(params); 
			}
		} catch (Exception e)
		{
			Crashlytics.log("Cannot specify a " +
					"FlashMode param to " +  flashMode + 
					"\n\r" + e.getMessage());
		}
	}

	/**
	 * Skipped when the camera reports no white balance.
	 */
	private void setCameraWhiteBalance(String whiteBalance) {
		try {
			Camera.Parameters params = mCamera.getParameters();  
			if (params.getWhiteBalance() != null) {
				params.setWhiteBalance(whiteBalance);
				mCamera.setParameters(params); 
			}
		} catch (Exception e)
		{
			Crashlytics.log("Cannot specify a " +
					"WhiteBalance param to " +  whiteBalance + 
					"\n\r" + e.getMessage());
		}
	}

	private void setCameraExposureCompensation(int compensation) {
		try {
			Camera.Parameters params = mCamera.getParameters(); 

			// Commits only when the current compensation is nonzero; at 0 the parameters stay as
			// they are.
			if (params.getExposureCompensation() != 0) {
				params.setExposureCompensation(compensation);
				mCamera.setParameters(params); 
			}
		} catch (Exception e) 
		{
			Crashlytics.log("Cannot specify a " +
					"ExposureCompensation param to " +  compensation + 
					"\n\r" + e.getMessage());
		}
	}

	/**
	 * Picks the highest supported preview frame rate, for example 15, 24 and 30 give 30.
	 */
	private void setCameraSupportedPreviewFrameRates() {
		try {
			Camera.Parameters params = mCamera.getParameters(); 

			Log.d("FrameRates", "framerates was : " + params.getSupportedPreviewFrameRates());

			List<Integer> frameRates = params.getSupportedPreviewFrameRates();  
			if (frameRates != null) {
				Integer max = Collections.max(frameRates);
				params.setPreviewFrameRate(max);
				mCamera.setParameters(params);
				Log.d("FrameRates", "frame rates now : " + max);
			}
			
		} catch (Exception e) 
		{
			Crashlytics.log("Cannot specify a " +
					"SupportedPreviewFrameRates param " +   
					"\n\r" + e.getMessage());
		}
	}

	/**
	 * Applies every setting in a fixed order each time the surface changes; each setter catches
	 * its own failure.
	 */
	@SuppressLint("NewApi")
	private void setCameraParameters() {
		// Snapshot read before any setter commits; setCameraPreviewSize takes its supported sizes
		// from it.
		mParameters = mCamera.getParameters();

		setCameraPictureSize(0, 0);
		setCameraPreviewSize();
		setCameraJpegQuality(100);
		setCameraFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		setCameraSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
		setCameraWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
		setCameraExposureCompensation(0);
		setCameraFlashMode(mFlashMode);
		setCameraSupportedPreviewFrameRates();
		 
		// Runs last and sets the first supported focus mode, so that is the mode in force after
		// this method.
		setFocusModeTv();
	} 


	/**
	 * Full-screen flag so the camera fills the whole display.
	 */
	private void hideStatusBar () {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);    		
	}

	/**
	 * Writes the JPEG to mPath, then records its EXIF orientation and its path or gallery URI. The
	 * two lists grow together, so index i in EXTRAS_ORIENT belongs to index i in EXTRAS.
	 */
	PictureCallback jpegCallback = new PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			FileOutputStream outStream = null;

			File file = new File(mPath);
			// Hiding the bar here re-enables back and OK once the picture has arrived.
			mProgressBar.setVisibility(View.INVISIBLE); 
			try {

				outStream = new FileOutputStream(file);
				try {
					outStream.write(data);
					outStream.flush();
				} finally {
					outStream.close();
				}

				Bitmap realImage = BitmapFactory.decodeFile(file.getAbsolutePath());

				ExifInterface exif = new ExifInterface(file.getAbsolutePath());
				if ("6".equalsIgnoreCase(exif.getAttribute(ExifInterface.TAG_ORIENTATION))) {
					realImage = rotateBitmap(realImage, 90);
				} else if ("8".equalsIgnoreCase(exif.getAttribute(ExifInterface.TAG_ORIENTATION))) {
					realImage = rotateBitmap(realImage, 270);
				} else if ("3".equalsIgnoreCase(exif.getAttribute(ExifInterface.TAG_ORIENTATION))) {
					realImage = rotateBitmap(realImage, 180);
				} 

				Log.i(TAG, "path: " + file.getAbsolutePath() );
				// Stores the EXIF orientation text, which may be null, and puts the whole list
				// into the result intent again.
				mOrientationCorrector.add(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
				mIntent.putExtra(EXTRAS_ORIENT, mOrientationCorrector);

				// This must run before getPath(), because the thumbnail is read from the current
				// mPath.
				addThumbnailToScreen();


				if (mSettings.isCameraKeepTakenPhotos()) { 
					// The file is inserted into the gallery before it is deleted, since
					// insertImage reads from mPath. After this, the stored entry is a content URI,
					// not a file path.
					String tempUri = MediaStore.Images.Media.insertImage(
							getContentResolver(), mPath, "title", "");

					Log.d("Time","tempUri: " + tempUri);

					mPictureTakenPath.add(tempUri);
					mIntent.putExtra(EXTRAS, mPictureTakenPath);
					if (file.exists()) {
						file.delete();
					}
				} else {
					mPictureTakenPath.add(mPath);
					mIntent.putExtra(EXTRAS, mPictureTakenPath);
				}
				// Picks a new time-based name so the next capture does not overwrite this one.
				getPath();
			} catch (FileNotFoundException e) {
				Log.d(TAG, e.getMessage());
			} catch (IOException e) {
				Log.d(TAG, e.getMessage());
			}  

			// Restarts the preview even when saving failed, so more photos can be taken.
			mCameraPreview.start(mCamera, mSurfaceHolder);
		}
	};
	/**
	 * Turns sensor degrees into one of four EXIF orientations and acts only when that choice
	 * changes.
	 */
	private class MyOrientationEventListener extends OrientationEventListener {

		@TargetApi(9)
		public MyOrientationEventListener(Context context) {
			super(context);  
		}

		@Override
		public void onOrientationChanged(int orientation) {

			if (mCamera != null) {
				try {
					Camera.Parameters newParam = mCamera.getParameters();
					// Shows the camera's current focus mode on every reading.
					mCurrentFocusMode.setVisibility(View.VISIBLE);
					mCurrentFocusMode.setText("Current focusMode: " + newParam.getFocusMode());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			mCameraDragged = mCameraDragged - orientation;
			mCameraDragged = mCameraDragged < 0 ? -mCameraDragged : mCameraDragged;

			// -1 means the device lies flat, and the last orientation is kept.
			if (orientation == -1) return; 

			Log.i("listener", String.valueOf(orientation));  
			int angle;
			// Buckets by degrees: above 45 up to 135 is rotate 180, above 135 up to 225 is rotate
			// 270, above 225 below 315 is normal, the rest is rotate 90; for example 100 gives 180
			// and 350 gives 90.
			if ((orientation > 45) && (orientation <= 135)) {
				mExifOrientation = ExifInterface.ORIENTATION_ROTATE_180;   
				angle = 180;
			} else {
				if ((orientation > 135) && (orientation <= 225)) {
					mExifOrientation = ExifInterface.ORIENTATION_ROTATE_270;
					angle = 270;
				} else {
					if ((orientation > 225) && (orientation < 315)){
						mExifOrientation=ExifInterface.ORIENTATION_NORMAL;
						angle = 0;
					} else {
						mExifOrientation=ExifInterface.ORIENTATION_ROTATE_90;
						angle = 90;
					} 
				}
			}

			// Buttons turn and the camera angle is set only on a change of bucket, not on every
			// reading.
			if (mPreviousOrient != mExifOrientation) {

				rotateButtonsOnScreen(); 

				if (mCamera != null) {
					Log.i(TAG, "camera parameters set");
					setCameraAngle(angle);

					mPreviousOrient = mExifOrientation;
				} else {
					Log.i(TAG, "camera parameters NOT set");
					// With no camera, -1 matches none of the four orientations, so the next
					// reading tries again.
					mPreviousOrient = -1;
				} 
			}
		}	
	}

	/**
	 * Rotates about the origin with filtering; createBitmap returns a new bitmap of the rotated
	 * size.
	 */
	private static Bitmap rotateBitmap(Bitmap bitmap, int degree) { 
		int w = bitmap.getWidth(); 
		int h = bitmap.getHeight(); 
		Matrix mtx = new Matrix(); 
		mtx.postRotate(degree); 
		return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true); 
	} 

	/**
	 * Hardware keys for focus, zoom, volume and camera are handled here; only the zoom and volume
	 * branches return early, so they skip the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			// Starts auto focus; the callback draws the square green or red.
			case KeyEvent.KEYCODE_FOCUS:
				if (mCamera != null) {
					mCamera.autoFocus(mAutoFocusCallback);
				}
				break;
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_ZOOM_IN:
			{
				if (mCamera != null) {
					Camera.Parameters newParam = mCamera.getParameters();

					int  zoomValue = newParam.getZoom();
					// Each key press steps by a tenth of the maximum zoom, at least 1, clamped to
					// 0..max. With max 30 the step is 3, and 28 goes to 30. With a maximum below 10
					// the step is 1.
					zoomValue = zoomValue + Math.max(1, maxZoomLevel/10);

					if (zoomValue < maxZoomLevel) {
						newParam.setZoom(zoomValue); 
					} else {
						newParam.setZoom(maxZoomLevel); 
					}

					mCamera.setParameters(newParam);
				}
				// Returning here consumes the volume keys, so they zoom instead of changing the
				// volume.
				return result;	
			}
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_ZOOM_OUT:
			{
				if (mCamera != null) {
					Camera.Parameters newParam = mCamera.getParameters();


					// Writes the shared zoomValue field.
					zoomValue = newParam.getZoom();
					zoomValue = zoomValue - Math.max(1, maxZoomLevel/10);


					// Clamped at 0, for example with maximum 30 a zoom of 2 minus a step of 3
					// gives 0.
					if (zoomValue > 0) {
						newParam.setZoom(zoomValue);
					} else {
						newParam.setZoom(0);
					}

					mCamera.setParameters(newParam);
				}
				return result;
			}
			// No shutter callback is passed, so the progress bar does not appear for key captures.
			case KeyEvent.KEYCODE_CAMERA:
				if (mCameraPreview.isRunning()) {
					mCamera.takePicture(null, null, jpegCallback);
					mCameraPreview.onPictureTook(); 
				}
				break;
			}
		}
		// Focus, camera and any other keys also go to the default handler.
		result = super.onKeyDown(keyCode, event);
		return result;
	}

	/**
	 * Cycles auto to on to off to auto; the visible button always names the mode just set.
	 */
	View.OnClickListener onFlashButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.camera_flashoff:
				btnFlashAuto.setVisibility(View.VISIBLE);
				btnFlashOff.setVisibility(View.INVISIBLE);
				btnFlashOn.setVisibility(View.INVISIBLE);
				setCameraFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
				break;
			case R.id.camera_flashAuto:
				btnFlashAuto.setVisibility(View.INVISIBLE);
				btnFlashOff.setVisibility(View.INVISIBLE);
				btnFlashOn.setVisibility(View.VISIBLE);
				setCameraFlashMode(Camera.Parameters.FLASH_MODE_ON);   

				break;
			case R.id.camera_flashon:
				btnFlashAuto.setVisibility(View.INVISIBLE);
				btnFlashOff.setVisibility(View.VISIBLE);
				btnFlashOn.setVisibility(View.INVISIBLE);
				setCameraFlashMode(Camera.Parameters.FLASH_MODE_OFF);   

				break;   
			}
		}
	};  

	/**
	 * On success draws the square green, restarts the preview and schedules continuous focus to
	 * return after the delay; on failure draws it red.
	 */
	private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
		@TargetApi(12)
		public void onAutoFocus(boolean success, Camera camera) {
			if (camera != null) {  
				if (success) {
					Log.i("tap_to_focus","success!");
					Camera.Parameters newParam = camera.getParameters();
					mDrawingfocusRect.setColor(Color.GREEN);   
					mDrawingfocusRect.invalidate();   

					mDrawingfocusRect.disappear();
					camera.setParameters(newParam);

					camera.startPreview();   

					// A cancelled Timer cannot schedule again, so the old one is cancelled and
					// replaced.
					mRefreshFocusModeTimer.cancel();
					mRefreshFocusModeTimer = new Timer(); 

					// The task runs on the Timer's own thread and refreshes focus only while the
					// camera exists and the preview runs.
					mRefreshFocusModeTimer.schedule(new TimerTask() {

						@Override
						public void run() {
							Log.d("FocusTimer", "FocusTimer!");

							if (mCamera != null) {
								if (mCamera.getParameters() != null) {  
									if (isPreviewing) {
										refreshFocusMode();
										isTimerLocked = true;
									}
								}
							} 
						}
					}, RESET_FOCUS_MODE_DELAY);  
				} else {
					mDrawingfocusRect.setColor(Color.RED); 
					mDrawingfocusRect.invalidate();  
					mDrawingfocusRect.disappear();
					Log.i("tap_to_focus","fail!");   
				}
				// Cleared on both outcomes, once the square has been told to disappear.
				isRectShown = false;  
			}
		}
	};

	/**
	 * The touched rectangle becomes both focus and metering area, then a single auto focus runs.
	 */
	@TargetApi(14)
	private void focusOnTouch(MotionEvent event) {
		Log.d("debug", "event: " + event.getX() + " : " + event.getY());
		if (mCamera != null) {

			// Stops any focus run still in progress before the new area is set.
			mCamera.cancelAutoFocus();
			Camera.Parameters newParam = mCamera.getParameters();

			Rect focusRect = mCameraExtras.getTouchedRect(event, mSurfaceView, mDrawingfocusRect);

			newParam.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

			List<Area> focusList = new ArrayList<Camera.Area>();
			// 1000 is the highest weight a camera area accepts.
			Area focusArea = new Area(focusRect, 1000);
			focusList.add(focusArea);
			// Areas are set only when the camera supports at least one, since other cameras refuse
			// them.
			if (newParam.getMaxNumFocusAreas() > 0) {
				newParam.setFocusAreas(focusList);
			}

			if (newParam.getMaxNumMeteringAreas() > 0) {
				newParam.setMeteringAreas(focusList);
			}

			try {
				mCamera.setParameters(newParam);  
				mCamera.autoFocus(mAutoFocusCallback);
			} catch (RuntimeException e) {
				// Refused while a picture is taken, or by a camera without auto focus: the square
				// goes as after a failed focus.
				mDrawingfocusRect.disappear();
				Crashlytics.log("Cannot focus on the touched area" +
						"\n\r" + e.getMessage());
			}
		}
	}


	/**
	 * Restores continuous picture focus and meters a small square just up and left of the frame
	 * centre.
	 */
	@SuppressLint("NewApi")
	private void refreshFocusMode() {
		setCameraFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

		// Read after setCameraFocusMode has committed, so the focus mode it set is kept.
		Camera.Parameters newParam = mCamera.getParameters();

		List<Area> focusList = new ArrayList<Camera.Area>();
		// Camera area coordinates run from -1000 to 1000, so this rectangle is 100 units wide next
		// to the centre.
		Area focusArea = new Area(new Rect (-100,-100,0,0), 1000);
		focusList.add(focusArea);
		if (newParam.getMaxNumMeteringAreas() > 0) {
			newParam.setMeteringAreas(focusList);
		}

		mCamera.setParameters(newParam);  

		isTimerLocked = false;
	}

	/**
	 * Handles tap-to-focus and two-finger pinch zoom; the event is then passed on to the default
	 * handler.
	 */
	public boolean onTouchEvent(MotionEvent event) { 
		mTouchesCount = event.getPointerCount();
		// Any multi-touch sets the lock, which blocks focus until ACTION_UP below clears it.
		if (mTouchesCount > 1) lockFocus = true;

		// The focus check runs before the ACTION_UP case resets the lock, so the lift that ends a
		// pinch does not focus.
		if ((event.getAction() == MotionEvent.ACTION_UP) && (!lockFocus)) {  
			focusOnTouch(event);
		}

		eventAction = event.getAction() & MotionEvent.ACTION_MASK;

		switch (eventAction) { 
		// A second finger records the starting zoom and finger distance, then falls through to
		// compute the new zoom.
		case MotionEvent.ACTION_POINTER_DOWN:              
			if (mTouchesCount == 2) {
				Camera.Parameters newParams = mCamera.getParameters();
				currentZoomLevel = newParams.getZoom();

				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				oldDistance = (float) Math.sqrt(x * x + y * y);     
			}
			// falls through to the pinch handling
		case MotionEvent.ACTION_MOVE:
			mTouchesCount = event.getPointerCount();
			if (mTouchesCount == 2) {

				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				newDistance = (float) Math.sqrt(x * x + y * y);  

				if (newDistance > oldDistance) {

					if (zoomValue < maxZoomLevel) {
						float res = newDistance - oldDistance;
						res = res / 500;  
						Camera.Parameters newParams = mCamera.getParameters();
						// Zoom grows by the maximum times the extra distance over 500 px, for
						// example maximum 30, start 5 and 250 px wider gives 5 + 15 = 20, capped
						// at the maximum.
						zoomValue = (int) (currentZoomLevel + maxZoomLevel * res);

						Log.d("zoom", "zoomValue " + zoomValue);

						if (zoomValue > maxZoomLevel) {
							zoomValue = maxZoomLevel;
						}
						Log.d("zoom", "zoomLevel " + zoomValue);

						// Smooth zoom is used when supported, otherwise the zoom is set directly
						// and the preview restarted.
						if (newParams.isZoomSupported() && 
								newParams.isSmoothZoomSupported()) {
							mCamera.startSmoothZoom(zoomValue);  
						} else {
							if (newParams.isZoomSupported() && 
									!newParams.isSmoothZoomSupported()) {
								newParams.setZoom(zoomValue);
								mCamera.setParameters(newParams);  

								mCamera.setParameters(newParams); 
								mCamera.startPreview();
							}
						}
					} 
				} else {
					// Pinching in lowers zoom the same way, for example start 5 and 100 px closer
					// with maximum 30 gives 5 - 6, clamped to 0.
					if (zoomValue >= 0) {
						float res = newDistance - oldDistance; 
						if (res < 0) {
							res = -res;
						} 
						Log.d("zoom", "res: " + res); 
						res = res / 500;   
						Camera.Parameters newParams = mCamera.getParameters();
						zoomValue = (int) (currentZoomLevel - maxZoomLevel * res);

						Log.d("zoom", "zoomValue " + zoomValue);
						if (zoomValue < 0) zoomValue = 0;
						Log.d("Camera", "zoomLevel " + zoomValue); 
						if (newParams.isZoomSupported() && 
								newParams.isSmoothZoomSupported()) {
							mCamera.startSmoothZoom(zoomValue);
						} else {
							if (newParams.isZoomSupported() && 
									!newParams.isSmoothZoomSupported()) {
								newParams.setZoom(zoomValue);
								mCamera.setParameters(newParams);   
								mCamera.setParameters(newParams);
								mCamera.startPreview(); 
							}
						}
					} 
				}
			}
			break;
		// Lifting the last finger resets the pinch state and the focus lock.
		case MotionEvent.ACTION_UP: 
			mTouchesCount = 0;
			oldDistance = 0; 
			newDistance = 0;  
			lockFocus = false;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			break;   
		}
		return super.onTouchEvent(event);  
	}     

	/**
	 * Lists the supported focus modes, applies the first and lets each tap on the label step to
	 * the next.
	 */
	private void setFocusModeTv() {
		if (mCamera != null) {    
			mFocusModeChanger.setVisibility(View.VISIBLE);
			Camera.Parameters newParam = mCamera.getParameters();
			mFocusModes = (ArrayList<String>) newParam.getSupportedFocusModes();
			Log.d("", "modes:" + mFocusModes.toString()); 
			focusModeCount = mFocusModes.size();

			// The index starts again at 0 on every surface change, matching the mode applied just
			// below.
			chosenFocusMode = 0;    

			mFocusModeChanger.setText(mFocusModes.get(0));
			newParam.setFocusMode(mFocusModes.get(0));
			mCamera.setParameters(newParam); 


			mFocusModeChanger.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { 
					// Wraps to the first mode after the last, for example with three modes 0, 1, 2
					// and then 0.
					chosenFocusMode = chosenFocusMode + 1;
					if (focusModeCount <= chosenFocusMode) {
						chosenFocusMode = 0;
					}

					Camera.Parameters newParam = mCamera.getParameters();
					mFocusModeChanger.setText(mFocusModes.get(chosenFocusMode));
					newParam.setFocusMode(mFocusModes.get(chosenFocusMode));
					mCamera.setParameters(newParam);   
				}
			});
		}
	}

}
