package insets;

import android.view.View;
import android.view.WindowInsets;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Window-insets listener shared by several screens; the kind picks the view it serves. In
 * edge-to-edge mode the view is padded by the system bars and the display cutout: kind 14 = the
 * server screen's toolbar (top and sides), kind 15 = its info_cover below it (bottom and sides),
 * other kinds all four sides.
 */
public final class InsetsListener implements OnApplyWindowInsetsListener, View.OnApplyWindowInsetsListener {
    public final int kind;

    public InsetsListener() {
        this(0);
    }

    public InsetsListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        v.setPadding(bars.left, kind == 15 ? 0 : bars.top, bars.right, kind == 14 ? 0 : bars.bottom);
        return insets;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        return onApplyWindowInsets(v, WindowInsetsCompat.toWindowInsetsCompat(insets, v)).toWindowInsets();
    }
}
