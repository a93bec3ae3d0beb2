/*
 * Stand-in for the crash-report service's start-up call, which no registry serves: it only logs
 * that the kit was started.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    /**
     * Ignores kit, unlike Fabric, which starts it.
     */
    public static void with(Context context, Crashlytics kit) {
        Log.i("Fabric", "started for " + context.getPackageName());
    }
}
