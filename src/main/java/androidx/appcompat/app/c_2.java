package androidx.appcompat.app;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;

import com.github.clans.fab.FloatingActionButton;

/**
 * List scroll listener; kind 1 hides the add button while the list scrolls down and shows it again
 * when it scrolls up.
 */
public final class c_2 implements AbsListView.OnScrollListener {
    public final Activity activity;
    public final FloatingActionButton fab;
    public final int kind;
    public int lastFirstVisible = 0;
    public int lastTop = 0;

    public c_2(Activity activity, FloatingActionButton fab, int kind) {
        this.activity = activity;
        this.fab = fab;
        this.kind = kind;
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View first = view.getChildAt(0);
        int top = first != null ? first.getTop() : 0;
        boolean down = firstVisibleItem > lastFirstVisible || (firstVisibleItem == lastFirstVisible && top < lastTop);
        boolean up = firstVisibleItem < lastFirstVisible || (firstVisibleItem == lastFirstVisible && top > lastTop);
        if (down && !fab.isHidden()) fab.hide(true);
        else if (up && fab.isHidden()) fab.show(true);
        lastFirstVisible = firstVisibleItem;
        lastTop = top;
    }
}
