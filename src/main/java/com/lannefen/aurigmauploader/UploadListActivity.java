/*
 * Keeps a list of photos and videos to upload, shown in a grid, and fills it from a picker, the
 * system camera, a custom CameraActivity or hardware keys; the results come back through
 * onActivityResult. Settings decide which media types are allowed, the min and max counts, license
 * and version checks, and the upload target. Uploads run in an Uploader whose callbacks
 * (onStartUpload, onProgress, onComplete, onError) drive managed dialogs. The Uploader survives
 * configuration changes through onRetainNonConfigurationInstance, and all other state goes through
 * the saved-instance Bundle. The list is written as JSON on pause and read back by restoreSettings
 * when the launch URI matches the stored one.
 */
package com.lannefen.aurigmauploader;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lannefen.aurigmauploader.gui.DialogFactory;
import com.lannefen.aurigmauploader.gui.UploadDialog;
import com.lannefen.aurigmauploader.items.Gallery;
import com.lannefen.aurigmauploader.items.ImageStorage;
import com.lannefen.aurigmauploader.items.ItemAdapter;
import com.lannefen.aurigmauploader.items.ItemCountChangedListener;
import com.lannefen.aurigmauploader.items.ItemSelectionListener;
import com.lannefen.aurigmauploader.items.UploadList;
import com.lannefen.aurigmauploader.licensing.StandardLicenseVerifier;
import com.lannefen.aurigmauploader.properties.Settings;
import com.lannefen.aurigmauploader.upload.UploadListener;
import com.lannefen.aurigmauploader.upload.Uploader;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements UploadListener so that a running Uploader reports start, progress, completion and
 * errors back to this activity.
 */
public final class UploadListActivity extends SherlockActivity implements UploadListener {
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. REQUEST_PHOTO is
	 * shared by the system camera, the key-triggered capture and CameraActivity, while
	 * REQUEST_HIDDEN_PHOTO marks a capture into the plain file made by requestPhoto.
	 */
	private static final int REQUEST_PICKER = 10;
	private static final int REQUEST_PHOTO = 11;
	private static final int REQUEST_VIDEO = 12;
	private static final int REQUEST_PREVIEW = 13;
	private static final int REQUEST_SETTINGS = 14;
	private static final int REQUEST_HIDDEN_PHOTO = 15;

	/**
	 * Bundle keys written in onSaveInstanceState and read in onCreate, one per field.
	 */
	private static final String KEY_NEWPHOTO = "newphoto";
	private static final String KEY_REDIRECT_DELAY = "delay";
	private static final String KEY_REDIRECT_URL = "redirect_url";
	private static final String KEY_ERROR_TYPE = "error_type";
	private static final String KEY_ERROR_MESSAGE = "message";
	private static final String KEY_STATUS_TEXT = "status_text";
	private static final String KEY_UPLOAD_LIST = "upload_list";
	private static final String KEY_IS_MULTISELECTION = "is_multiselection";
	private static final String KEY_PHOTO_PATH = "photo_path";
	private static final String KEY_IS_FILE_CREATED = "is_file_created";

	/**
	 * Managed dialog ids built in onCreateDialog; several cases return null when their condition
	 * no longer holds, so showDialog then displays nothing.
	 */
	private static final int DIALOG_UPLOAD = 100;
	private static final int DIALOG_REDIRECT = 101;
	private static final int DIALOG_UPLOAD_ERROR = 102;
	private static final int DIALOG_LICENSE_ERROR = 103;
	private static final int DIALOG_NO_INTERNET = 104;
	private static final int DIALOG_MAX_LIMIT = 105;
	private static final int DIALOG_MIN_VERSION = 106;
	private static final int DIALOG_DEVELOPMENT_VERSION = 107;
	private static final int DIALOG_STAGING_VERSION = 108;
	private static final int DIALOG_VALIDATION = 109;
	private static final int DIALOG_SESSION_TIMEOUT = 110;



