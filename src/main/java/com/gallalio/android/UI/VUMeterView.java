/*
 * Draws a two-bar level meter, with the left channel in the top half and the right in the bottom.
 * Each bar is a gradient-painted strip over a translucent backing, and its length is a percentage
 * of the content width. setLevels stores the levels and schedules a redraw: directly on the main
 * thread, otherwise by posting an i_2 task to uiHandler. onDraw renders both bars into an
 * offscreen bitmap, recreated whenever the content size changes, and copies it inside the padding.
 * The bitmap is recycled when the view leaves its window.
 */
package com.gallalio.android.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import androidx.activity.i_2;

public final class VUMeterView extends View {

    public final Paint barPaint = new Paint();
    public final Paint backgroundPaint = new Paint();

    public int leftLevel = 0;
    public int rightLevel = 0;
    public Bitmap buffer;
    public Canvas bufferCanvas;
    public LinearGradient gradient;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the view.
     */
    public final Handler uiHandler = new Handler();

    public long lastUpdateTime = 0;

    public VUMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setColor(Color.argb(255, 255, 235, 238));
        backgroundPaint.setColor(Color.argb(102, 0, 0, 0));// half transparent
    }

    public VUMeterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        barPaint.setColor(Color.argb(255, 255, 235, 238));
        backgroundPaint.setColor(Color.argb(102, 0, 0, 0)); // half transparent
    }

    /**
     * Set VU Meter levels for left/right
     *
     * @param leftLevel  Left channel's level (Lowest 0, Highest 100)
     * @param rightLevel Right channel's level (Lowest 0, Highest 100)
     */
    public final void setLevels(int leftLevel, int rightLevel) {
        // Only negatives are clamped, to 0; values above 100 are kept as given.
        leftLevel = Math.max(leftLevel, 0);
        rightLevel = Math.max(rightLevel, 0);
        // Equal levels return early, so repeated calls trigger no redraw.
        if (this.leftLevel == leftLevel && this.rightLevel == rightLevel) return;
        this.leftLevel = leftLevel;
        this.rightLevel = rightLevel;
        // invalidate runs directly only on the main thread; other threads hand the redraw to
        // uiHandler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidate();
        } else {
            uiHandler.post(new i_2(17, this));
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Recycling frees the bitmap memory; onDraw creates a new one if the view is drawn again.
        if (buffer != null) {
            buffer.recycle();
            buffer = null;
            bufferCanvas = null;
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int paddingL = getPaddingLeft();
        int paddingT = getPaddingTop();
        int paddingR = getPaddingRight();
        int paddingB = getPaddingBottom();
        int width = getWidth() - paddingL - paddingR;
        int height = getHeight() - paddingT - paddingB;

        if (buffer != null) {
            // A size change discards both the bitmap and the gradient, because both were built for
            // the old width.
            if (buffer.getWidth() != width || buffer.getHeight() != height) {
                buffer.recycle();
                buffer = null;
                gradient = null;
            }
        }

        if (buffer == null) {
            bufferCanvas = null;
            // The bitmap matches the content area, excluding padding.
            buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        if(gradient == null) {
            // The gradient spans the content width, so a bar's tip color follows its level: white
            // at 0, yellow at 30, red at 50 and a light purple from 70 up.
            gradient = new LinearGradient(0, 0, width, 0, new int[] {Color.WHITE, Color.YELLOW, Color.RED, Color.rgb(206, 147, 216)}, new float[] {0f, 0.3f, 0.5f, 0.7f}, Shader.TileMode.MIRROR);
            barPaint.setShader(gradient);
        }

        // A new Canvas is made only after the bitmap was replaced, which also nulled bufferCanvas.
        if(bufferCanvas == null) bufferCanvas = new Canvas(buffer);

        // Inset of the colored bar inside its backing; e.g. a 40 px high content area gives 2 px.
        final float space = height / 20f;

        final float halfHeight = height / 2f;

        // The bitmap is reused between frames, so without clearing, a longer previous bar would
        // stay visible.
        bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); /* Clear Data */

        // Left channel on the top half, right channel on the bottom half
        if(leftLevel > 0) {
            // Length is level percent of the width; e.g. level 50 on 300 px gives a 150 px backing
            // and a bar from space to 150 − space.
            bufferCanvas.drawRect(0, 0, leftLevel * width / 100f, halfHeight, backgroundPaint);
            bufferCanvas.drawRect(space, space, leftLevel * width / 100f - space, halfHeight - space, barPaint);
        }

        if(rightLevel > 0) {
            bufferCanvas.drawRect(0, halfHeight, rightLevel * width / 100f, height, backgroundPaint);
            bufferCanvas.drawRect(space, halfHeight + space, rightLevel * width / 100f - space, height - space, barPaint);
        }

        canvas.drawBitmap(buffer, paddingL, paddingT, null);
    }
}
