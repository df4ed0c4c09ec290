package androidx.appcompat.app;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.util.List;
import java.util.Map;

/**
 * Item click on a list dialog; kind 1 = connected-client list of the camera server: shows the
 * whole entry (address and user agent), which the two-line list item may cut short.
 */
public final class e implements AdapterView.OnItemClickListener {
    public final Object owner;
    public final int kind;
    public final Object items;

    public e(Object owner, int kind, Object items) {
        this.owner = owner;
        this.kind = kind;
        this.items = items;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (kind == 1) {
            Map<String, String> item = ((List<Map<String, String>>) items).get(position);
            Toast.makeText(parent.getContext(), item.get("address") + "\n" + item.get("useragent"), Toast.LENGTH_LONG).show();
        }
    }
}
