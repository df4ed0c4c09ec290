/*
 * Shows a long toast with the licensing error text followed by the code, then finishes the
 * activity held as the holder's delegate.
 */
package app.webcam;

import android.widget.Toast;

import com.gallalio.android.WebCam.BaseAppActivity;
import com.gallalio.android.WebCamPro.R;

public final class LicenseErrorToast implements Runnable {
    public final int tech_id;
    public final com.gallalio.android.WebCam.PrefFragment.PrefDelegateHost holder;
    public final int code;

    public LicenseErrorToast(com.gallalio.android.WebCam.PrefFragment.PrefDelegateHost holder, int code, int tech_id) {
        this.tech_id = tech_id;
        this.holder = holder;
        this.code = code;
    }

    @Override
    public final void run() {
        // tech_id 0 tags the code with P: and any other value uses E:. For example, code 7 with
        // tech_id 0 gives text ending in " P:7".
        switch (this.tech_id) {
            case 0:
                Toast.makeText((BaseAppActivity) this.holder.delegate, ((BaseAppActivity) this.holder.delegate).getString(R.string.licensing_error) + " P:" + this.code, 1).show();
                ((BaseAppActivity) this.holder.delegate).finish();
                return;
            default:
                Toast.makeText((BaseAppActivity) this.holder.delegate, ((BaseAppActivity) this.holder.delegate).getString(R.string.licensing_error) + " E:" + this.code, 1).show();
                ((BaseAppActivity) this.holder.delegate).finish();
                return;
        }
    }
}
