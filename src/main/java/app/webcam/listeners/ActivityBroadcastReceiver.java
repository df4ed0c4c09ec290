/*
 * Receives broadcasts for a BaseServerActivity and does one of three things, chosen by kind when
 * it is built. Kind 0 finishes the activity on a "_action_finish" action, but only while it is in
 * picture-in-picture mode. Kind 1 refreshes its URL views. Any other kind turns a battery status
 * intent into the text stored in batteryInfoText.
 */
package app.webcam.listeners;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.gallalio.android.WebCam.Activities.BaseServerActivity;
import com.gallalio.android.WebCamPro.R;

public final class ActivityBroadcastReceiver extends BroadcastReceiver {
    /**
     * Selects the branch of onReceive; every value other than 0 and 1 means battery handling.
     */
    public final int kind;
    public final BaseServerActivity activity;

    public ActivityBroadcastReceiver(BaseServerActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0:
                Activity activity0 = activity;
                if ("_action_finish".equals(intent.getAction()) && activity0.isInPictureInPictureMode())
                    activity0.finish();
                break;
            case 1:
                BaseServerActivity activity1 = activity;
                activity1.updateUrlViews();
                break;
            default:
                BaseServerActivity activity2 = activity;
                // Without an intent the previous battery text is kept.
                if (intent != null) {
                    final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    final int plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                    String chargeType = "";
                    // Only a charging status adds a charge suffix; other plug types and any status
                    // that is not charging leave it empty.
                    if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                        if (plugType == BatteryManager.BATTERY_PLUGGED_AC) {
                            chargeType = activity2.getString(R.string.osd_battery_charge_ac);
                        } else if (plugType == BatteryManager.BATTERY_PLUGGED_USB) {
                            chargeType = " ⚡USB";
                        } else if (plugType == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                            chargeType = activity2.getString(R.string.osd_battery_charge_wireless);
                        }
                    }
                    final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    final int max = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                    // Level is scaled to a percentage with integer division, e.g. level 150 on
                    // scale 200 gives 75; a missing level reads as 0 and a missing scale as 100.
                    activity2.batteryInfoText = activity2.getString(R.string.osd_battery, level * 100 / max, chargeType);
                }
                break;
        }
    }
}
