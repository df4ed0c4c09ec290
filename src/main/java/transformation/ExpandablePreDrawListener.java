package transformation;

import android.view.View;
import android.view.ViewTreeObserver;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.expandable.ExpandableWidget;
import com.google.android.material.transformation.ExpandableBehavior;

public final class ExpandablePreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final ExpandableBehavior behavior;
    public final View view;
    public final int expectedState;
    public final ExpandableWidget owner;

    public ExpandablePreDrawListener(ExpandableBehavior expandableBehavior, View view, int expectedState, ExpandableWidget owner) {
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
        // State is applied only if the widget still has the state captured at registration (1
        // expanded, 2 collapsed); a change in between makes this pass do nothing. The behavior's
        // own state and its state-change hook are not public: it is told through
        // onDependentViewChanged.
        if ((this.owner.isExpanded() ? 1 : 2) == this.expectedState && view.getParent() instanceof CoordinatorLayout) {
            expandableBehavior.onDependentViewChanged((CoordinatorLayout) view.getParent(), view, (View) this.owner);
        }
        return false;
    }
}
