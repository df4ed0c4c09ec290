/*
 * Calls onStartCamera on its BaseServerActivity whenever a display changes; added and removed
 * displays are ignored.
 */
package app.webcam.listeners;

import android.hardware.display.DisplayManager;

import com.gallalio.android.WebCam.Activities.BaseServerActivity;

public final class DisplayChangeListener implements DisplayManager.DisplayListener {
    public final BaseServerActivity activity;

    public DisplayChangeListener(BaseServerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDisplayAdded(int displayId) {

    }

    @Override
    public void onDisplayRemoved(int displayId) {

    }

    @Override
    public final void onDisplayChanged(int displayId) {
        // This runs for a change on any display, since displayId is not checked.
        activity.onStartCamera();
    }
}
