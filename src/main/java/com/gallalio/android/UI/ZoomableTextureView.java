/*
 * Adds pinch zoom and drag panning to AspectRatioTextureView. handleTouch first passes each touch
 * event to a ScaleGestureDetector driven by a ScaleListener tied to this view. It then turns
 * pointer moves into pan deltas for applyPan and applies the shared matrix with setTransform.
 * applyPan limits translateX and translateY by the parent size, aspectRatio and currentScale, and
 * moves the view with a zero-length animation. Above scale 1, both axes are clamped so the zoomed
 * picture's edges never pass inside the parent. Below 1, only horizontal movement is allowed,
 * within the free space. At exactly 1 the view is centered. onSizeChanged reapplies scale and
 * matrix after a resize.
 */
package com.gallalio.android.UI;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import gesture.ScaleListener;

public final class ZoomableTextureView extends AspectRatioTextureView {

    public final ScaleGestureDetector scaleDetector;
    public float minScale = 1.0f;
    public float maxScale = 7.0f;
    /**
     * Zoom factor read by applyPan and onSizeChanged; below 1 the picture is shrunk through the
     * matrix rather than through layout.
     */
    public float currentScale = 1.0f;
    /**
     * View translation in pixels, kept within limits by applyPan.
     */
    public float translateX = 0;
    public float translateY = 0;

    /**
     * Transform given to setTransform; onSizeChanged sets it and handleTouch reapplies it.
     */
    public final Matrix matrix = new Matrix();

    public final PointF lastTouch = new PointF();
    /**
     * Raw screen position of the latest down event, which applyPan checks below scale 1.
     */
    public final PointF startTouch = new PointF();
    public final PointF downPoint = new PointF();

    public ZoomableTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener(this));
    }

    public ZoomableTextureView(Context context,
            AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener(this));
    }

    @Override
    public final void setAspectRatio(double aspectRatio, boolean cropToFit) {
        // After a change, a zero pan re-clamps the old offset for the new ratio.
        if (this.aspectRatio != aspectRatio || this.cropToFit != cropToFit) {
            super.setAspectRatio(aspectRatio, cropToFit);
            applyPan(0f, 0f);
        }
    }

    public final void handleTouch(MotionEvent event) {
        // The scale detector sees every event before any pan is computed from it.
        scaleDetector.onTouchEvent(event);
        PointF touchPoint = new PointF(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Resetting lastTouch on each new pointer keeps the first move from jumping by the
                // distance since the previous gesture.
                lastTouch.set(event.getX(), event.getY());
                downPoint.set(lastTouch);

                startTouch.set(event.getRawX(), event.getRawY());
                break;

            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Pans by the first pointer's movement; e.g. moving from (100,200) to (130,190)
                // pans by (30,−10).
                applyPan(touchPoint.x - lastTouch.x, touchPoint.y - lastTouch.y);
                lastTouch.set(touchPoint.x, touchPoint.y);
                // When the first finger lifts, the next finger becomes the first pointer.
                if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0)
                    lastTouch.set(event.getX(1), event.getY(1));
                break;
        }

        // The matrix is reapplied on every event, whatever its action.
        setTransform(matrix);
        invalidate();
    }

    public final void applyPan(float dx, float dy) {
        // Handle translation
        if (currentScale > 1.0f) {
            translateX += dx;
            translateY += dy;

            // Limits come from the parent, which must be a View; a zero-size parent returns before
            // the view is moved.
            View parent = (View) getParent();
            int pWidth = parent.getWidth();
            int pHeight = parent.getHeight();
            int vWidth = 1;
            int vHeight = 1;
            if(pWidth * pHeight > 0) {
                // The picture is fitted into the parent by aspectRatio and then scaled; e.g. 16:9
                // in a 1080×1920 parent fits 1080×607.
                if(aspectRatio / (pWidth / (double)pHeight) - 1 > 0) {
                    vHeight = (int) (pWidth / aspectRatio);
                    vWidth = pWidth;
                }
                else {
                    vHeight = pHeight;
                    vWidth = (int) (pHeight * aspectRatio);
                }
                vWidth *= currentScale;
                vHeight *= currentScale;
            }
            else return;

            if (vWidth <= pWidth) {
                translateX = 0;
            } else {
                // Half the overflow on each side; e.g. at scale 2 that picture is 2160×1214, so
                // translateX stays within ±540 and translateY is 0 because 1214 fits in 1920.
                int threshold = (vWidth - pWidth) / 2;
                // Clamp
                if (translateX > threshold) {
                    translateX = threshold;
                } else if (translateX < -threshold) {
                    translateX = -threshold;
                }
            }


            if (vHeight <= pHeight) {
                translateY = 0;
            } else {
                int threshold = (vHeight - pHeight) / 2;
                if (translateY > threshold) {
                    translateY = threshold;
                } else if (translateY < -threshold) {
                    translateY = -threshold;
                }
            }
        }
        else if (currentScale < 1.0f) {
            View parent = (View) getParent();
            Rect r = new Rect();
            int[] parentLocation = new int[2];
            parent.getDrawingRect(r);
            parent.getLocationOnScreen(parentLocation);
            r.offset(parentLocation[0], parentLocation[1]);
            // Below scale 1, the horizontal direction is inverted when the gesture began outside
            // the parent's on-screen rectangle.
            int x = (int) startTouch.x;
            int y = (int) startTouch.y;
            if (!r.contains(x, y)) {
                dx = -dx;
            }

            translateX += dx;
            translateY = 0;
            int w = parent.getWidth();
            int h = parent.getHeight();
            if(w * h <= 0) return;
            // Scaled parent width; e.g. scale 0.5 in a 1000 px parent leaves 500 px free, so
            // translateX is kept within ±250.
            int threshold = (int)(w * currentScale);
            if (threshold >= w) {
                translateX = 0;
            } else {
                threshold = (w - threshold) / 2;
                // Clamp
                if (translateX > threshold) {
                    translateX = threshold;
                } else if (translateX < -threshold) {
                    translateX = -threshold;
                }
            }
        }
        else {
            // At scale 1 any offset is dropped, recentering the view.
            translateX = 0;
            translateY = 0;
        }

        // A zero-duration animation applies the translation at once.
        this.animate()
                .translationX(translateX)
                .translationY(translateY)
                .setDuration(0)
                .start();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        w = getWidth();
        h = getHeight();
        Matrix matrix = this.matrix;
        if (w * h > 0) {
            // At or above 1, zoom goes through layout with an identity matrix; below 1, layout
            // stays at scale 1 and the matrix shrinks the picture about the center.
            if (currentScale >= 1f) {
                setScale(currentScale);
                matrix.setScale(1.0f, 1.0f, w / 2, h / 2); /* 保持缩放比例不变 */
            } else {
                setScale(1.0f);
                /* 保持用户先前缩放比例 */
                matrix.setScale(currentScale, currentScale, w / 2, h / 2);
            }
        }

        // Re-clamps the pan for the new size before the matrix is applied.
        applyPan(0, 0);
        setTransform(matrix);
        invalidate();
    }
}
