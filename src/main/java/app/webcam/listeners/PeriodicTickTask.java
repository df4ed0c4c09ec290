/*
 * Timer task that ticks for an activity, by kind. Kind 0 counts recording seconds on a
 * BaseServerActivity and runs its recording task at each segment boundary or when the recorded
 * file reaches the size limit, then messages its handler. Any other kind sends message 1 to a
 * BaseVideoActivity's handler.
 */
package app.webcam.listeners;

import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

import com.gallalio.android.WebCam.Activities.BaseServerActivity;
import com.gallalio.android.WebCam.Activities.BaseVideoActivity;

import java.util.TimerTask;

public final class PeriodicTickTask extends TimerTask {
    // Below the 4 GiB file size limit of FAT32 storage, with room for the seconds until the next
    // segment has started.
    public static final long FOUR_GB_SEGMENT = 4000000000L;
    public final int kind;
    public final AppCompatActivity activity;

    public PeriodicTickTask(AppCompatActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                BaseServerActivity activity = (BaseServerActivity) this.activity;
                // The count goes up before the check, so the first tick gives 1; segmentLength is
                // in minutes, e.g. 5 triggers at 300, 600 and so on, and 0 turns segments off.
                ++activity.recordingSeconds;
                if (activity.recordingSeconds > 0 && activity.segmentLength > 0 && activity.recordingSeconds % (activity.segmentLength * 60) == 0) {
                    // run executes on the Timer's own thread, so the recording task goes through
                    // runOnUiThread.
                    activity.runOnUiThread(activity.recordingTask);
                } else if (activity.fourGbLimit && activity.recorder.documentFile != null && activity.recorder.documentFile.length() >= FOUR_GB_SEGMENT) {
                    // four_gb_limit: a file that nears 4 GB goes on in a new segment.
                    activity.runOnUiThread(activity.recordingTask);
                }
                activity.handler.sendEmptyMessage(5);
                break;
            default:
                Message msg = new Message();
                msg.what = 1;
                BaseVideoActivity videoActivity = (BaseVideoActivity) this.activity;
                videoActivity.handler.sendMessage(msg);
                break;
        }

    }
}
