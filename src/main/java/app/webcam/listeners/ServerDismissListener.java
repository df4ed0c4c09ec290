/*
 * Called when one of the server activity's dialogs closes: in every mode it asks the activity to
 * stop media that nothing is using.
 */
package app.webcam.listeners;

import android.content.DialogInterface;

import com.gallalio.android.WebCam.Activities.ServerActivity;

public final class ServerDismissListener implements DialogInterface.OnDismissListener {
    public final ServerActivity activity;
    public final int mode;

    public ServerDismissListener(ServerActivity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        ServerActivity serverActivity;
        // Both branches make the same call, so the mode value does not change what happens.
        switch (this.mode) {
            case 0:
                serverActivity = this.activity;
                serverActivity.stopMediaIfUnused();
                return;
            default:
                serverActivity = this.activity;
                serverActivity.stopMediaIfUnused();
        }
    }
}
