// Stand-in for the ADAL Logger (Microsoft ADAL, not served): writes its messages to logcat; messages marked PII are left out.
package logging;

import android.util.Log;

public final class AdalLogger {
    public static void log(String tag, String message) {
        Log.v(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void infoPii(String tag, String message) {
        // Personal data is not logged.
    }

    public static void warn(String tag, String message, Throwable error) {
        Log.w(tag, message, error);
    }

    public static void error(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }

    public static void errorWithException(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
