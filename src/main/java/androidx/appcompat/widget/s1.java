package androidx.appcompat.widget;

import android.app.Dialog;
import android.media.MediaRecorder;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.gallalio.android.WebCam.RecordButton;

import java.io.File;

import app.webcam.AmplitudeMonitorThread;
import app.webcam.listeners.VoiceSender;

/**
 * Touch listener group; the kind picks the role. Kind 1: push-to-talk of a RecordButton. Press
 * records the microphone to an m4a file while a dialog shows the level; release stops and hands
 * the file to the button's voice sender.
 */
public final class s1 implements View.OnTouchListener {
    public final int kind;
    public final Object owner;

    public s1(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final RecordButton button = (RecordButton) owner;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                button.setPressed(true);
                startRecording(button);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                button.setPressed(false);
                button.stopRecording();
                button.stopTime = System.currentTimeMillis();
                if (button.micDialog != null) {
                    button.micDialog.dismiss();
                    button.micDialog = null;
                }
                final VoiceSender sender = button.weakDialogRef == null ? null : (VoiceSender) button.weakDialogRef.get();
                if (sender != null && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    sender.sendVoice(button.outputPath);
                }
                return true;
            default:
                return false;
        }
    }

    private static void startRecording(RecordButton button) {
        button.stopRecording();
        button.outputPath = new File(button.context.getCacheDir(), "voice.m4a").getAbsolutePath();
        try {
            final MediaRecorder recorder = new MediaRecorder();
            button.recorder = recorder;
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(button.outputPath);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            button.stopRecording();
            // Nothing recorded: nothing is sent on release.
            button.outputPath = null;
            return;
        }
        final ImageView micIcon = new ImageView(button.context);
        micIcon.setImageResource(RecordButton.MIC_ICONS[0]);
        button.micIcon = micIcon;
        final Dialog dialog = new Dialog(button.context);
        dialog.setContentView(micIcon);
        dialog.setOnDismissListener(button.recordHelper);
        button.micDialog = dialog;
        dialog.show();
        button.amplitudeTimer = new AmplitudeMonitorThread(button);
        button.amplitudeTimer.start();
        button.startTime = System.currentTimeMillis();
    }
}
