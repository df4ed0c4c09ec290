/*
 * Handles two buttons on the live-push list screen: action 0 opens an empty URL editor, and any
 * other action clears the text of the list's empty view.
 */
package app.webcam.listeners;

import android.view.View;
import android.widget.TextView;

import com.gallalio.android.WebCam.Activities.LivePushListActivity;

public final class LivePushClickListener implements View.OnClickListener {
    public final int action;
    public final LivePushListActivity activity;

    public LivePushClickListener(LivePushListActivity livePushListActivity, int i) {
        this.action = i;
        this.activity = livePushListActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                // Position -1 marks a new entry, since no list row exists for it yet.
                this.activity.showUrlEditor(-1, true);
                return;
            default:
                ((TextView) this.activity.findViewById(android.R.id.empty)).setText("");
                return;

        }
    }
}
