package transformation;

import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.transformation.ExpandableBehavior;

public final class ExpandablePreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final ExpandableBehavior behavior;
    public final View view;
    public final int expectedState;
    public final p2.a_2 owner;

    public ExpandablePreDrawListener(ExpandableBehavior expandableBehavior, View view, int expectedState, p2.a_2 owner) {
        this.behavior = expandableBehavior;
        this.view = view;
        this.expectedState = expectedState;
        this.owner = owner;
    }

    @Override
    public final boolean onPreDraw() {
        View view = this.view;
        // The listener is removed first, so it runs for a single pre-draw pass only; returning
        // false cancels that frame so the restored state is drawn on the next one.
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        ExpandableBehavior expandableBehavior = this.behavior;
        // State is applied only if the behavior still holds the state captured at registration; a
        // change in between makes this pass do nothing.
        if (expandableBehavior.a == this.expectedState) {
            p2.a_2 owner = this.owner;
            expandableBehavior.w((View) owner, view, ((FloatingActionButton) owner).l.a, false);
        }
        return false;
    }
}
