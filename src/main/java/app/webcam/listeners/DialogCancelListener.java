/*
 * Reacts to a dialog being cancelled, by action. Action 0 finishes a LiveVideoActivity and 1
 * finishes a VideoActivity. Any other value cancels a pending HTTP auth request through the object
 * held in activity.
 */
package app.webcam.listeners;

import android.content.DialogInterface;
import android.webkit.HttpAuthHandler;

import androidx.appcompat.widget.g3_2;

import com.microsoft.aad.adal.AuthenticationActivity;
import com.gallalio.android.WebCam.Activities.LiveVideoActivity;
import com.gallalio.android.WebCam.Activities.VideoActivity;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final int action;
    /**
     * Typed as Object because its class depends on action; a mismatched pair fails with
     * ClassCastException in onCancel.
     */
    public final Object activity;

    public DialogCancelListener(int action, Object v) {
        this.action = action;
        activity = v;
    }

    @Override
    public final void onCancel(DialogInterface d) {
        switch (action) {
            case 0:
                LiveVideoActivity activity1 = (LiveVideoActivity) this.activity;
                activity1.finish();
                break;
            case 1:
                VideoActivity activity2 = (VideoActivity) this.activity;
                activity2.finish();
                break;
            default:
                g3_2 owner = (g3_2) this.activity;
                o4.d_2 webViewClient = (o4.d_2) owner.h;
                // With no object in h nothing happens. Otherwise the HttpAuthHandler in its b
                // field is cancelled, then p(null) is called on the AuthenticationActivity reached
                // through its c field.
                if (null != webViewClient) {
                    h4.c_2.e("BasicWebViewClient:onReceivedHttpAuthRequest", "Handler cancelled.");
                    ((HttpAuthHandler) webViewClient.b).cancel();
                    AuthenticationActivity authActivity = ((v3.c_2) webViewClient.c).e;
                    authActivity.p(null);
                }
                break;
        }
    }
}
