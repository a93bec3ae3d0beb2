/*
 * Carries the preference key and a type code for a setting that failed validation; Settings.update
 * turns the type into a warning message.
 */
package com.lannefen.aurigmauploader.properties;

final class InvalidSettingException extends Exception {
    static final int REQUIRED = 0;
    static final int INVALID = 1;
    /**
     * Raised with a null key, because it concerns the image and video modes together rather than
     * one key.
     */
    static final int NO_CONVERTER = 2;

    private final String mKey;
    private final int mType;

    public InvalidSettingException(String key, int type) {
        mKey = key;
        mType = type;
    }

    String getKey() {
        return mKey;
    }

    int getType() {
        return mType;
    }
}