	private UploadList mList;
	private ItemAdapter mAdapter;
	private ImageStorage mImageStorage;
	private Settings mSettings;
	private ActionMode mMode;
	private TextView mStatusText;
	private Menu mMenu;
	/**
	 * Set only when DIALOG_UPLOAD is built; onProgress writes the percentage into it.
	 */
	private UploadDialog mUploadDialog;	
	/**
	 * True from onCreate, onResume or onNewIntent until onPause; while false, onCreateDialog
	 * builds no dialog at all.
	 */
	private boolean mIsRunning = false;
	/**
	 * Media store entry created before the system camera starts; the REQUEST_PHOTO result either
	 * adds it to the list or deletes it.
	 */
	private Uri mNewPhotoUri = null;
	/**
	 * Countdown value copied from settings in onComplete and lowered one step per
	 * decreaseRedirectDelay call.
	 */
	private int mRedirectDelay = 0;
	private String mRedirectUrl = null;
	private String mErrorMessage = null;
	/**
	 * Result of StandardLicenseVerifier.verify: 0 shows no license dialog, and a value above 1
	 * blocks uploads in beforeUpload and updateMenu unless the settings are standalone.
	 */
	private int mLicenseErrorType = 0;
	private boolean mIsMultiselection = false;
	/**
	 * State of the plain-file capture started by requestPhoto. It is kept in the Bundle because
	 * the activity can be recreated while the camera app is in front.
	 */
	private boolean mIsFileCreated = false;
	private Uploader mUploader = null;
	private String mPhotoPath;
	private File mFile;

