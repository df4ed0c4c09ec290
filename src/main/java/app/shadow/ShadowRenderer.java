/*
 * Holds a path and paints for one base color, kept at three alpha levels. The static color and
 * position arrays are shared by every instance. The constructor starts from black, a transparent
 * fillPaint, and dithered fill paints for blur and gradient.
 */
package app.shadow;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import androidx.core.graphics.ColorUtils;

public final class ShadowRenderer {
    public static final int[] tempColors = new int[3];
    public static final float[] tempPositions = {0.0f, .5f, 1};
    public static final int[] spotColors = new int[4];
    public static final float[] spotPositions = {0.0f, 0, .5f, 1};
    public final Path path = new Path();
    public final Paint fillPaint = new Paint();
    public final Paint shadowPaint = new Paint();
    public final Paint blurPaint;
    public int fillColor;
    public int strokeColor;
    public int shadowColor;
    public final Paint gradientPaint;

    public ShadowRenderer() {
        applyColor(Color.BLACK);
        fillPaint.setColor(Color.TRANSPARENT);
        blurPaint = new Paint(Paint.DITHER_FLAG);
        blurPaint.setStyle(Paint.Style.FILL);
        gradientPaint = new Paint(blurPaint);
    }

    /**
     * For example, red gives 0x44FF0000, 0x14FF0000 and 0x00FF0000. Only the first reaches
     * shadowPaint, which field initializers create before the constructor calls this.
     */
    public final void applyColor(int color) {
        fillColor = ColorUtils.setAlphaComponent(color, 68);
        strokeColor = ColorUtils.setAlphaComponent(color, 20);
        shadowColor = ColorUtils.setAlphaComponent(color, 0);
        shadowPaint.setColor(fillColor);
    }
}
