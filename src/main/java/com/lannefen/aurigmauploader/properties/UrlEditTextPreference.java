/*
 * A URL preference that adds a scheme when one is missing.
 */
package com.lannefen.aurigmauploader.properties;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import java.util.regex.Pattern;

/**
 * Stores the typed URL normalized, and shows it as the summary.
 */
public final class UrlEditTextPreference extends EditTextPreference {
    private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://.*");

    public UrlEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Trims the URL and puts http:// before it when it has no scheme. "" stays "".
     */
    public static String normalizeUrl(String url) {
        String result = url.trim();
        if (result.length() > 0 && !SCHEME.matcher(result).matches()) {
            result = "http://" + result;
        }
        return result;
    }

    @Override
    public void setText(String text) {
        // Null is stored and shown as null; other text goes through normalizeUrl.
        String url = text == null ? null : normalizeUrl(text);
        super.setText(url);
        setSummary(url);
    }
}