	/**
	 * Builds settings and storage, picks up a retained Uploader, restores or creates the list, and
	 * wires the grid and selection listeners; restoreSettings runs only on a fresh start.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Crash reporting is initialised first so that errors in the rest of onCreate are
		// captured.
		Fabric.with(this, new Crashlytics());

		setContentView(R.layout.main);
		mIsRunning = true;

		mSettings = new Settings(this);
		mImageStorage = new ImageStorage(this);

		// Uploader retained across configuration changes
		mUploader = (Uploader) getLastNonConfigurationInstance();
		// Re-attaches the listener so callbacks from an upload still running are delivered to this
		// new instance rather than the destroyed one.
		if (mUploader != null) {
			mUploader.setListener(this);
		}

		mStatusText = (TextView) findViewById(R.id.status_text);

		boolean isMultiselection = false;
		if (savedInstanceState != null) {
			mNewPhotoUri = savedInstanceState.getParcelable(KEY_NEWPHOTO);
			mRedirectDelay = savedInstanceState.getInt(KEY_REDIRECT_DELAY);
			mRedirectUrl = savedInstanceState.getString(KEY_REDIRECT_URL);
			mErrorMessage = savedInstanceState.getString(KEY_ERROR_MESSAGE);
			mLicenseErrorType = savedInstanceState.getInt(KEY_ERROR_TYPE);
			mStatusText.setText(savedInstanceState.getString(KEY_STATUS_TEXT));
			mList = savedInstanceState.getParcelable(KEY_UPLOAD_LIST);
			// A list restored from a parcel has no context, so it must get one before any other
			// call.
			mList.initContext(this);
			isMultiselection = savedInstanceState.getBoolean(KEY_IS_MULTISELECTION);
			// The system camera may still be writing into this file.
			mPhotoPath = savedInstanceState.getString(KEY_PHOTO_PATH);
			mFile = mPhotoPath == null ? null : new File(mPhotoPath);
			mIsFileCreated = savedInstanceState.getBoolean(KEY_IS_FILE_CREATED);
		} else {
			mStatusText.setText(R.string.status_text_empty);
			mList = new UploadList(this);
		}

		// Recomputes the status text on every count change, ends any multiselection, and refreshes
		// the menu because the upload item's enabled state depends on the counts.
		mList.setListener(new ItemCountChangedListener() {

			@Override
			public void onItemCountChanged(final int count, final long bytes) {
				if (mList.isEmpty()) {
					mStatusText.setText(R.string.status_text_empty);
				} else {
					// Integer division truncates, then sizes of 1024 KB or more switch to MB with
					// two decimals; e.g. 3,500,000 bytes gives 3417 KB, then 3417 / 1024.0 = 3.34
					// MB. Locale.US keeps the decimal point a dot.
					int kbytes = (int) (bytes / 1024);
					String size;
					if (kbytes < 1024) {
						size = String.format(Locale.US, "%d %s", kbytes, getString(R.string.kb_text));
					} else {
						float mbytes = kbytes / 1024.0f;
						size = String.format(Locale.US, "%.2f %s", mbytes, getString(R.string.mb_text));
					}
					mStatusText.setText(String.format(getString(R.string.status_text), count, size));
				}
				finishMultiselection();
				updateMenu();
				mAdapter.notifyDataSetChanged();
			}
		});

		// The same item width sizes the adapter cells and the grid columns, so the thumbnails fill
		// their columns exactly.
		final int itemWidth = PickerActivity.getItemSize(this);
		mAdapter = new ItemAdapter(this, mList, mImageStorage);
		mAdapter.setItemWidth(itemWidth);
		mAdapter.setItemListener(new ItemSelectionListener() {

			@Override
			public void onSelectionChanged(final int count) {
				// Zero selected ends the action mode; otherwise only one of select-all and
				// deselect-all is shown, e.g. with 5 of 5 selected only deselect-all is visible.
				if (count == 0) {
					finishMultiselection();
				} else if (mMode != null) {
					mMode.getMenu().findItem(R.id.item_deselectall).setVisible(count == mAdapter.getCount());
					mMode.getMenu().findItem(R.id.item_selectall)
							.setVisible(count != mAdapter.getCount());
					mMode.setSubtitle(String.valueOf(count));
				}
			}
		});

		// Skipped on recreation, because the list, error and dialog state then come from the
		// Bundle and re-running it could reset the session or show its dialogs again.
		if (savedInstanceState == null) {
			restoreSettings();
		}

		GridView grid = (GridView) findViewById(R.id.grid);
		grid.setColumnWidth(itemWidth);
		grid.setAdapter(mAdapter);

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// During multiselection a tap toggles the item; otherwise the whole list and the
				// position go to PreviewActivity, whose OK result replaces the list.
				if (mIsMultiselection) {
					mAdapter.toggleItem(view);
				} else {
					Intent intent = new Intent(UploadListActivity.this, PreviewActivity.class);
					intent.putExtra("position", position);
					intent.putExtra("items", mList);
					startActivityForResult(intent, REQUEST_PREVIEW);
				}
			}
		});

		grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// startMultiselection also returns true when the mode is already active, so a long
				// press during selection toggles that item too.
				if (startMultiselection()) {
					mAdapter.toggleItem(view);
				}
				return true;
			}
		});

		// The logo on the Action Bar
		final LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.logo, grid, false);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(view);

		// Reopens the action mode if it was open before recreation; this comes after the adapter
		// exists because onCreateActionMode reads its selected count.
		if (isMultiselection) {
			startMultiselection();
		}
	}

	/**
	 * A relaunch into the running instance ends the selection; only VIEW intents, or any intent
	 * when the settings are not standalone, replace the intent and rerun restoreSettings.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		mIsRunning = true;
		finishMultiselection();

		String action = intent.getAction();
		if (action != null && (action.equals(Intent.ACTION_VIEW) || !mSettings.isStandalone())) {
			setIntent(intent);
			restoreSettings();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		mIsRunning = true;
		mList.validate();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Persists the list so that restoreSettings can read it back through readFromJson on a
		// later launch with the same URI.
		if (mList != null) {
			mList.writeToJson();
		}

		mIsRunning = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The upload is cancelled only when the activity is really finishing; on a configuration
		// change the Uploader passes to the new instance.
		if (isFinishing()) {
			if (mUploader != null) {
				mUploader.cancel(true);
				mUploader = null;
			}
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelable(KEY_NEWPHOTO, mNewPhotoUri);
		outState.putInt(KEY_REDIRECT_DELAY, mRedirectDelay);
		outState.putString(KEY_REDIRECT_URL, mRedirectUrl);
		outState.putString(KEY_ERROR_MESSAGE, mErrorMessage);
		outState.putInt(KEY_ERROR_TYPE, mLicenseErrorType);
		outState.putString(KEY_STATUS_TEXT, mStatusText.getText().toString());
		outState.putParcelable(KEY_UPLOAD_LIST, mList);
		outState.putBoolean(KEY_IS_MULTISELECTION, mIsMultiselection);
		outState.putString(KEY_PHOTO_PATH, mPhotoPath);
		outState.putBoolean(KEY_IS_FILE_CREATED, mIsFileCreated);
	}
	
	/**
	 * Handed to the next instance, which takes it back in onCreate through
	 * getLastNonConfigurationInstance.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return mUploader;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);
		mMenu = menu;

		// Devices without a camera lose the capture item entirely.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			menu.removeItem(R.id.item_capture);
		}

		// Needed here because updateMenu does nothing until mMenu is set.
		updateMenu();
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.item_add:
			// conditions[0] allows images and conditions[1] allows videos; the picker opens only
			// if at least one is allowed and is told which types to show.
			boolean[] conditions = checkLimits();
			if (conditions[0] || conditions[1]) {
				Intent intent = new Intent(UploadListActivity.this, PickerActivity.class);
				intent.putExtra("show_image", conditions[0]);
				intent.putExtra("show_video", conditions[1]);
				intent.putExtra("enable_multiselection", mSettings.isMultiselection());
				startActivityForResult(intent, REQUEST_PICKER);
			}
			break;
		case R.id.item_capture:
			// Both sub-items are hidden first and shown only when settings enable both types, each
			// one enabled by its own limit; otherwise no submenu appears and the single allowed
			// type starts at once, e.g. images only with room left gives {true, false} and calls
			// requestPhoto.
			item.getSubMenu().findItem(R.id.subitem_photo).setVisible(false);
			item.getSubMenu().findItem(R.id.subitem_video).setVisible(false);
			conditions = checkLimits();
			if (conditions[0] || conditions[1]) {
				if (mSettings.isImageEnabled() && mSettings.isVideoEnabled()) {
					item.getSubMenu().findItem(R.id.subitem_photo).setVisible(true);
					item.getSubMenu().findItem(R.id.subitem_video).setVisible(true);
					item.getSubMenu().findItem(R.id.subitem_photo).setEnabled(conditions[0]);
					item.getSubMenu().findItem(R.id.subitem_video).setEnabled(conditions[1]);
				} else {
					if (conditions[0]) {
						requestPhoto();
					} else if (conditions[1]) {
						requestVideo();
					}
				}
			}
			break;
		case R.id.subitem_photo:
			requestPhoto();
			break;
		case R.id.subitem_video:
			requestVideo();
			break;
		case R.id.item_upload:
			// beforeUpload may show a dialog instead; the development and staging dialogs start
			// the upload themselves when cancelled.
			if (beforeUpload()) {
				startUpload();
			}
			break;
		case R.id.item_settings: {
			Intent intent = new Intent(UploadListActivity.this, SettingsActivity.class);
			startActivityForResult(intent, REQUEST_SETTINGS);
			break;
		}
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {
			case REQUEST_VIDEO:
				if (resultCode == RESULT_OK) {
					// add the captured video to the list
					mList.addItem(Gallery.createItem(getContentResolver(), intent.getData(), true));
				}
				break;
			// This request serves two sources: the system camera writing into mNewPhotoUri (OK or
			// cancel), and CameraActivity returning its own OK and cancel codes.
			case REQUEST_PHOTO: {
				if (resultCode == RESULT_OK) {
					// mNewPhotoUri is restored from the Bundle, so this still works if the
					// activity was recreated while the camera ran.
					mList.addItem(Gallery.createItem(getContentResolver(), mNewPhotoUri, false));
				}
				if (resultCode == RESULT_CANCELED) {
					// canceled, delete created mNewPhotoUri from media store
					try {
						getContentResolver().delete(mNewPhotoUri, null, null);
					} catch (NullPointerException e) {
						e.printStackTrace();
					}

				}
				// Whether each string is a file path or a media store URI depends on
				// isCameraKeepTakenPhotos, the same setting read below.
				if (resultCode == CameraActivity.RESULT_ADVANCE_CAMERA_OK) {
					try {
						// Both lists are read by the same index i. The orientations are used only for
						// media store entries.
						final ArrayList<String> photoPaths = intent.getStringArrayListExtra(CameraActivity.EXTRAS);
						final ArrayList<String> orientCorrectors = intent.getStringArrayListExtra(CameraActivity.EXTRAS_ORIENT);
						Log.d("Time", "ULA: photoPaths: " + photoPaths.toString());
						Log.d("Time", "ULA: orientCorrectors: " + orientCorrectors.toString());
						if (!photoPaths.isEmpty()) {
							for (int i = 0; i < photoPaths.size(); i++) {
								if (mSettings.isCameraKeepTakenPhotos() == false) {
									// Photos from the custom camera stored as plain files
									mList.addItem(Gallery.createItem(new File(photoPaths.get(i))));
								} else {
									// Photos from the custom camera stored in the media store
									try {
										mList.addItem(Gallery.createItem(
												getContentResolver(),
												Uri.parse(photoPaths.get(i)), false, orientCorrectors.get(i)));
									} catch (NullPointerException e) {
										e.printStackTrace();
									}
								}
							}
						}
					} catch (NullPointerException e) {
						e.printStackTrace();
						Log.d("Time", "ULA: " + e);
					}
				}
				// Deletes every photo taken in the custom camera: plain files from disk, or media
				// store entries by URI.
				if (resultCode == CameraActivity.RESULT_ADVANCE_CAMERA_CANCELED) {
					// delete photo after "back" click in custom camera
					try {
						final ArrayList<String> photoPaths = intent.getStringArrayListExtra(CameraActivity.EXTRAS);
						for (String path : photoPaths) {
							if (mSettings.isCameraKeepTakenPhotos() == false) {
								File file = new File(path);
								file.delete();
							} else {
								getContentResolver().delete(Uri.parse(path), null, null);
							}
						}
					} catch (NullPointerException e) {
						e.printStackTrace();
					}

					if (mSettings.isCameraKeepTakenPhotos()) {
						try {
							final ArrayList<String> photoPaths = intent.getStringArrayListExtra(CameraActivity.EXTRAS);
							for (String path : photoPaths) {
								getContentResolver().delete(Uri.parse(path), null, null);
							}
						} catch (NullPointerException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			}
			case REQUEST_PICKER:
				if (resultCode == RESULT_OK) {
					// addItems returns how many picked items were not added, and the toast reports
					// that number.
					int ignored = mList.addItems(intent.getParcelableArrayListExtra("selected_items"));
                    if (ignored > 0) {
                        Toast.makeText(
                                UploadListActivity.this,
                                String.format(getString(R.string.message_files_not_added), ignored),
                                Toast.LENGTH_SHORT).show();
                    }
				}
				break;
			case REQUEST_PREVIEW:
				if (resultCode == RESULT_OK) {
					// Preview returns the full edited list, which replaces the current items
					// rather than merging with them.
					mList.setItems(intent.getParcelableArrayListExtra("items"));
				}
				break;
			case REQUEST_SETTINGS:
				if (resultCode == RESULT_OK) {
					// Changed settings can change the visibility of the settings item and the
					// enabled state of the upload item.
					updateMenu();
				}
				break;
			case REQUEST_HIDDEN_PHOTO:
				if (resultCode == RESULT_OK) {
					Crashlytics.log("Entering REQUEST_HIDDEN_PHOTO and isFileCreated=" + mIsFileCreated + " and mFile == null is " + (mFile == null));
					// The file is added only if requestPhoto created it and the camera actually
					// wrote it; the capture state is then cleared so a later result cannot add it
					// again.
					if (mIsFileCreated && mFile != null && mFile.isFile()) {
						mList.addItem(Gallery.createItem(mFile));
						mPhotoPath = null;
						mIsFileCreated = false;
						mFile = null;
					}
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(final int id) {
		Dialog result = null;
		if (mIsRunning) {
			switch (id) {
				case DIALOG_SESSION_TIMEOUT:
					result = DialogFactory.createSessionTimeoutDialog(this);
					break;
				case DIALOG_UPLOAD:
					mUploadDialog = DialogFactory.createUploadDialog(this);
					// Cancelling the progress dialog stops the upload, and removeDialog makes the
					// next showDialog build a new dialog instead of reusing this one.
					mUploadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(final DialogInterface dialog) {
							if (mUploader != null) {
								mUploader.cancel(true);
								mUploader = null;
							}
							removeDialog(DIALOG_UPLOAD);
						}
					});
					result = mUploadDialog;
					break;
				case DIALOG_REDIRECT:
					result = DialogFactory.createRedirectDialog(this);
					break;
				case DIALOG_UPLOAD_ERROR:
					if (mErrorMessage != null) {
						result = DialogFactory.createUploadErrorDialog(this, mErrorMessage);
						// Clearing the message on dismiss means a later showDialog for this id
						// returns null unless onError has set a new message.
						result.setOnDismissListener(new DialogInterface.OnDismissListener() {
							
							@Override
							public void onDismiss(final DialogInterface dialog) {
								mErrorMessage = null;
							}
						});
					}
					break;
				case DIALOG_LICENSE_ERROR:
					if (mLicenseErrorType > 0) {
						result = DialogFactory.createLicenseErrorDialog(this, mLicenseErrorType);
					}
					break;
				case DIALOG_NO_INTERNET:
					if (!isNetworkAvailable()) {
						result = DialogFactory.createNoInternetDialog(this);
					}
					break;
				case DIALOG_MAX_LIMIT:
					result = DialogFactory.createMaxLimitExceededDialog(this);
					break;
				case DIALOG_MIN_VERSION:
					result = DialogFactory.createMinVersionDialog(this);
					break;
				case DIALOG_DEVELOPMENT_VERSION:
					result = DialogFactory.createDevelopmentVersionDialog(this);
					// The development notice does not block: cancelling it goes on with the
					// upload.
					result.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(final DialogInterface dialog) {
							startUpload();
						}
					});
					break;
				case DIALOG_STAGING_VERSION:
					result = DialogFactory.createStagingVersionDialog(this);
					result.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(final DialogInterface dialog) {
							startUpload();
						}
					});
					break;
				case DIALOG_VALIDATION:
					if (mSettings.hasWarning()) {
						result = DialogFactory.createValidationWarningDialog(this, mSettings.getWarning());
					}
					break;
			}
		}

		return result;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog, final Bundle args) {
		switch (id) {
		case DIALOG_MIN_VERSION:
			TextView infoMsg = (TextView) dialog.findViewById(android.R.id.message);
			Linkify.addLinks(infoMsg, Linkify.ALL);
			infoMsg.setMovementMethod(LinkMovementMethod.getInstance());
			break;
		}
	}

	/**
	 * With empty settings they are filled from this launch. If the old and new URIs match (both
	 * null or equal), the launch time is refreshed and the saved list reloaded. A different,
	 * non-null URI starts a new session: settings update, the list is cleared and any upload
	 * cancelled. A null URI with a stored one checks the session timeout, in seconds: with 600 s
	 * and a launch 700,000 ms ago, 700000 > 600000, so the session resets unless an upload is
	 * running.
	 */
	private void restoreSettings() {
		if (mSettings.isEmpty()) {
			mSettings.update(this);
		} else {
			Uri oldUri = mSettings.getUri();
			Uri newUri = getIntent().getData();
			if ((oldUri == null && newUri == null) || (oldUri != null && oldUri.equals(newUri))) {
				mSettings.updateLaunchTime();
				mList.readFromJson();
			} else {
				if (newUri != null) {
					mSettings.update(this);
					mList.clear();
					if (mUploader != null) {
						mUploader.cancel(true);
						removeDialog(DIALOG_UPLOAD);
						mUploader = null;
					}
				} else {
					long timeout = System.currentTimeMillis() - mSettings.getLaunchTime();
					if (mUploader == null && (timeout > mSettings.getSessionTimeout() * 1000)) {
						showDialog(DIALOG_SESSION_TIMEOUT);
						mSettings.update(this);
						mList.clear();
					} else {
						mList.readFromJson();
					}
				}
			}
		}

		// When not standalone, at most one of the validation, minimum-version and license dialogs
		// is shown, and the license is only verified once the first two checks pass; standalone
		// mode drops all three.
		if (!mSettings.isStandalone()) {
			if (mSettings.hasWarning()) {
				showDialog(DIALOG_VALIDATION);
			} else if (!isVersionAvailable()) {
				showDialog(DIALOG_MIN_VERSION);
			} else {
				mLicenseErrorType = StandardLicenseVerifier.verify(mSettings);
				showDialog(DIALOG_LICENSE_ERROR);
			}
		} else {
			removeDialog(DIALOG_VALIDATION);
			removeDialog(DIALOG_MIN_VERSION);
			removeDialog(DIALOG_LICENSE_ERROR);
		}

		if (!isNetworkAvailable()) {
			showDialog(DIALOG_NO_INTERNET);
		}

		// Comes last because the upload item depends on the license type and network state set
		// above.
		updateMenu();
	}

