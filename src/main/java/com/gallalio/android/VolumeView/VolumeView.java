/*
 * Shows a centered volume panel and sets the music stream volume from a gesture-driven factor. A
 * GestureDetector built here feeds VolumeGestureListener, which is handed this view, and
 * adjustVolume clamps the new level to the stream's range, applies it, and mirrors it as a
 * percentage on the progress bar and one of four background icons.
 */
package com.gallalio.android.VolumeView;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.gallalio.android.WebCamPro.R;

import h5.VolumeGestureListener;

public class VolumeView extends FrameLayout {
    public AudioManager audioManager;
    public int maxVolume;
    public GestureDetector gestureDetector;
    public ProgressBar progressBar;
    /**
     * Baseline that each factor is added to; -1 means no baseline is held, so adjustVolume reads
     * one from the stream.
     */
    public int startVolume = -1;

    public VolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VolumeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public final void init(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        LayoutInflater.from(context).inflate(R.layout.volume_view, this);
        progressBar = findViewById(R.id.progress_center);
        gestureDetector = new GestureDetector(context, new VolumeGestureListener(context, this));
        // The panel starts hidden and is only shown once adjustVolume runs.
        findViewById(R.id.volume).setVisibility(View.GONE);
    }

    public final void adjustVolume(float factor) {
        findViewById(R.id.volume).setVisibility(View.VISIBLE);
        // With no baseline held, the current stream volume becomes the baseline, floored at 0.
        if (startVolume == -1) {
            startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (startVolume < 0) startVolume = 0;
        }
        // factor is a fraction of the full range added to the baseline: with maxVolume 15 and
        // startVolume 5, factor 0.5 gives (int)7.5 = 7, so 12; factor -0.5 gives -7 + 5 = -2,
        // which the next lines clamp to 0.
        int volume = (int) (factor * maxVolume) + startVolume;
        if (volume > maxVolume) volume = maxVolume;
        if (volume < 0) volume = 0;
        // Flags 0 change the level without showing the system volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        // Percentage for bar and icon: 12 of 15 gives 80, the full icon; 31 to 60 picks the 60
        // icon, 1 to 30 the 30 icon, 0 the muted one.
        int v = volume * 100 / maxVolume;
        if (v > 60) {
            ((ImageView) findViewById(R.id.image_center_bg)).setImageResource(R.drawable.video_volume_bg);
        }else if (v > 30) {
            ((ImageView) findViewById(R.id.image_center_bg)).setImageResource(R.drawable.video_volume_bg_60);
        }else if (v > 0) {
            ((ImageView) findViewById(R.id.image_center_bg)).setImageResource(R.drawable.video_volume_bg_30);
        }else {
            ((ImageView) findViewById(R.id.image_center_bg)).setImageResource(R.drawable.video_volume_bg_0);
        }
        progressBar.setProgress(v);
    }
}
