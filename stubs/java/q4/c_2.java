// Stand-in for ADAL's logger (Microsoft ADAL, not served): f(tag, level, correlation, message, extra, pii) goes to android.util.Log.
package q4;

import android.util.Log;

public class c_2 {
    public static final c_2 b = new c_2();

    public void f(String tag, int level, Object correlationId, String message, Object extra, boolean containsPii) {
        Log.println(Math.max(Log.VERBOSE, Math.min(Log.ASSERT, level)), tag, message);
    }
}
