package app.elevation;

import android.content.Context;
import android.graphics.Color;

import com.gallalio.android.WebCamPro.R;

import app.model.b_2;

import i0.a_2;

import util.g_2;

/**
 * Tints surface-colored backgrounds by elevation. All theme values are read once in the
 * constructor, so later theme changes are not seen.
 */
public final class ElevationOverlay {
    public final boolean enabled;
    public final int overlayColor;
    public final int accentColor;
    public final int surfaceColor;
    public final float density;
    // Alpha applied to the accent color before it is layered over the overlay
    public static final int shadowScale = (int) Math.round(5.1 * 1.0);

    public ElevationOverlay(final Context context) {
        final boolean isOverlayEnabled = g_2.t(context, R.attr.elevationOverlayEnabled, false);
        final int overlay = b_2.C(context, R.attr.elevationOverlayColor, 0);
        final int accent = b_2.C(context, R.attr.elevationOverlayAccentColor, 0);
        final int surface = b_2.C(context, R.attr.colorSurface, 0);
        final float density = context.getResources().getDisplayMetrics().density;
        this.enabled = isOverlayEnabled;
        this.overlayColor = overlay;
        this.accentColor = accent;
        this.surfaceColor = surface;
        this.density = density;
    }

    public final int compositeOverlay(final int color, final float elevation) {
        // A disabled overlay, or any color other than the surface color, is returned unchanged.
        if (!this.enabled || a_2.f(color, 255) != this.surfaceColor) {
            return color;
        }
        // Overlay alpha grows logarithmically with the elevation in dp
        float computeOverlayAlphaWithElevation;
        // Zero or negative density or elevation gives alpha 0. This also keeps a zero density out
        // of the division below.
        if (this.density <= 0.0f || elevation <= 0.0f) {
            computeOverlayAlphaWithElevation = 0.0f;
        } else {
            // Example: elevation 8 px at density 2 is 4 dp, so log1p(4) ≈ 1.609, 4.5 * 1.609 + 2 ≈
            // 9.24, and alpha ≈ 0.092. The result is capped at 1.0.
            computeOverlayAlphaWithElevation = Math.min((4.5f * (float) Math.log1p(elevation / this.density) + 2.0f) / 100.0f, 1.0f);
        }
        // The input's alpha is captured here and passed back in on the last step.
        final int alpha = Color.alpha(color);
        int overlaid = b_2.W(a_2.f(color, 255), computeOverlayAlphaWithElevation, this.overlayColor);
        // The accent is layered only when some overlay was applied; an accent of 0 is skipped.
        if (computeOverlayAlphaWithElevation > 0.0f && this.accentColor != 0) {
            overlaid = a_2.d(a_2.f(this.accentColor, ElevationOverlay.shadowScale), overlaid);
        }
        return a_2.f(overlaid, alpha);
    }
}
