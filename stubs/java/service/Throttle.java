// Stand-in for the OneDrive SDK DefaultLogger (OneDrive SDK, not served): logs to logcat.
package service;

import android.util.Log;

public class Throttle {
    public final int level;

    public Throttle(int level) {
        this.level = level;
    }

    public static void logError(String message, Throwable error) {
        Log.e("OneDrive", message, error);
    }

    public void logDebug(String message) {
        Log.d("OneDrive", message);
    }
}
