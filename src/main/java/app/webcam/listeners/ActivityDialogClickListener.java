/*
 * Handles a dialog button for a BaseServerActivity, with the action fixed at construction. Action
 * 0 opens the system app-details settings for this app's package, and 1 calls stopPublisher(null).
 * Any other value opens SettingsActivity and asks it to scroll to the "rtmp_addr_mgr" entry.
 */
package app.webcam.listeners;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.gallalio.android.WebCam.Activities.BaseServerActivity;
import com.gallalio.android.WebCam.Activities.SettingsActivity;

public final class ActivityDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final BaseServerActivity activity;

    public ActivityDialogClickListener(BaseServerActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        // The clicked button index w is ignored; only action decides.
        switch (action) {
            case 0:
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                BaseServerActivity cxt = this.activity;
                // The app-details screen needs a package URI naming this app's own package to open
                // the right page.
                Uri uri = Uri.fromParts("package", cxt.getPackageName(), null);
                intent.setData(uri);
                cxt.startActivity(intent);
                break;
            case 1:
                this.activity.stopPublisher(null);
                break;
            default:
                Context ctx = this.activity;
                intent = new Intent(ctx, SettingsActivity.class);
                intent.putExtra("_extra_scroll_to_key", "rtmp_addr_mgr");
                ctx.startActivity(intent);
                break;
        }
    }
}
