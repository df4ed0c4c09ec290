package androidx.fragment.app;

import android.view.View;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.gallalio.android.WebCam.Activities.BaseServerActivity;
import com.gallalio.android.WebCam.Activities.LivePushListActivity;
import com.gallalio.android.WebCam.Activities.LiveVideoActivity;
import com.gallalio.android.WebCam.Activities.VideoActivity;
import com.gallalio.android.WebCamPro.R;

/**
 * Back-press handler shared by several activities; the kind picks the activity and what back does.
 */
public final class b0_2 extends OnBackPressedCallback {
    public final Object owner;
    public final int kind;

    public b0_2(Object owner, int kind) {
        super(true);
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void handleOnBackPressed() {
        switch (kind) {
            case 1:
                // Server screen: back asks before stopping the server, like home.
                ((BaseServerActivity) owner).showExitDialog();
                break;
            case 3: {
                // Push address list: back first closes an open search.
                LivePushListActivity activity = (LivePushListActivity) owner;
                if (activity.searchView != null && !activity.searchView.isIconified()) {
                    activity.searchView.setQuery("", false);
                    activity.searchView.setIconified(true);
                } else {
                    activity.finish();
                }
                break;
            }
            case 4: {
                // Same rule as home: leaving is refused while recording.
                LiveVideoActivity activity = (LiveVideoActivity) owner;
                if (activity.recIndicator != null && activity.recIndicator.getVisibility() == View.VISIBLE) {
                    Toast.makeText(activity, R.string.stop_record_prompt, Toast.LENGTH_SHORT).show();
                } else {
                    activity.finish();
                }
                break;
            }
            case 5: {
                VideoActivity activity = (VideoActivity) owner;
                if (activity.recorder != null && activity.recorder.recording) {
                    Toast.makeText(activity, R.string.stop_record_prompt, Toast.LENGTH_SHORT).show();
                } else {
                    activity.finish();
                }
                break;
            }
            default:
                break;
        }
    }
}
