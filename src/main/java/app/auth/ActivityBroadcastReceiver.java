/*
 * Finishes the held AuthenticationActivity when a browser-cancel broadcast arrives whose request
 * id extra equals this receiver's requestId. The owner must set requestId to the id of the request
 * being waited on, or the cancel never matches.
 */
package app.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.microsoft.aad.adal.AuthenticationActivity;

import logging.AdalLogger;

/**
 * 广播接收
 */
public final class ActivityBroadcastReceiver extends BroadcastReceiver {
    public final AuthenticationActivity activity;

    /**
     * Starts at -1, while the extra lookup below defaults to 0, so a cancel intent without the id
     * extra cannot match this initial value.
     */
    public int requestId = -1;

    public ActivityBroadcastReceiver(AuthenticationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        AdalLogger.log("AuthenticationActivity:onReceive","ActivityBroadcastReceiver onReceive");
      // getAction() is checked for null before the comparison, and the action string is compared
      // ignoring case.
      if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("com.microsoft.aad.adal:BrowserCancel")) {
        AdalLogger.log("AuthenticationActivity:onReceive",
                "ActivityBroadcastReceiver onReceive action is for cancelling Authentication Activity");
        // Only a cancel for the waiting request closes the activity; cancels for other request ids
        // are ignored.
        if (intent.getIntExtra("com.microsoft.aad.adal:RequestId", 0) == this.requestId) {
          AdalLogger.log("AuthenticationActivity:onReceive",
                  "Waiting requestId is same and cancelling this activity");
            this.activity.finish();
        }
      }
    }
}
