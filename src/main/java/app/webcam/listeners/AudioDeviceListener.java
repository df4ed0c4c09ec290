/*
 * Applies the input device picked in a dialog. Item 0 clears the preference and item k selects
 * devices[k-1]; the choice is saved either way. The activity's audio capture is stopped and
 * restarted only when the running AudioRecord would not already use the chosen device.
 */
package app.webcam.listeners;

import android.content.DialogInterface;
import android.media.AudioDeviceInfo;
import android.media.AudioRecord;
import android.widget.Toast;

import app.webcam.AppUtils;
import util.MessageUtils;
import com.gallalio.android.WebCam.Activities.BaseServerActivity;

public final class AudioDeviceListener implements DialogInterface.OnClickListener {

    public final BaseServerActivity activity;
    public final AudioDeviceInfo[] devices;

    public AudioDeviceListener(BaseServerActivity activity, AudioDeviceInfo[] devices) {
        this.activity = activity;
        this.devices = devices;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // Dialog index 0 is the no-preference entry. A restart is needed only if the current
            // recording was pinned to a device.
            if (which <= 0) {
                activity.preferredAudioDevice = null;
                BaseServerActivity.saveAudioInputDevice(activity, null);
                final AudioRecord audioRecord = activity.audioRecord;
                if (audioRecord != null && audioRecord.getPreferredDevice() != null) {
                    activity.stopAudio();
                    if (activity.needsAudioRunning()) activity.startAudio();
                }
                return;
            }
            activity.preferredAudioDevice = devices[which - 1];
            BaseServerActivity.saveAudioInputDevice(activity, activity.preferredAudioDevice);
            final AudioRecord audioRecord = activity.audioRecord;
            if (audioRecord == null) return;
            // Compares against the routed device, so picking the device already in use does not
            // interrupt recording.
            if (activity.preferredAudioDevice == null || !AppUtils.isSameAudioDevice(activity.preferredAudioDevice, audioRecord.getRoutedDevice())) {
                activity.stopAudio();
                if (activity.needsAudioRunning()) activity.startAudio();
            }
        } finally {
            // Runs on every path, including the early returns, so the dialog always closes and a
            // toast names the chosen device whenever one is set.
            dialog.dismiss();
            final AudioDeviceInfo device = activity.preferredAudioDevice;
            if (device != null) MessageUtils.show(Toast.LENGTH_LONG, activity, AppUtils.describeAudioDevice(device));
        }
    }
}
