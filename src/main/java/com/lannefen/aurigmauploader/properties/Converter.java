/*
 * Parses one converter descriptor, either a bare mode name or comma-separated name=value pairs,
 * into a mode, an autorotate flag, a size and a JPEG quality. Settings.initConverters builds one
 * instance per semicolon-separated item of a mode preference. Any field that is missing or fails
 * to parse keeps its default.
 */
package com.lannefen.aurigmauploader.properties;

import java.util.ArrayList;
import java.util.Locale;

public final class Converter {
    public enum Mode {
        OFF, SOURCE, THUMBNAIL, LOW, MEDIUM, HIGH
    }

    private static final String PARAM_MODE = "mode";
    private static final String PARAM_AUTOROTATE = "autorotate";
    private static final String PARAM_SIZE = "size";
    private static final String PARAM_QUALITY = "jpegquality";

    /**
     * Defaults used when the descriptor omits a field or gives an unusable value: OFF, no
     * autorotate, 96x96, quality 100.
     */
    private Mode mMode = Mode.OFF;
    private boolean mAutorotate = false;
    private int mWidth = 96;
    private int mHeight = 96;
    private int mQuality = 100;

    public Converter(String param) {
        if (param == null || param.length() <= 0) {
            return;
        }

        ArrayList<String> paramNames = new ArrayList<String>();
        ArrayList<String> paramValues = new ArrayList<String>();

        Settings.parseParamString(param, paramNames, paramValues, ",");

        // A plain word such as "thumbnail" yields no pairs, so it is tried as a mode name; an
        // unknown word leaves the mode OFF.
        if (paramNames.size() != paramValues.size() || paramNames.size() <= 0) {
            // no parameters found, treat the whole string as a mode name
            try {
                mMode = Mode.valueOf(param.toUpperCase(Locale.US));
            } catch (Exception e) {
                // ignore
            }

            return;
        }

        for (int i = 0; i < paramNames.size(); i++) {
            String name = paramNames.get(i).toLowerCase(Locale.US);
            // Values are lower-cased here, so "200X100" still splits on "x" below.
            String value = paramValues.get(i).toLowerCase(Locale.US);

            if (name.equalsIgnoreCase(PARAM_MODE)) {
                try {
                    mMode = Mode.valueOf(value.toUpperCase(Locale.US));
                } catch (Exception e) {
                    // ignore
                }
            }

            if (name.equalsIgnoreCase(PARAM_AUTOROTATE)) {
                mAutorotate = Boolean.parseBoolean(value);
            }

            if (name.equalsIgnoreCase(PARAM_SIZE)) {
                // "200x100" gives 200 by 100 and "150" gives 150 by 150; if either number fails to
                // parse, both dimensions keep their previous values.
                String[] sizeArr = value.split("x");
                if (sizeArr != null && sizeArr.length >= 1 && sizeArr.length <= 2) {
                    try {
                        int width = Integer.parseInt(sizeArr[0]);
                        int height = width;

                        if (sizeArr.length == 2)
                            height = Integer.parseInt(sizeArr[1]);

                        mWidth = width;
                        mHeight = height;

                    } catch (Exception e) {
                        // ignore
                    }
                }
            }

            if (name.equalsIgnoreCase(PARAM_QUALITY)) {
                try {
                    mQuality = Integer.parseInt(value);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    public Mode getMode() {
        return mMode;
    }

    public boolean getAutorotate() {
        return mAutorotate;
    }

    public int getWidth() {
        // Only THUMBNAIL mode carries a bound; every other mode reports Integer.MAX_VALUE, meaning
        // no size limit.
        return mMode == Mode.THUMBNAIL ? mWidth : Integer.MAX_VALUE;
    }

    public int getHeight() {
        return mMode == Mode.THUMBNAIL ? mHeight : Integer.MAX_VALUE;
    }

    public int getQuality() {
        return mQuality;
    }

    /**
     * True for every mode except SOURCE and OFF, and for SOURCE only when it rotates or
     * re-encodes; for example "mode=source,jpegquality=80" gives true.
     */
    public boolean requiresProVersion() {
        return (mMode != Mode.SOURCE && mMode != Mode.OFF)
                || (mMode == Mode.SOURCE && (mAutorotate || mQuality < 100));
    }
}
