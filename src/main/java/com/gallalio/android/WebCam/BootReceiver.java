/*
 * Launches the main camera activity as a launcher start when a broadcast arrives, only if the
 * Start_on_boot preference is on (off by default); the intent's action is not checked.
 */
package com.gallalio.android.WebCam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.gallalio.android.WebCam.Activities.WebCamActivity;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {

        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("Start_on_boot", false)) {
            Intent mIntent = new Intent(Intent.ACTION_MAIN);
            mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            mIntent.setClass(context, WebCamActivity.class);
            // NEW_TASK is needed to start an activity from a receiver's context.
            mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // Lets the activity tell a boot launch from a user launch.
            mIntent.putExtra("_from_boot_receiver", true);
            context.startActivity(mIntent);
        }

    }
}