	/**
	 * Checks in order network, license type above 1, development key, then staging key, and
	 * returns true only when the upload may start right away.
	 */
	private boolean beforeUpload() {
		boolean result = false;

		if (!isNetworkAvailable()) {
			showDialog(DIALOG_NO_INTERNET);
		} else if (!mSettings.isStandalone()) {
			if (mLicenseErrorType > 1) {
				showDialog(DIALOG_LICENSE_ERROR);
			} else if (StandardLicenseVerifier.isDevelopment(mSettings.getLicenseKey())) {
				showDialog(DIALOG_DEVELOPMENT_VERSION);
			} else if (StandardLicenseVerifier.isStaging(mSettings.getLicenseKey())) {
				showDialog(DIALOG_STAGING_VERSION);
			} else {
				result = true;
			}
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * A new Uploader is created for each upload, and its listener and list are set before execute
	 * so no callback is lost.
	 */
	private void startUpload() {
		mUploader = new Uploader(this);
		mUploader.setListener(this);
		mUploader.setList(mList);
		mUploader.execute();
	}

	/**
	 * Upload is enabled when either minimum is met, there is a network, the license allows it or
	 * the settings are standalone, and the upload URL is non-empty; e.g. with minimums of 2 images
	 * and 1 video, a list of 1 image and 0 videos stays disabled.
	 */
	private void updateMenu() {
		if (mMenu != null) {
			mMenu.findItem(R.id.item_settings).setVisible(mSettings.isStandalone() || mSettings.isDebugMode());

			boolean enable = mList.getImageCount() >= mSettings.getMinImageCount() || mList.getVideoCount() >= mSettings.getMinVideoCount();
			enable = enable && isNetworkAvailable() && (mSettings.isStandalone() || mLicenseErrorType <= 1) && mSettings.getUploadUrl().length() > 0;
			mMenu.findItem(R.id.item_upload).setEnabled(enable);
		}
	}

	private void requestPhoto() {
		if (mSettings.isCameraAdvancedMode()) {
			// Advanced Camera option
			Intent intent = new Intent(this, CameraActivity.class);
			startActivityForResult(intent, REQUEST_PHOTO);
		} else {
			if (mSettings.isCameraKeepTakenPhotos() == false) {
				// The photo is saved to a file in the public pictures folder

					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// Captures go to a subfolder of the public Pictures directory, named by the
					// current time in milliseconds.
					File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "Lannefen");
					path.mkdirs();
					mFile = new File(path + File.separator + System.currentTimeMillis() + ".jpg");
					try {
						// createNewFile returns false when the file already exists, and then no
						// camera is started.
						mIsFileCreated = mFile.createNewFile();
						if (mIsFileCreated) {
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFile));
							// The absolute path is what goes into the Bundle, since mFile itself
							// is not saved.
							mPhotoPath = mFile.getAbsolutePath();

							Crashlytics.log("I am about to send REQUEST_HIDDEN_PHOTO and isFileCreated=" + mIsFileCreated + " and mFile == null is " + (mFile == null));
							startActivityForResult(intent, REQUEST_HIDDEN_PHOTO);
						} else {
							Crashlytics.log("Failed to create a file. createNewFile=" + mIsFileCreated);
						}
					} catch (IOException e) {
						Log.i("ULA", "failed to create a file: " + e);
						e.printStackTrace();
					}

			} else {
				// The photo is written to a new media store entry
				mNewPhotoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
				Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mNewPhotoUri);
				startActivityForResult(intent, REQUEST_PHOTO);
			}
		}
	}

	/**
	 * No output URI is given, so the video location comes back as the result intent's data.
	 */
	private void requestVideo() {
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		startActivityForResult(intent, REQUEST_VIDEO);
	}

	/**
	 * Shows the max-limit dialog when neither type can be added, e.g. max images 5 with 5 present
	 * and videos disabled gives {false, false}.
	 */
	private boolean[] checkLimits() {
		boolean[] conditions = new boolean[] {false, false};

		if (mSettings.isImageEnabled() && mList.getImageCount() < mSettings.getMaxImageCount()) {
			conditions[0] = true;
		}

		if (mSettings.isVideoEnabled() && mList.getVideoCount() < mSettings.getMaxVideoCount()) {
			conditions[1] = true;
		}

		if (!conditions[0] && !conditions[1]) {
			showDialog(DIALOG_MAX_LIMIT);
		}

		return conditions;
	}


	/**
	 * Sets the flag before starting the action mode and returns true both when it starts one and
	 * when one is already active.
	 */
	private boolean startMultiselection() {
		if (!mIsMultiselection) {
			mIsMultiselection = true;
			mMode = startActionMode(new ActionMode.Callback() {

				@Override
				public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
					return true;
				}

				@Override
				public void onDestroyActionMode(final ActionMode mode) {
					// Runs however the mode ends, through finish or back, and clears every
					// selection.
					mIsMultiselection = false;
					mMode = null;
					mAdapter.selectAll(false);
				}

				@Override
				public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
					mode.setTitle(R.string.am_selected_items);
					mode.setSubtitle(String.valueOf(mAdapter.getSelectedItemCount()));
					mode.getMenuInflater().inflate(R.menu.action, menu);
					// The action menu also carries an item_pick entry, which has no use in this
					// list.
					menu.removeItem(R.id.item_pick);
					return true;
				}

				@Override
				public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
					boolean result = true;
					switch (item.getItemId()) {
					case R.id.item_remove:
						mList.removeSelectedItems();
						break;
					case R.id.item_selectall:
						mAdapter.selectAll(true);
						break;
					case R.id.item_deselectall:
						mAdapter.selectAll(false);
						break;
					default:
						result = false;
						break;
					}

					return result;
				}
			});
		}

		return mIsMultiselection;
	}

	private void finishMultiselection() {
		if (mMode != null) {
			mMode.finish();
		}
	}
	
	/**
	 * Only checks that an active network exists; it does not check whether that network is
	 * connected.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}

	/**
	 * True when the app's versionName compares at or above the settings' minimum; a
	 * NumberFormatException while comparing counts as too old.
	 */
	private boolean isVersionAvailable() {
		boolean result = false;

		try {
			String currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			String minVersion = mSettings.getMinimumVersion();
			if (Settings.compareVersions(currentVersion, minVersion) >= 0) {
				result = true;
			}
		} catch (NumberFormatException numberException) {
			result = false;
		} catch (PackageManager.NameNotFoundException nameException) {
			result = false;
		}

		return result;
	}

	@Override
	public void onComplete(final String serverRedirect) {
		removeDialog(DIALOG_UPLOAD);
		if (serverRedirect != null) {
			mRedirectUrl = serverRedirect;
		} else {
			mRedirectUrl = mSettings.getRedirectUrl();
		}
		// URLUtil.isValidUrl returns false for null, so with neither redirect set no navigation
		// happens.
		if (URLUtil.isValidUrl(mRedirectUrl)) {
			if (mSettings.getRedirectDelay() > 0) {
				// The redirect dialog counts down through getRedirectDelay and
				// decreaseRedirectDelay.
				mRedirectDelay = mSettings.getRedirectDelay();
				showDialog(DIALOG_REDIRECT);
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mRedirectUrl));
				startActivity(intent);
			}
		}
		mUploader = null;
		mAdapter.notifyDataSetChanged();
		// After success the list is cleared and .jpg files in Pictures/Lannefen, where requestPhoto
		// stores captures, are removed.
		mList.clear();
		try {
			deleteFiles(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "Lannefen"));
		} catch (Exception e) {
			Log.i("ULA", "failed to deleteFiles: " + e);
			e.printStackTrace();
		}
	}

	@Override
	public void onError(final String message) {
		removeDialog(DIALOG_UPLOAD);
		mUploader = null;
		mErrorMessage = message;
		showDialog(DIALOG_UPLOAD_ERROR);
	}

	@Override
	public void onStartUpload() {
		removeDialog(DIALOG_UPLOAD_ERROR);
		removeDialog(DIALOG_UPLOAD);
		showDialog(DIALOG_UPLOAD);

		int numOfFiles = 0;
		String site = "<unknown>";
		if (mList != null) {
			numOfFiles = mList.getCount();
		}
		if (mSettings != null) {
			site = mSettings.getUploadUrlDomain();
		}
		Answers.getInstance().logCustom(new CustomEvent("Upload Started")
				.putCustomAttribute("Site", site)
				.putCustomAttribute("Num of files", numOfFiles));
	}

	@Override
	public void onProgress(final int percent) {
		if (mUploadDialog != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mUploadDialog.setProgress(percent);
				}
			});
		}
	}

	/**
	 * These accessors and decreaseRedirectDelay let the redirect dialog read the target and count
	 * the delay down.
	 */
	public int getRedirectDelay() {
		return mRedirectDelay;
	}

	public String getRedirectUrl() {
		return mRedirectUrl;
	}

	public void decreaseRedirectDelay() {
		mRedirectDelay--;
	}

	/**
	 * Recurses through the directory tree and deletes only files ending in .jpg; the directories
	 * themselves are kept.
	 */
	void deleteFiles(File dir) throws IOException {
		if (dir.isDirectory()) {
			for (File c : dir.listFiles()) {
				Log.i("ULA", "deleted file " + dir.getAbsolutePath());

				deleteFiles(c);
			}
		} else {
			if (dir.getAbsolutePath().endsWith(".jpg")) {
				if (!dir.delete()) {
					new FileNotFoundException("Failed to delete file: " + dir);
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_CAMERA:
				mNewPhotoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mNewPhotoUri);
				startActivityForResult(intent, REQUEST_PHOTO);
				break;
			case KeyEvent.KEYCODE_VOLUME_UP: {
				event.startTracking();
				break;
			}
			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}
		return result;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP: {
				try {
					Vibrator v = (Vibrator) getBaseContext().getSystemService(VIBRATOR_SERVICE);
					v.vibrate(200);
				} catch (Exception e) {
					e.printStackTrace();
				}
				mNewPhotoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mNewPhotoUri);
				startActivityForResult(intent, REQUEST_PHOTO);
				break;
			}
			default:
				result = super.onKeyLongPress(keyCode, event);
				break;
		}
		return result;
	}
}
