package accessibility;

import android.view.View;

/**
 * An accessibility action on a view; true when it was performed.
 */
public interface ViewCommand {
    boolean tryCloseDrawer(View view);
}
