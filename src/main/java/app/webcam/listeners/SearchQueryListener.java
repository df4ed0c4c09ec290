/*
 * Feeds the search text into the list adapter's filter and clears the filter when the search view
 * closes.
 */
package app.webcam.listeners;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.k2;

import com.gallalio.android.WebCam.Activities.LivePushListActivity;

public final class SearchQueryListener implements k2, SearchView.OnCloseListener {
    public final LivePushListActivity activity;

    public SearchQueryListener(LivePushListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void f(String s) {
        this.activity.listAdapter.filter.filter(s);
    }

    /**
     * Closing the search shows the whole list again.
     */
    @Override
    public boolean onClose() {
        f("");
        // Returning false lets the SearchView run its own close handling as well.
        return false;
    }
}
