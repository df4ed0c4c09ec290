// Stand-in for the Google Play licensing library and its licence server (neither can be had):
// the server always refuses, so every check answers dontAllow, posted like the real asynchronous reply.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private static final int NOT_LICENSED = 0x0231;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        handler.post(() -> callback.dontAllow(NOT_LICENSED));
    }

    public synchronized void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
