/*
 * Runs the positive button of the motion-detection prompts built in CommandResponseHandler, where
 * which is 0 for the enable prompt and 1 for the turn-off prompt. Both branches send the same
 * /toggle_motion command, and its reply goes to a mode 4 handler, which only toasts non-empty text
 * or a failure.
 */
package app.webcam.listeners;

import android.content.DialogInterface;

import com.gallalio.android.WebCam.Activities.BaseVideoActivity;

public final class MotionDetectionClickListener implements DialogInterface.OnClickListener {
    public final int which;
    public final CommandResponseHandler parent;

    public MotionDetectionClickListener(CommandResponseHandler parent, int v) {
        which = v;
        this.parent = parent;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        BaseVideoActivity activity = parent.activity;
        switch (which) {
            case 0: {
                // [on prompt] enable
                activity.sendCommand("/toggle_motion", new CommandResponseHandler(activity, 4));
                break;
            }
            default: {
                // [on prompt] disable
                activity.sendCommand("/toggle_motion", new CommandResponseHandler(activity, 4));
                break;
            }
        }
    }
}
