package overlay;

import android.graphics.Canvas;

/**
 * A view drawn under a circular reveal overlay: it draws its own content and says whether that
 * content is opaque.
 */
public interface OverlayView {
    void drawContent(Canvas canvas);

    boolean isContentOpaque();
}
