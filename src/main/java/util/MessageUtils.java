package util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toast helper that may be called from any thread.
 */
public final class MessageUtils {

    /**
     * Shows text for the given Toast length (LENGTH_SHORT or LENGTH_LONG) on the main thread.
     */
    public static void show(final int duration, final Context context, final String text) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, duration).show();
                }
            });
        }
    }
}
