/*
 * Click handler that closes a VideoOverlayActivity: action 0 finishes it with RESULT_OK, and any
 * other action just finishes it.
 */
package app.webcam.listeners;

import android.app.Activity;
import android.view.View;

import com.gallalio.android.WebCam.Activities.VideoOverlayActivity;

public final class OverlayClickListener implements View.OnClickListener {
    public final int action;
    public final VideoOverlayActivity activity;

    public OverlayClickListener (VideoOverlayActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                Activity ctx = this.activity;
                ctx.setResult(Activity.RESULT_OK);
                ctx.finish();
                break;
            default:
                // No result is set here, so the caller gets whatever was set earlier, by default
                // RESULT_CANCELED.
                this.activity.finish();
                break;
        }

    }
}
