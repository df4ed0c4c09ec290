// Stand-in for ADAL's AuthenticationActivity (Microsoft ADAL, not served): the sign-in screen; p(data) ends it as cancelled, t(code,data) with a result; A is its UI handler, C its spinner.
package com.microsoft.aad.adal;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AuthenticationActivity extends Activity {
    // The UI-thread handler, and the progress spinner shown while a page loads.
    public final Handler A = new Handler(Looper.getMainLooper());
    public View C;

    public void p(Intent data) {
        setResult(RESULT_CANCELED, data);
        finish();
    }

    // Ends the sign-in with a result code (2005 = failed, with the exception in data).
    public void t(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }
}
