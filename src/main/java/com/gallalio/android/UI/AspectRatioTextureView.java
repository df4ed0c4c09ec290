/*
 * A TextureView that sizes itself to a width/height ratio, optionally enlarging the fitted size to
 * cover its bounds, and then multiplies the result by a scale factor. setAspectRatio and setScale
 * store their values and request layout only when something changed. onMeasure then replaces the
 * incoming specs with exact ones built from them. The view also lazily wraps its SurfaceTexture in
 * a Surface, which it keeps until releaseSurface is called.
 */
package com.gallalio.android.UI;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

public class AspectRatioTextureView extends TextureView {

    public Surface surface;
    /**
     * -1 means no ratio; while the ratio is not positive, onMeasure leaves measuring to
     * TextureView.
     */
    public double aspectRatio = -1f;
    public boolean cropToFit = false;

    /**
     * Multiplier on the final measured width and height; 1 keeps the fitted size.
     */
    public double scale = 1.0f;

    public AspectRatioTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public final Surface getSurface() {
        // Cached until releaseSurface; returns null while the SurfaceTexture does not exist yet,
        // so callers must retry later.
        if (surface == null) {
            SurfaceTexture surfaceTexture = getSurfaceTexture();
            if (surfaceTexture != null) {
                surface = new Surface(surfaceTexture);
            }
        }
        return surface;
    }

    public final void releaseSurface() {
        if (surface != null) {
            // Clearing the field lets a later getSurface wrap the current SurfaceTexture again.
            surface.release();
            surface = null;
        }
    }

    /**
     * Set the aspect ratio that this {@link AspectRatioTextureView} should satisfy.
     *
     * @param aspectRatio The width to height ratio, must not be negative.
     * @param cropToFit   Whether the fitted size is scaled up to cover the measured bounds.
     */
    public void setAspectRatio(double aspectRatio, boolean cropToFit) {
        // Zero is accepted and, like the initial -1, turns off fitting in onMeasure.
        if (aspectRatio < 0) {
            throw new IllegalArgumentException();
        }
        // Unchanged values skip requestLayout, so repeated calls cause no layout pass.
        if (this.aspectRatio != aspectRatio || this.cropToFit != cropToFit) {
            this.aspectRatio = aspectRatio;
            this.cropToFit = cropToFit;
            requestLayout();
        }
    }

    /**
     * Set scale
     *
     * @param scale >= 0
     */
    public final void setScale(double scale) {
        if (scale < 0) {
            throw new IllegalArgumentException();
        }
        if (this.scale != scale) {
            this.scale = scale;
            requestLayout();
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aspectRatio > 0) {

            // Fit the content area to the aspect ratio inside the measured bounds, add the padding back
            // and apply the scale.

            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int paddingWidth = getPaddingLeft() + getPaddingRight();
            int paddingHeight = getPaddingTop() + getPaddingBottom();
            width -= paddingWidth;
            height -= paddingHeight;
            // True when the requested ratio exceeds the available one; e.g. 16:9 (≈1.78) in a
            // 1000×1000 area gives 1.78 / 1 − 1 > 0.
            boolean tooWide = (aspectRatio / ((double) width/height) - 1) > 0;

            if (cropToFit) {
                double ratio;
                if(tooWide) {
                    int temp = height;
                    // Fits the height to the width, then scales both up so the height fills the
                    // bounds again; e.g. 16:9 in 1000×1000 fits 1000×562, ratio ≈1.779, giving
                    // about 1779×1000.
                    height = (int) (width / aspectRatio) + paddingHeight;
                    ratio = 1.0f * temp / height;
                    width = (int) (ratio * (width + paddingWidth));
                    height = (int) (ratio * height);
                }
                else {
                    int temp = width;
                    // Same idea along the other axis; e.g. ratio 0.5 in 1000×1000 fits 500×1000,
                    // ratio 2, giving 1000×2000.
                    width = (int) (height * aspectRatio) + paddingWidth;
                    ratio = 1.0f * temp / width;
                    width = (int) (ratio * width);
                    height = (int) (ratio * (height + paddingHeight));
                }
            } else {
                if (tooWide) {
                    // The side that fits keeps the available size; e.g. 16:9 in 1000×1000 gives
                    // 1000×562 before padding.
                    height = (int) (width / aspectRatio);
                } else {
                    width = (int) (height * aspectRatio);
                }
                width += paddingWidth;
                height += paddingHeight;
            }

            // Exact specs make TextureView take the computed size; e.g. scale 1.5 turns 1000×562
            // into 1500×843.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(width * scale), MeasureSpec.EXACTLY);
            heightMeasureSpec =  MeasureSpec.makeMeasureSpec((int)(height * scale), MeasureSpec.EXACTLY);
        }

        // With no positive ratio the original specs pass through unchanged.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
