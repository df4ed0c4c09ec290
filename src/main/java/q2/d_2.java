package q2;

import android.view.View;

/**
 * The wrap-content size of an extended floating action button b: its measured size.
 */
public abstract class d_2 implements h_2 {
    public View b;

    @Override
    public int l() {
        return b.getMeasuredWidth();
    }
}
