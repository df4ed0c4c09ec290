/*
 * Runnable that applies a boolean flag to a target chosen by mode.
 */
package app.webcam;

import android.view.View;

import com.microsoft.aad.adal.AuthenticationActivity;
import com.gallalio.android.WebCam.Activities.BaseServerActivity;

public final class ServerRunnable implements Runnable {
    public final int mode;
    public final boolean flag;
    public final Object target;

    public ServerRunnable(int mode, Object target, boolean flag) {
        this.mode = mode;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void run() {
        // Mode 0 passes flag to switchCameraAction, but only while the server's activity is still
        // referenced. Any other mode sets the target's field C to VISIBLE or INVISIBLE, and it
        // keeps its layout space either way.
        switch (this.mode) {
            case 0:
                ActionBarProvider listener = (ActionBarProvider) AppUtils.getWeakReferent(((IpCameraServer) this.target).activityRef);
                if (listener != null) {
                    BaseServerActivity baseServerActivity = (BaseServerActivity) listener;
                    baseServerActivity.switchCameraAction(this.flag);
                    return;
                }
                return;
            default:
                ((AuthenticationActivity) this.target).C.setVisibility(this.flag ? View.VISIBLE : View.INVISIBLE);
                return;
        }
    }
}
