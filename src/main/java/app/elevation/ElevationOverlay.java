/*
 * Tints colors that match the theme's surface color according to elevation, driven by the theme's
 * elevation-overlay attributes. The constructor reads those attributes and the screen density
 * once. compositeOverlay then applies them to a given color, changes only colors whose opaque form
 * equals the surface color, and always hands back the input's own alpha.
 */
package app.elevation;

import android.content.Context;
import android.graphics.Color;

import com.gallalio.android.WebCamPro.R;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.color.MaterialColors;

import util.CommonUtils;

public final class ElevationOverlay {
    public final boolean enabled;
    public final int overlayColor;
    public final int accentColor;
    public final int surfaceColor;
    public final float density;
    // Alpha applied to the accent color before it is layered over the overlay
    public static final int accentAlpha = (int) Math.round(5.1 * 1.0);

    /**
     * Missing attributes fall back to disabled and color 0, so an unthemed context yields an
     * instance that returns every color unchanged.
     */
    public ElevationOverlay(final Context context) {
        final boolean isOverlayEnabled = CommonUtils.getBooleanAttribute(context, R.attr.elevationOverlayEnabled, false);
        final int overlay = MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0);
        final int accent = MaterialColors.getColor(context, R.attr.elevationOverlayAccentColor, 0);
        final int surface = MaterialColors.getColor(context, R.attr.colorSurface, 0);
        final float density = context.getResources().getDisplayMetrics().density;
        this.enabled = isOverlayEnabled;
        this.overlayColor = overlay;
        this.accentColor = accent;
        this.surfaceColor = surface;
        this.density = density;
    }

    public final int compositeOverlay(final int color, final float elevation) {
        // The comparison forces full alpha first, so a translucent surface color still qualifies;
        // any other color passes through untouched.
        if (!this.enabled || ColorUtils.setAlphaComponent(color, 255) != this.surfaceColor) {
            return color;
        }
        // Overlay alpha grows logarithmically with the elevation in dp
        float computeOverlayAlphaWithElevation;
        // Zero or negative elevation or density leaves the overlay fraction at 0, so only the
        // alpha handling below applies.
        if (this.density <= 0.0f || elevation <= 0.0f) {
            computeOverlayAlphaWithElevation = 0.0f;
        } else {
            // Example: elevation 16 at density 2 gives log1p(8) ≈ 2.197, so (4.5 × 2.197 + 2) /
            // 100 ≈ 0.119; the cap at 1 is reached only for very large elevations.
            computeOverlayAlphaWithElevation = Math.min((4.5f * (float) Math.log1p(elevation / this.density) + 2.0f) / 100.0f, 1.0f);
        }
        final int alpha = Color.alpha(color);
        // The overlay is blended onto the opaque color so the fraction is not diluted by the
        // input's transparency; the saved alpha is put back at the end.
        int overlaid = MaterialColors.layer(ColorUtils.setAlphaComponent(color, 255), this.overlayColor, computeOverlayAlphaWithElevation);
        // The accent tint is added only when some overlay was applied and the accent is not 0, the
        // constructor's fallback value.
        if (computeOverlayAlphaWithElevation > 0.0f && this.accentColor != 0) {
            overlaid = ColorUtils.compositeColors(ColorUtils.setAlphaComponent(this.accentColor, ElevationOverlay.accentAlpha), overlaid);
        }
        return ColorUtils.setAlphaComponent(overlaid, alpha);
    }
}
