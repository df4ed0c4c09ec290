// Stand-in for the ADAL logger (Microsoft ADAL, not served): e(tag, message) writes an info line to logcat.
package h4;

import android.util.Log;

public final class c_2 {
    public static void e(String tag, String message) {
        Log.i(tag, message);
    }
}
