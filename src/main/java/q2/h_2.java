package q2;

import android.view.ViewGroup;

/**
 * A size of an extended floating action button: a = height, b = padding start, f = padding end,
 * l = width, m = layout params.
 */
public interface h_2 {
    int a();

    int b();

    int f();

    int l();

    ViewGroup.LayoutParams m();
}
