/*
 * A preference that stores a float, restoring the saved value or persisting the XML default on
 * first use, and showing the current value as its summary.
 */
package com.lannefen.aurigmauploader.properties;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;

public final class FloatPreference extends Preference {
    private static final float DEFAULT_VALUE = 0.0f;

    public FloatPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When nothing is restored, defaultValue must be the Float produced by onGetDefaultValue.
        float value = restoreValue ? getPersistedFloat(DEFAULT_VALUE) : (Float) defaultValue;
        if (!restoreValue) {
            persistFloat(value);
        }

        setSummary(String.valueOf(value));
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Falls back to 0.0 when the XML attribute gives no usable float.
        return a.getFloat(index, DEFAULT_VALUE);
    }
}
