/*
 * Builds the long-press menu for a list row in one of two activities: mode 0 serves
 * LivePushListActivity and any other mode serves WebCamActivity. Each looks up the row's item by
 * adapter position, uses its title as the menu header and inflates that activity's menu. It does
 * so only while the search view is absent or collapsed.
 */
package app.webcam.listeners;

import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.gallalio.android.WebCam.Activities.LivePushListActivity;
import com.gallalio.android.WebCam.Activities.WebCamActivity;
import com.gallalio.android.WebCamPro.R;

public final class ContextMenuListener implements View.OnCreateContextMenuListener {
    public final int mode;
    public final AppCompatActivity activity;

    public ContextMenuListener(AppCompatActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        switch (this.mode) {
            case 0: {
                LivePushListActivity listActivity = (LivePushListActivity) activity;
                SearchView searchView = listActivity.searchView;
                // No menu is shown while the search view exists and is expanded.
                if (searchView == null || searchView.isIconified()) {
                    // The menu info has to come from an AdapterView, and the position indexes the
                    // filtered visibleItems list, so it matches the row the user sees.
                    LivePushItem livePushItem = listActivity.listAdapter.visibleItems.get(((AdapterView.AdapterContextMenuInfo) contextMenuInfo).position);
                    // A null item still gets the menu, only without a header title.
                    if (livePushItem != null) {
                        contextMenu.setHeaderTitle(livePushItem.title);
                    }
                    listActivity.getMenuInflater().inflate(R.menu.menu_context_rtmp_addr_mgr, contextMenu);
                    break;
                } else {
                    return;
                }
            }
            default: {
                WebCamActivity webCamActivity = (WebCamActivity) activity;
                SearchView searchView = webCamActivity.searchView;
                // As in mode 0, an expanded search view suppresses the menu.
                if (searchView == null || searchView.isIconified()) {
                    StreamEntry streamEntry = webCamActivity.streamAdapter.getEntry(((AdapterView.AdapterContextMenuInfo) contextMenuInfo).position);
                    if (streamEntry != null) {
                        contextMenu.setHeaderTitle(streamEntry.title);
                    }
                    webCamActivity.getMenuInflater().inflate(R.menu.context, contextMenu);
                    // Entries without an ONVIF address hide the ONVIF options item; a null entry
                    // leaves it visible.
                    if (streamEntry != null && TextUtils.isEmpty(streamEntry.onvif)) {
                        contextMenu.findItem(R.id.item_onvif_options).setVisible(false);
                    }
                    return;
                }
                return;
            }
        }
    }
}
