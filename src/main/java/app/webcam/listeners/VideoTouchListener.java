/*
 * Turns touches on the video into a tap that toggles the controls, and forwards every event either
 * to the volume gesture detector or to the activity's own touch handling. downX and downY hold the
 * ACTION_DOWN position that the next ACTION_UP is measured against.
 */
package app.webcam.listeners;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.gallalio.android.VolumeView.VolumeView;
import com.gallalio.android.WebCam.Activities.BaseVideoActivity;
import com.gallalio.android.WebCamPro.R;

public final class VideoTouchListener implements View.OnTouchListener {
    public final BaseVideoActivity activity;
    public float downX;
    public float downY;

    public VideoTouchListener(BaseVideoActivity act) {
        activity = act;
        downX = 0.0f;
        downY = downX;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        final int actionMasked = event.getActionMasked();
        final BaseVideoActivity act = activity;
        switch (actionMasked) {
            case MotionEvent.ACTION_UP:
                // A tap moves less than 10 px on each axis. Down at (100, 200) and up at (108,
                // 195) toggles the controls, but up at (112, 200) does not.
                if (Math.abs(event.getX() - downX) < 10 && Math.abs(event.getY() - downY) < 10) {
                    act.toggleControls();
                }
                break;
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            default:
                break;
        }
        // The tap check above runs first, so a tap still toggles the controls when volume gestures
        // are on.
        if (act.isVolumeGestureEnabled()) {
            VolumeView volView = act.volumeView;
            if (event.getAction() == MotionEvent.ACTION_UP) {
                volView.startVolume = -1;
                View volImg = volView.findViewById(R.id.volume);
                volImg.setVisibility(View.GONE);
            }
            GestureDetector detector = volView.gestureDetector;
            // Events the detector does not consume fall through to handleTouch, and so do all
            // events when the detector is null.
            boolean unhandled = detector != null ? !detector.onTouchEvent(event) : true;
            if (unhandled) {
                act.handleTouch(event);
            }
            return true;
        }
        act.handleTouch(event);
        // Always true, so the view keeps getting the rest of each gesture after ACTION_DOWN.
        return true;
    }
}
