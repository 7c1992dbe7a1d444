/*
 * Logs screen views and how long each activity stayed started. A start records the elapsed time
 * for the activity, and a stop removes it and logs the difference, so the two must be called in
 * pairs.
 */
package es.elralor.android.clicblue.util;

import android.app.Activity;
import android.app.Fragment;
import android.os.SystemClock;
import android.util.Log;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Usage tracking of the app's screens: how long each activity stays started, and which screens
 * are viewed. The records go to the log; there is no server endpoint for them.
 */
public class AppUsageManager {

    private static final String TAG = AppUsageManager.class.getSimpleName();

    /** Start time of each started activity. Weak keys, so a destroyed activity is not kept. */
    private static final Map<Activity, Long> sStartTimesMs = new WeakHashMap<Activity, Long>();

    public static void trackActivityStart(Activity act, boolean trackView) {
        // elapsedRealtime is unaffected by changes to the wall clock. A second start for the same
        // activity overwrites the first time.
        sStartTimesMs.put(act, SystemClock.elapsedRealtime());
        if (trackView) {
            Log.i(TAG, "View: " + act.getClass().getSimpleName());
        }
    }

    public static void trackActivityStop(Activity act) {
        Long startMs = sStartTimesMs.remove(act);
        if (startMs != null) {
            // Truncated to whole seconds: a stop 2500 ms after the start logs 2 s. A stop with no
            // recorded start logs nothing.
            Log.i(TAG, "Activity " + act.getClass().getSimpleName() + " used for "
                    + (SystemClock.elapsedRealtime() - startMs) / 1000 + " s");
        }
    }

    public static void trackView(Fragment fragment) {
        Log.i(TAG, "View: " + fragment.getClass().getSimpleName());
    }
}
