/*
 * Sends a resolution change when a different item is picked in a single-choice dialog, with
 * PrefDelegateHost as the command callback.
 */
package app.webcam.listeners;

import android.content.DialogInterface;

import com.gallalio.android.WebCam.PrefFragment.PrefDelegateHost;

public final class ResolutionClickListener implements DialogInterface.OnClickListener {
    public final CommandResponseHandler owner;
    public final int selected;

    public ResolutionClickListener(CommandResponseHandler owner, int selected) {
        this.owner = owner;
        this.selected = selected;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {
            // Picking the current item sends nothing, while picking index 3 sends /size3. The
            // finally block dismisses the dialog either way.
            if (which == selected)
                return;
            owner.activity.sendCommand("/size" + which, new PrefDelegateHost(this));
        } finally {
            dialog.dismiss();
        }
    }
}
