/*
 * Button that records audio with a MediaRecorder and shows a microphone dialog whose icon follows
 * the input level. Each constructor builds the same helpers and touch listener, and stopRecording
 * ends the level monitor and the recorder, doing nothing for whichever is already null.
 */
package com.gallalio.android.WebCam;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.app.h_2;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.s1;

import com.gallalio.android.WebCamPro.R;

import app.webcam.AmplitudeMonitorThread;
import app.webcam.RecordDismissListener;

import java.lang.ref.WeakReference;

public class RecordButton extends AppCompatButton {

    /**
     * Four icons used for the microphone level display.
     */
    public static final int[] MIC_ICONS = {R.drawable.ic_mic_2, R.drawable.ic_mic_3, R.drawable.ic_mic_4, R.drawable.ic_mic_5};

    public MediaRecorder recorder;
    public String outputPath = null;
    public AmplitudeMonitorThread amplitudeTimer;
    public Dialog micDialog;
    public ImageView micIcon;
    public WeakReference weakDialogRef;
    public long startTime, stopTime;

    public final Context context;
    public final RecordDismissListener recordHelper;
    public final h_2 popupHelper;

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        recordHelper  = new RecordDismissListener(this);
        this.context = context;
        popupHelper  = new h_2(this);
        setOnTouchListener(new s1(1, this));
    }

    public RecordButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        recordHelper  = new RecordDismissListener(this);
        this.context = context;
        popupHelper  = new h_2(this);
        setOnTouchListener(new s1(1, this));
    }

    public final void stopRecording() {
        if(amplitudeTimer != null) {
            // Clearing running asks the monitor thread to finish; nulling the field makes a second
            // call skip this.
            amplitudeTimer.running = false;
            amplitudeTimer = null;
        }
        if (recorder != null) {
            try {
                // stop() can throw, for example when called right after start with no data
                // recorded; the error is only logged.
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs whether or not stop threw, so the recorder is released and a new instance
                // is needed for the next recording.
                recorder.release();
                recorder = null;
            }
        }
    }
}
