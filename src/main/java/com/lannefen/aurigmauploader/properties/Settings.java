/*
 * Keeps the uploader's configuration in the default SharedPreferences. update() runs at launch: it
 * reads each setting from the query of the launching intent's data URI and writes it to
 * preferences, or writes fixed defaults when there is no URI, which is the standalone case. A
 * missing or malformed setting stops that copying and becomes a localized warning held in
 * mWarning. The getters read back from preferences, with upload and redirect URLs taken from
 * separate local_ keys in standalone mode, and converter lists re-parsed from the stored mode
 * strings on every call.
 */
package com.lannefen.aurigmauploader.properties;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.lannefen.aurigmauploader.R;
import com.crashlytics.android.Crashlytics;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Settings {
    public static final String USER_AGENT = "Sample Uploader";

    /**
     * Each key serves both as the launch-URI query parameter name and as the preference key that
     * update() writes the value to.
     */
    public static final String LICENSE_KEY_KEY = "licensekey";
    public static final String UPLOAD_URL_KEY = "uploadurl";
    public static final String REDIRECT_URL_KEY = "redirecturl";
    public static final String REDIRECT_DELAY_KEY = "redirectdelay";
    public static final String RETURN_URL_KEY = "returnurl";
    public static final String COOKIES_KEY = "cookies";
    public static final String FIELDS_KEY = "fields";
    public static final String UPLOAD_TIMEOUT_KEY = "uploadtimeout";
    private static final String LICENSE_KEY_DEFVALUE = "";
    private static final String UPLOAD_URL_DEFVALUE = "";
    private static final String REDIRECT_URL_DEFVALUE = "";
    private static final int REDIRECT_DELAY_DEFVALUE = 0;
    private static final String RETURN_URL_DEFVALUE = "";
    private static final String COOKIES_DEFVALUE = "";
    private static final String FIELDS_DEFVALUE = "";

    public static final String IMAGE_MODE_KEY = "imagemode";
    public static final String VIDEO_MODE_KEY = "videomode";
    public static final String MAX_IMAGE_COUNT_KEY = "maximagecount";
    public static final String MAX_VIDEO_COUNT_KEY = "maxvideocount";
    public static final String MIN_IMAGE_COUNT_KEY = "minimagecount";
    public static final String MIN_VIDEO_COUNT_KEY = "minvideocount";
    /**
     * With no URI, images are uploaded as their source files and video is disabled.
     */
    private static final String IMAGE_MODE_DEFVALUE = "source";
    private static final String VIDEO_MODE_DEFVALUE = "off";
    /**
     * Zero means no upper limit; getMaxImageCount and getMaxVideoCount map it to
     * Integer.MAX_VALUE.
     */
    private static final int MAX_IMAGE_COUNT_DEFVALUE = 0;
    private static final int MAX_VIDEO_COUNT_DEFVALUE = 0;
    /**
     * A stored minimum of zero is read back as this default of one.
     */
    private static final int MIN_IMAGE_COUNT_DEFVALUE = 1;
    private static final int MIN_VIDEO_COUNT_DEFVALUE = 1;

    public static final String MINIMUM_VERSION_KEY = "minimumversion";
    public static final String MULTISELECTION_KEY = "multiselection";
    public static final String DEBUG_MODE_KEY = "debugmode";
    public static final String CAMERA_ADVANCED_MODE = "cameraadvancedmode";
    public static final String CAMERA_KEEP_TAKEN_PHOTOS = "camerakeeptakenphotos";
    public static final String SESSION_TIMEOUT_KEY = "sessiontimeout";
    private static final String MINIMUM_VERSION_DEFVALUE = "1.0";
    private static final boolean MULTISELECTION_DEFVALUE = false;
    private static final boolean DEBUG_MODE_DEFVALUE = false;
    private static final boolean CAMERA_ADVANCED_MODE_DEFVALUE = false;
    private static final boolean CAMERA_KEEP_TAKEN_PHOTOS_DEFVALUE = true;
    private static final int SESSION_TIMEOUT_DEFVALUE = 10 * 60;
    private static final int UPLOAD_TIMEOUT_DEFVALUE = 30;

    /**
     * The local_ keys hold state of this install, not values taken from the launch URI; the upload
     * and redirect variants are what getUploadUrl and getRedirectUrl read in standalone mode.
     */
    public static final String LOCAL_VERSION_KEY = "local_version";
    private static final String LOCAL_LAUNCHURL_KEY = "local_launchurl";
    private static final String LOCAL_LAUNCHTIME_KEY = "local_launchtime";
    private static final String LOCAL_ISSTANDALONE_KEY = "local_isstandalone";
    public static final String LOCAL_UPLOAD_URL_KEY = "local_uploadurl";
    public static final String LOCAL_REDIRECT_URL_KEY = "local_redirecturl";

    public static ArrayList<String> parseValueString(String valueString) {
        // Matches semicolon-separated items, each optionally wrapped in matching single or double
        // quotes; a quote preceded by a backslash does not close the item.
        // "mode=thumbnail,size=200x100;source" gives two items, and empty items between
        // consecutive semicolons produce no entry.
        final Pattern pattern = Pattern.compile("\\s*(['\"]?)((?=[^;]).*?)(?<!\\\\)\\1\\s*(?:;|$)");
        ArrayList<String> result = new ArrayList<String>();

        if (valueString == null || valueString.length() == 0) return result;

        Matcher m = pattern.matcher(valueString);
        while (m.find()) {
            String value = m.group(2);
            // Removes the backslash from escaped quotes once the surrounding quotes have been
            // stripped.
            value = value.trim().replace("\\'", "'").replace("\\\"", "\"");
            result.add(value);
        }

        return result;
    }

    public static void parseParamString(String valueString, ArrayList<String> outParams, ArrayList<String> outValues, String separator) {
        // The separator is inserted into the pattern as it is, so it must be regex-safe; the value
        // may be quoted like the items in parseValueString. "mode=thumbnail,size=200x100" with ","
        // gives names [mode, size] and values [thumbnail, 200x100].
        final Pattern pattern = Pattern.compile("\\s*([ \\w,.*?]+?)\\s*=\\s*(['\"]?)(.*?)(?<!\\\\)\\2\\s*(?:" + separator + "|$)");

        // Returns before clearing, so on null or empty input the output lists keep whatever they
        // already held.
        if (valueString == null || valueString.length() == 0) return;

        outParams.clear();
        outValues.clear();

        Matcher m = pattern.matcher(valueString);
        while (m.find()) {
            String param = m.group(1);
            String value = m.group(3);

            outParams.add(param);
            value = value.trim().replace("\\'", "'").replace("\\\"", "\"");
            outValues.add(value);
        }
    }

    /**
     * Compares dot-separated numeric versions part by part: "1.10" against "1.9" returns 1 because
     * 10 > 9. Integer.parseInt throws on a non-numeric part.
     */
    public static int compareVersions(String version1, String version2) {
        String[] versions1 = version1.split("\\.");
        String[] versions2 = version2.split("\\.");
        int len = Math.min(versions1.length, versions2.length);

        int i;
        for (i = 0; i < len; ++i) {
            if (Integer.parseInt(versions1[i]) > Integer.parseInt(versions2[i])) {
                return 1;
            } else if (Integer.parseInt(versions1[i]) < Integer.parseInt(versions2[i])) {
                return -1;
            }
        }

        // When all shared parts are equal, the longer version wins: "1.2.0" against "1.2" returns
        // 1.
        if (i == len) {
            if (versions1.length > versions2.length) {
                return 1;
            }

            if (versions1.length < versions2.length) {
                return -1;
            }
        }

        return 0;
    }

    /**
     * Looks up a query parameter case-insensitively by lower-casing both the key and the encoded
     * query, so "UploadURL=..." matches "uploadurl". Returns null when the URI has no query or the
     * key is absent, and an empty string for "key=".
     */
    private static String getQueryParameter(Uri uri, final String key) {
        if (uri == null) {
            throw new NullPointerException("uri");
        }

        if (key == null) {
            throw new NullPointerException("key");
        }

        String lowercaseKey = key.toLowerCase(Locale.US);
        String query = uri.getEncodedQuery();
        if (query == null) {
            return null;
        }
        query = query.toLowerCase(Locale.US);
        String encodedName = Uri.encode(lowercaseKey);
        int encodedNameLength = encodedName.length();
        int position = 0;
        // The last start index at which the encoded name plus '=' still fits in the query; the
        // loop stops searching beyond it.
        int queryLength = query.length() - (encodedNameLength + 1);
        do {
            // Step 1. Get the position of the encoded parameter name in the
            // encoded query.
            position = query.indexOf(encodedName, position);
            if (position == -1) {
                return null;
            }

            // Step 2. Check, if the position is valid - our encoded parameter
            // name must follow with the '=' sign.
            int equals = position + encodedNameLength;
            if (equals >= query.length()) {
                return null;
            }
            if (query.charAt(equals) != '=') {
                // The name matched only as a prefix of a longer name, such as "uploadurlx=", so
                // the search resumes past it.
                position = equals + 1;
                continue;
            }

            // Step 3. Check, if the encoded parameter name starts from the
            // beginning of the query or follows the '&' character. Otherwise,
            // this is not the desired parameter.
            if (position == 0 || query.charAt(position - 1) == '&') {
                // Step 4. Extract end index of the desired parameter value and
                // return it.
                int end = query.indexOf('&', equals);
                if (end == -1) {
                    end = query.length();
                }
                // The value is cut from the un-lowercased query and decoded, so its original case
                // is kept.
                return Uri.decode(uri.getEncodedQuery().substring(equals + 1, end));
            }
            position = equals + 1;
        } while (position <= queryLength);
        return null;
    }

    private final SharedPreferences mPrefs;
    /**
     * Set only by update() when validation fails; otherwise null.
     */
    private String mWarning;

    /**
     * The normalized launch URI that getString, getInt and getBoolean read from; null when the
     * activity was started without data. It is assigned in update() before any of those helpers
     * run.
     */
    private Uri mUri;

    public Settings(Context context) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * True until any preference has been stored, as on a first run.
     */
    public boolean isEmpty() {
        return mPrefs.getAll().isEmpty();
    }

    /**
     * Steps run in a fixed order: seed the XML defaults, record the app version, normalize the URI
     * and record the launch, then copy settings from the URI or write defaults. The getters give
     * meaningful values only after this has run.
     */
    public void update(Activity activity) {
        // With readAgain false, only keys that have never been set receive their XML defaults.
        PreferenceManager.setDefaultValues(activity, R.xml.web_settings, false);
        PreferenceManager.setDefaultValues(activity, R.xml.local_settings, false);

        SharedPreferences.Editor editor = mPrefs.edit();

        // Kept as "1.0" when the package lookup fails.
        String versionName = "1.0";
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        editor.putString(LOCAL_VERSION_KEY, versionName);



        Uri uri = activity.getIntent().getData();
        if (uri != null && !uri.isHierarchical()) {
            String scheme = uri.getScheme();     // Skip the colon after the scheme
            String schemeSpecific = uri.toString().substring(scheme.length() + 1);
            mUri = Uri.parse(scheme + "://" + schemeSpecific);
        } else {
            // Hierarchical URIs are re-parsed from their string form unchanged.
            mUri = uri == null ? null : Uri.parse(uri.toString());
        }
        
        if ((uri != null)){
	    	// Without the query: its values are reported one by one below, the secret ones hidden.
	    	Crashlytics.setString("Data URL", mUri.buildUpon().clearQuery().build().toString());
	    }else{
	    	Crashlytics.setString("Data URL", "<none>");
	    }
        
        // Stores the original URI string, not the normalized one; getUri parses it back, and ""
        // means the activity was launched without data.
        editor.putString(LOCAL_LAUNCHURL_KEY, uri == null ? "" : uri.toString());
        editor.putLong(LOCAL_LAUNCHTIME_KEY, System.currentTimeMillis());

        if (mUri != null) {
            try {
                // Each getter below may throw, which ends the sequence: the failing key and every
                // key after it keep their earlier stored values, and the catch commits only the
                // puts made before the failure.
                editor.putBoolean(LOCAL_ISSTANDALONE_KEY, false);

                // datauri is not empty. use datauri
                editor.putString(UPLOAD_URL_KEY, UrlEditTextPreference.normalizeUrl(
                        getString(UPLOAD_URL_KEY, UPLOAD_URL_DEFVALUE, true)));

                editor.putString(REDIRECT_URL_KEY, UrlEditTextPreference.normalizeUrl(
                        getString(REDIRECT_URL_KEY, REDIRECT_URL_DEFVALUE, false)));

                editor.putString(RETURN_URL_KEY,
                        UrlEditTextPreference.normalizeUrl(
                                getString(RETURN_URL_KEY, RETURN_URL_DEFVALUE, false)));

                editor.putString(LICENSE_KEY_KEY,
                        getString(LICENSE_KEY_KEY, LICENSE_KEY_DEFVALUE, false));

                editor.putString(COOKIES_KEY,
                        getString(COOKIES_KEY, COOKIES_DEFVALUE, false));

                editor.putString(FIELDS_KEY,
                        getString(FIELDS_KEY, FIELDS_DEFVALUE, false));

                // getInt raises INVALID for a non-numeric or negative value, for example
                // "redirectdelay=-5".
                editor.putInt(REDIRECT_DELAY_KEY,
                        getInt(REDIRECT_DELAY_KEY, REDIRECT_DELAY_DEFVALUE));

                editor.putInt(UPLOAD_TIMEOUT_KEY,
                        getInt(UPLOAD_TIMEOUT_KEY, UPLOAD_TIMEOUT_DEFVALUE));

                editor.putInt(MAX_IMAGE_COUNT_KEY,
                        getInt(MAX_IMAGE_COUNT_KEY, MAX_IMAGE_COUNT_DEFVALUE));

                editor.putInt(MAX_VIDEO_COUNT_KEY,
                        getInt(MAX_VIDEO_COUNT_KEY, MAX_VIDEO_COUNT_DEFVALUE));

                editor.putInt(MIN_IMAGE_COUNT_KEY,
                        getInt(MIN_IMAGE_COUNT_KEY, MIN_IMAGE_COUNT_DEFVALUE));

                editor.putInt(MIN_VIDEO_COUNT_KEY,
                        getInt(MIN_VIDEO_COUNT_KEY, MIN_VIDEO_COUNT_DEFVALUE));

                editor.putString(IMAGE_MODE_KEY,
                        getString(IMAGE_MODE_KEY, IMAGE_MODE_DEFVALUE, false));

                editor.putString(VIDEO_MODE_KEY,
                        getString(VIDEO_MODE_KEY, VIDEO_MODE_DEFVALUE, false));

                editor.putString(MINIMUM_VERSION_KEY,
                        getString(MINIMUM_VERSION_KEY, MINIMUM_VERSION_DEFVALUE, false));

                editor.putBoolean(MULTISELECTION_KEY,
                        getBoolean(MULTISELECTION_KEY, MULTISELECTION_DEFVALUE));

                editor.putBoolean(DEBUG_MODE_KEY,
                        getBoolean(DEBUG_MODE_KEY, DEBUG_MODE_DEFVALUE));

                editor.putBoolean(CAMERA_ADVANCED_MODE,
                        getBoolean(CAMERA_ADVANCED_MODE, CAMERA_ADVANCED_MODE_DEFVALUE));
                
                editor.putBoolean(CAMERA_KEEP_TAKEN_PHOTOS,
                        getBoolean(CAMERA_KEEP_TAKEN_PHOTOS, CAMERA_KEEP_TAKEN_PHOTOS_DEFVALUE));

                editor.putInt(SESSION_TIMEOUT_KEY,
                        getInt(SESSION_TIMEOUT_KEY, SESSION_TIMEOUT_DEFVALUE));

                // Committed before the mode check because getImageMode and getVideoMode read the
                // stored preferences, not the URI.
                editor.commit();

                // Rejects launches in which nothing can be uploaded, for example "imagemode=off"
                // with the default video mode of off.
                if (getImageMode() == Converter.Mode.OFF && getVideoMode() == Converter.Mode.OFF) {
                    throw new InvalidSettingException(null, InvalidSettingException.NO_CONVERTER);
                }
            } catch (InvalidSettingException e) {
                // Keeps what was written before the failure, including the non-standalone flag, so
                // getUploadUrlDomain below reads the URI-derived upload URL key.
                editor.commit();

                // The warning names the offending key in upper case and the host of the upload
                // URL; NO_CONVERTER has no key, so its message uses only the host.
                switch (e.getType()) {
                    case InvalidSettingException.REQUIRED:
                        mWarning = String.format(
                                activity.getString(R.string.message_required_warning),
                                e.getKey().toUpperCase(Locale.US), getUploadUrlDomain());
                        break;

                    case InvalidSettingException.INVALID:
                        mWarning = String.format(
                                activity.getString(R.string.message_invalid_warning),
                                e.getKey().toUpperCase(Locale.US), getUploadUrlDomain());
                        break;

                    case InvalidSettingException.NO_CONVERTER:
                        mWarning = String.format(
                                activity.getString(R.string.message_converters_warning),
                                getUploadUrlDomain());
                        break;
                }
            }
        } else {
            // Every setting is overwritten with its default so that values from an earlier URI
            // launch do not linger.
            editor.putBoolean(LOCAL_ISSTANDALONE_KEY, true);

            // datauri is empty. use defaults
            editor.putString(UPLOAD_URL_KEY, UPLOAD_URL_DEFVALUE);
            editor.putString(REDIRECT_URL_KEY, REDIRECT_URL_DEFVALUE);
            editor.putString(RETURN_URL_KEY, RETURN_URL_DEFVALUE);
            editor.putString(LICENSE_KEY_KEY, LICENSE_KEY_DEFVALUE);
            editor.putString(COOKIES_KEY, COOKIES_DEFVALUE);
            editor.putString(FIELDS_KEY, FIELDS_DEFVALUE);
            editor.putInt(REDIRECT_DELAY_KEY, REDIRECT_DELAY_DEFVALUE);
            editor.putInt(UPLOAD_TIMEOUT_KEY, UPLOAD_TIMEOUT_DEFVALUE);
            editor.putInt(MAX_IMAGE_COUNT_KEY, MAX_IMAGE_COUNT_DEFVALUE);
            editor.putInt(MAX_VIDEO_COUNT_KEY, MAX_VIDEO_COUNT_DEFVALUE);
            editor.putInt(MIN_IMAGE_COUNT_KEY, MIN_IMAGE_COUNT_DEFVALUE);
            editor.putInt(MIN_VIDEO_COUNT_KEY, MIN_VIDEO_COUNT_DEFVALUE);
            editor.putString(IMAGE_MODE_KEY, IMAGE_MODE_DEFVALUE);
            editor.putString(VIDEO_MODE_KEY, VIDEO_MODE_DEFVALUE);
            editor.putString(MINIMUM_VERSION_KEY, MINIMUM_VERSION_DEFVALUE);
            editor.putBoolean(MULTISELECTION_KEY, MULTISELECTION_DEFVALUE);
            editor.putBoolean(DEBUG_MODE_KEY, DEBUG_MODE_DEFVALUE);
            editor.putBoolean(CAMERA_ADVANCED_MODE, CAMERA_ADVANCED_MODE_DEFVALUE);
            editor.putBoolean(CAMERA_KEEP_TAKEN_PHOTOS, CAMERA_KEEP_TAKEN_PHOTOS_DEFVALUE);
            editor.putInt(SESSION_TIMEOUT_KEY, SESSION_TIMEOUT_DEFVALUE);

            editor.commit();
        }
    }

    public void updateLaunchTime() {
        mPrefs.edit().putLong(LOCAL_LAUNCHTIME_KEY, System.currentTimeMillis()).commit();
    }

    /**
     * Defaults to true before update() has ever stored the flag.
     */
    public boolean isStandalone() {
        return mPrefs.getBoolean(LOCAL_ISSTANDALONE_KEY, true);
    }

    public Uri getUri() {
        String str = mPrefs.getString(LOCAL_LAUNCHURL_KEY, "");
        return !str.equals("") ? Uri.parse(str) : null;
    }

    public long getLaunchTime() {
        return mPrefs.getLong(LOCAL_LAUNCHTIME_KEY, 0);
    }

    /**
     * An empty warning string counts as no warning.
     */
    public boolean hasWarning() {
        return mWarning != null && mWarning.length() > 0;
    }

    public String getWarning() {
        return mWarning;
    }

    /**
     * Standalone mode reads the local_ key; a URI launch reads the value copied from the URI.
     */
    public String getUploadUrl() {
        return mPrefs.getString(isStandalone() ? LOCAL_UPLOAD_URL_KEY : UPLOAD_URL_KEY, UPLOAD_URL_DEFVALUE);
    }

    public boolean isCameraAdvancedMode() {
        return mPrefs.getBoolean(CAMERA_ADVANCED_MODE, CAMERA_ADVANCED_MODE_DEFVALUE);
    }
    
    public boolean isCameraKeepTakenPhotos() {
        return mPrefs.getBoolean(CAMERA_KEEP_TAKEN_PHOTOS, CAMERA_KEEP_TAKEN_PHOTOS_DEFVALUE);
    }

    public String getUploadUrlDomain() {
        String ret = "";
        try {
            URL aURL = new URL(getUploadUrl());
            ret = aURL.getHost();
        } catch (Exception e) {
            // ignore
        }
        return ret;
    }

    public String getRedirectUrl() {
        return mPrefs.getString(isStandalone() ? LOCAL_REDIRECT_URL_KEY : REDIRECT_URL_KEY,
                REDIRECT_URL_DEFVALUE);
    }

    /**
     * Unlike the upload and redirect URLs, this value is read from the same key in both modes.
     */
    public String getReturnUrl() {
        return mPrefs.getString(RETURN_URL_KEY, RETURN_URL_DEFVALUE);
    }

    public String getLicenseKey() {
        return mPrefs.getString(LICENSE_KEY_KEY, LICENSE_KEY_DEFVALUE);
    }

    public String getCookies() {
        return mPrefs.getString(COOKIES_KEY, COOKIES_DEFVALUE);
    }

    public String getFields() {
        return mPrefs.getString(FIELDS_KEY, FIELDS_DEFVALUE);
    }

    public int getRedirectDelay() {
        return mPrefs.getInt(REDIRECT_DELAY_KEY, REDIRECT_DELAY_DEFVALUE);
    }

    public int getUploadTimeout() {
        return mPrefs.getInt(UPLOAD_TIMEOUT_KEY, UPLOAD_TIMEOUT_DEFVALUE);
    }

    /**
     * Parses the stored image mode string again on each call, so callers receive fresh Converter
     * objects.
     */
    public ArrayList<Converter> getImageConverters() {
        return initConverters(IMAGE_MODE_KEY, IMAGE_MODE_DEFVALUE);
    }

    public ArrayList<Converter> getVideoConverters() {
        return initConverters(VIDEO_MODE_KEY, VIDEO_MODE_DEFVALUE);
    }

    public int getMaxImageCount() {
        int count = mPrefs.getInt(MAX_IMAGE_COUNT_KEY, MAX_IMAGE_COUNT_DEFVALUE);
        // 0 is the stored form of "unlimited".
        return count == 0 ? Integer.MAX_VALUE : count;
    }

    public int getMaxVideoCount() {
        int count = mPrefs.getInt(MAX_VIDEO_COUNT_KEY, MAX_VIDEO_COUNT_DEFVALUE);
        return count == 0 ? Integer.MAX_VALUE : count;
    }

    public int getMinImageCount() {
        int count = mPrefs.getInt(MIN_IMAGE_COUNT_KEY, MIN_IMAGE_COUNT_DEFVALUE);
        // Zero is read back as one, so at least one item is always required.
        return count == 0 ? MIN_IMAGE_COUNT_DEFVALUE : count;
    }

    public int getMinVideoCount() {
        int count = mPrefs.getInt(MIN_VIDEO_COUNT_KEY, MIN_VIDEO_COUNT_DEFVALUE);
        return count == 0 ? MIN_VIDEO_COUNT_DEFVALUE : count;
    }

    public String getMinimumVersion() {
        return mPrefs.getString(MINIMUM_VERSION_KEY, MINIMUM_VERSION_DEFVALUE);
    }

    public boolean isMultiselection() {
        return mPrefs.getBoolean(MULTISELECTION_KEY, MULTISELECTION_DEFVALUE);
    }

    public boolean isDebugMode() {
        return mPrefs.getBoolean(DEBUG_MODE_KEY, DEBUG_MODE_DEFVALUE);
    }

    public int getSessionTimeout() {
        return mPrefs.getInt(SESSION_TIMEOUT_KEY, SESSION_TIMEOUT_DEFVALUE);
    }

    public boolean isVideoEnabled() {
        return getVideoMode() != Converter.Mode.OFF;
    }

    /**
     * False only when images are off and video is on; if both modes are off, images still count as
     * enabled.
     */
    public boolean isImageEnabled() {
        return getImageMode() != Converter.Mode.OFF || getVideoMode() == Converter.Mode.OFF;
    }

    /**
     * An absent or empty parameter falls back to defValue, and the required check applies to that
     * result, so a required key with an empty default throws. Cookies and the license key are
     * reported to Crashlytics as "<hidden>".
     */
    private String getString(String key, String defValue, boolean required)
            throws InvalidSettingException {
        String res = getQueryParameter(mUri, key);
        if (res == null || res.length() == 0) {
            res = defValue;
        }
        // keep secret values out of crash reports
        boolean secret = key.equals(COOKIES_KEY) || key.equals(LICENSE_KEY_KEY);
        Crashlytics.setString(key, secret ? "<hidden>" : res);
        if (required) {
            if (res == null || res.length() == 0) {
                throw new InvalidSettingException(key, InvalidSettingException.REQUIRED);
            }
        }
        return res;
    }

    /**
     * An absent parameter returns defValue without validation. A present value must parse as a
     * non-negative int: "abc" fails to parse and "-5" is rejected explicitly, and both surface as
     * INVALID.
     */
    private int getInt(String key, int defValue)
            throws InvalidSettingException {
        try {
            String res = getQueryParameter(mUri, key);
            int result = defValue;
            if (res != null && res.length() > 0) {
                result = Integer.parseInt(res);
                Crashlytics.setInt(key, result);

                if (result < 0) {
                    throw new NumberFormatException();
                }
            }

            return result;
        } catch (NumberFormatException e) {
            throw new InvalidSettingException(key, InvalidSettingException.INVALID);
        }
    }

    /**
     * Any text other than "true" (case-insensitive) gives false; an absent parameter gives
     * defValue, and any exception also falls back to defValue, so this never throws.
     */
    private boolean getBoolean(String key, boolean defValue) {
        try {
            String str = getQueryParameter(mUri, key);
            boolean res = (str == null || str.length() == 0) ? defValue : Boolean.parseBoolean(str);
            Crashlytics.setBool(key, res);
            return res;
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * Builds one Converter per semicolon-separated item of the stored string, so
     * "mode=thumbnail,size=200x100;source" yields a thumbnail converter followed by a source
     * converter.
     */
    private ArrayList<Converter> initConverters(String prefKey, String defaultMode) {
        ArrayList<Converter> list = new ArrayList<Converter>();

        try {
            String str = mPrefs.getString(prefKey, defaultMode);
            ArrayList<String> items = parseValueString(str);

            for (String item : items) {
                list.add(new Converter(item));
            }
        } catch (Exception ex) {
            // ignore
        }

        // Ensures the list is never empty: with no usable items, the default mode string becomes
        // the single converter.
        if (list.size() == 0) list.add(new Converter(defaultMode));

        return list;
    }

    /**
     * Only the first converter decides the image mode; the list is never empty, so the OFF branch
     * does not arise from initConverters.
     */
    private Converter.Mode getImageMode() {
        ArrayList<Converter> imageConverters = getImageConverters();
        return imageConverters.size() > 0 ? imageConverters.get(0).getMode() : Converter.Mode.OFF;
    }

    private Converter.Mode getVideoMode() {
        ArrayList<Converter> videoConverters = getVideoConverters();
        return videoConverters.size() > 0 ? videoConverters.get(0).getMode() : Converter.Mode.OFF;
    }
}
