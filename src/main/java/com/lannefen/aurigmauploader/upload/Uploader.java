/*
 * Runs as an AsyncTask: doInBackground converts the items into files, then streams them with the
 * settings' fields as one request and publishes percent progress. It leaves mRedirect or mError
 * for onPostExecute to pass to the listener. setListener and setList must be called before
 * execute.
 */
package com.lannefen.aurigmauploader.upload;

import android.content.Context;
import android.os.AsyncTask;

import com.lannefen.aurigmauploader.items.Item;
import com.lannefen.aurigmauploader.items.UploadList;
import com.lannefen.aurigmauploader.properties.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Sends the files of the list's items, after their converters, in one multipart/form-data POST to
 * the upload URL, with the cookies and form fields of the settings. A 2xx answer completes the
 * upload, a 3xx answer completes it with its Location; any other answer or failure is an error. A
 * cancelled upload reports nothing.
 */
public final class Uploader extends AsyncTask<Void, Integer, Boolean> {
	/**
	 * Fixed at class load, so every upload in the process uses the same boundary.
	 */
	private static final String BOUNDARY = "----UploaderBoundary" + System.currentTimeMillis();
	private static final String CRLF = "\r\n";

	private final Context mContext;
	private final Settings mSettings;
	private UploadListener mListener;
	private UploadList mList;
	private String mRedirect;
	private String mError;

	public Uploader(Context context) {
		mContext = context;
		mSettings = new Settings(context);
	}

	public void setListener(UploadListener listener) {
		mListener = listener;
	}

	public void setList(UploadList list) {
		mList = list;
	}

	@Override
	protected void onPreExecute() {
		mListener.onStartUpload();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		HttpURLConnection connection = null;
		try {
			File folder = new File(mContext.getCacheDir(), "upload");
			folder.mkdirs();
			ArrayList<File> files = new ArrayList<File>();
			for (Item item : mList) {
				for (File file : item.applyConverters(folder, mSettings, mContext.getContentResolver())) {
					// Converters may yield null files, which are skipped.
					if (file != null) {
						files.add(file);
					}
				}
			}
			// With files of 3000 and 1000 bytes, 2000 bytes sent report 2000*100/4000 = 50
			// percent; Math.max guards a total of 0.
			long total = 0;
			for (File file : files) {
				total += file.length();
			}

			connection = (HttpURLConnection) new URL(mSettings.getUploadUrl()).openConnection();
			// Seconds to milliseconds; 0 leaves the connection without a timeout.
			int timeout = mSettings.getUploadTimeout() * 1000;
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			// Redirects aren't followed, so a 3xx answer and its Location reach the code below.
			connection.setInstanceFollowRedirects(false);
			connection.setDoOutput(true);
			// Chunked streaming with the default chunk size sends the body without buffering it or
			// knowing its length first.
			connection.setChunkedStreamingMode(0);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("User-Agent", Settings.USER_AGENT);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			if (mSettings.getCookies().length() > 0) {
				connection.setRequestProperty("Cookie", mSettings.getCookies());
			}

			OutputStream out = connection.getOutputStream();
			ArrayList<String> names = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();
			// Splits the fields string on ';' into parallel name and value lists.
			Settings.parseParamString(mSettings.getFields(), names, values, ";");
			for (int i = 0; i < names.size(); i++) {
				write(out, "--" + BOUNDARY + CRLF + "Content-Disposition: form-data; name=\"" + names.get(i) + "\"" + CRLF + CRLF
						+ values.get(i) + CRLF);
			}
			long sent = 0;
			byte[] buffer = new byte[8192];
			// A cancel ends both loops, but the closing boundary is still written and the answer
			// read; AsyncTask then calls onCancelled instead of onPostExecute, so nothing is
			// reported.
			for (int i = 0; i < files.size() && !isCancelled(); i++) {
				File file = files.get(i);
				// Parts are named File0, File1 and so on by their index in files.
				write(out, "--" + BOUNDARY + CRLF + "Content-Disposition: form-data; name=\"File" + i + "\"; filename=\""
						+ file.getName() + "\"" + CRLF + "Content-Type: application/octet-stream" + CRLF + CRLF);
				InputStream in = new FileInputStream(file);
				try {
					int count;
					while ((count = in.read(buffer)) > 0 && !isCancelled()) {
						out.write(buffer, 0, count);
						sent += count;
						publishProgress((int) (sent * 100 / Math.max(total, 1)));
					}
				} finally {
					// Closed even when writing to the connection fails.
					in.close();
				}
				write(out, CRLF);
			}
			write(out, "--" + BOUNDARY + "--" + CRLF);
			out.close();

			int code = connection.getResponseCode();
			if (code >= 200 && code < 300) {
				return true;
			}
			if (code >= 300 && code < 400) {
				mRedirect = connection.getHeaderField("Location");
				return true;
			}
			// E.g. "500 Internal Server Error".
			mError = code + " " + connection.getResponseMessage();
		} catch (Exception e) {
			// Any exception, from a bad URL to a failed write, becomes the error text.
			mError = e.toString();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return false;
	}

	private static void write(OutputStream out, String text) throws IOException {
		// Headers, field values and file names go out as UTF-8.
		out.write(text.getBytes("UTF-8"));
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		mListener.onProgress(values[0]);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			mListener.onComplete(mRedirect);
		} else {
			mListener.onError(mError);
		}
	}
}
