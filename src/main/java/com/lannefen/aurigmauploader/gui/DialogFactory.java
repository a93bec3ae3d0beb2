/*
 * Builds every dialog the upload list shows as an AlertDialog, apart from the progress dialog.
 * Most are message dialogs whose OK only closes them, and the notice dialogs cancel instead. The
 * redirect dialog drives a countdown through the activity's redirect delay: it reads and decreases
 * the delay, then follows the activity's redirect URL.
 */
package com.lannefen.aurigmauploader.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.lannefen.aurigmauploader.R;
import com.lannefen.aurigmauploader.UploadListActivity;
import com.lannefen.aurigmauploader.licensing.LicenseError;

/**
 * Builds the dialogs of the upload list. Each message comes from the string resources.
 */
public final class DialogFactory {

	private DialogFactory() {
	}

	public static Dialog createSessionTimeoutDialog(final Activity activity) {
		return createMessageDialog(activity, R.string.title_warning, activity.getString(R.string.message_session_timeout));
	}

	public static UploadDialog createUploadDialog(final Activity activity) {
		return new UploadDialog(activity);
	}

	/**
	 * Counts the activity's redirect delay down once a second, then opens its redirect URL.
	 */
	public static Dialog createRedirectDialog(final UploadListActivity activity) {
		// The empty message is set at build time so the dialog has a message area that the
		// countdown can fill in later.
		final AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.title_redirect)
				.setMessage("")
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		// Bound to the thread that builds the dialog, so the countdown runs there too.
		final Handler handler = new Handler();
		final Runnable countdown = new Runnable() {
			@Override
			public void run() {
				// With a delay of 3 the message shows 3, 2 and 1 a second apart, then the dialog
				// closes and the URL opens; a delay already at 0 opens it as soon as the dialog
				// shows.
				if (activity.getRedirectDelay() > 0) {
					dialog.setMessage(activity.getString(R.string.message_redirect, activity.getRedirectDelay()));
					activity.decreaseRedirectDelay();
					handler.postDelayed(this, 1000);
				} else {
					dialog.dismiss();
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getRedirectUrl())));
				}
			}
		};
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface d) {
				// The countdown starts only when the dialog is shown, not when it is built.
				countdown.run();
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface d) {
				// Cancel, Back or the countdown's own dismiss remove the next tick, so a cancelled
				// countdown never opens the URL.
				handler.removeCallbacks(countdown);
			}
		});
		return dialog;
	}

	public static Dialog createUploadErrorDialog(final Activity activity, final String message) {
		return createMessageDialog(activity, R.string.title_upload_error, message);
	}

	public static Dialog createLicenseErrorDialog(final Activity activity, final int error) {
		int message;
		// Any code not listed, including unknown ones, gets the invalid-license message.
		switch (error) {
			case LicenseError.TrialKey:
				message = R.string.message_license_trial;
				break;
			case LicenseError.TrialExpired:
				message = R.string.message_license_expired;
				break;
			case LicenseError.NoKey:
				message = R.string.message_license_none;
				break;
			case LicenseError.DeniedHost:
				message = R.string.message_license_denied_host;
				break;
			case LicenseError.RequiresPremium:
				message = R.string.message_license_premium;
				break;
			case LicenseError.RequiresProImage:
				message = R.string.message_license_pro_image;
				break;
			case LicenseError.RequiresProVideo:
				message = R.string.message_license_pro_video;
				break;
			case LicenseError.RequiresProMultiselection:
				message = R.string.message_license_pro_multiselection;
				break;
			default:
				message = R.string.message_license_invalid;
				break;
		}
		return createMessageDialog(activity, R.string.title_license, activity.getString(message));
	}

	public static Dialog createNoInternetDialog(final Activity activity) {
		return createMessageDialog(activity, R.string.title_warning, activity.getString(R.string.message_no_internet));
	}

	public static Dialog createMaxLimitExceededDialog(final Activity activity) {
		return createMessageDialog(activity, R.string.title_warning, activity.getString(R.string.message_max_limit));
	}

	/**
	 * Its message stands in android.R.id.message, where the activity makes the links clickable.
	 */
	public static Dialog createMinVersionDialog(final Activity activity) {
		return createMessageDialog(activity, R.string.title_warning, activity.getString(R.string.message_min_version));
	}

	public static Dialog createDevelopmentVersionDialog(final Activity activity) {
		return createNoticeDialog(activity, R.string.message_development_version);
	}

	public static Dialog createStagingVersionDialog(final Activity activity) {
		return createNoticeDialog(activity, R.string.message_staging_version);
	}

	public static Dialog createValidationWarningDialog(final Activity activity, final String message) {
		return createMessageDialog(activity, R.string.title_warning, message);
	}

	/**
	 * OK has no listener, so it just dismisses the dialog.
	 */
	private static Dialog createMessageDialog(final Activity activity, final int title, final String message) {
		return new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}

	/**
	 * Its button cancels the dialog, so the activity's cancel listener goes on with the upload.
	 */
	private static Dialog createNoticeDialog(final Activity activity, final int message) {
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.title_license)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// cancel() calls the cancel listener and then dismisses; the button's
						// default dismiss alone would skip the cancel listener.
						dialog.cancel();
					}
				})
				.create();
	}
}
