/*
 * Runnable that either starts the activity's media when needed or stops it when unused; the start
 * flag, fixed at construction, picks which.
 */
package app.webcam.listeners;

import com.gallalio.android.WebCam.Activities.BaseServerActivity;

public final class ServerStartTask implements Runnable {

    public final BaseServerActivity activity;
    public final boolean start;

    public ServerStartTask(BaseServerActivity activity, boolean start) {
        this.activity = activity;
        this.start = start;
    }

    @Override
    public void run() {
        if (start) activity.startMediaIfNeeded();
        else activity.stopMediaIfUnused();
    }
}
