package gesture;

import android.view.ScaleGestureDetector;

import com.gallalio.android.UI.ZoomableTextureView;

/**
 * Pinch zoom of a ZoomableTextureView: multiplies its scale by the gesture factor, kept within
 * [minScale, maxScale], and applies it as onSizeChanged does (layout scale at 1 or above, matrix
 * below 1), then re-clamps the pan.
 */
public final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final ZoomableTextureView view;

    public ScaleListener(ZoomableTextureView view) {
        this.view = view;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        final ZoomableTextureView v = view;
        v.currentScale = Math.max(v.minScale, Math.min(v.currentScale * detector.getScaleFactor(), v.maxScale));
        final int w = v.getWidth();
        final int h = v.getHeight();
        if (v.currentScale >= 1f) {
            v.setScale(v.currentScale);
            v.matrix.setScale(1.0f, 1.0f, w / 2, h / 2);
        } else {
            v.setScale(1.0f);
            v.matrix.setScale(v.currentScale, v.currentScale, w / 2, h / 2);
        }
        v.applyPan(0f, 0f);
        return true;
    }
}
