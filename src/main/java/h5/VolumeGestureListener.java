package h5;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.gallalio.android.VolumeView.VolumeView;

/**
 * Vertical drags on the video set the music volume: dragging up by the view's full height adds
 * the whole volume range to the volume at the start of the drag. Other gestures are left
 * unhandled so they reach the video's pan and zoom.
 */
public final class VolumeGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final Context context;
    public final VolumeView view;

    public VolumeGestureListener(Context context, VolumeView view) {
        this.context = context;
        this.view = view;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (e1 == null || e2 == null || view.getHeight() <= 0) return false;
        final float dx = e2.getX() - e1.getX();
        final float dy = e2.getY() - e1.getY();
        if (Math.abs(dy) <= Math.abs(dx)) return false;
        view.adjustVolume(-dy / view.getHeight());
        return true;
    }
}
