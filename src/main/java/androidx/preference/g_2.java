package androidx.preference;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Button;

import com.gallalio.android.WebCam.Activities.BaseServerActivity;
import com.gallalio.android.WebCam.Activities.LivePushListActivity;
import com.gallalio.android.WebCam.Activities.LiveVideoActivity;
import com.gallalio.android.WebCam.Activities.VideoActivity;
import com.gallalio.android.WebCam.PrefFragment.DialogClickListener;
import com.gallalio.android.WebCam.PrefFragment.OverlayHelper;
import com.gallalio.android.WebCam.PrefFragment.OverlayPermissionChangeListener;
import com.gallalio.android.WebCam.PrefFragment.PreferenceClickListener;
import com.gallalio.android.WebCam.PrefFragment.QrInputPreference;
import com.gallalio.android.WebCamPro.R;

import java.io.File;

import app.webcam.AppUtils;
import app.webcam.listeners.WebCamButtonListener;

/**
 * Dialog button listener shared by many dialogs; the kind picks the action and the type of owner.
 */
public final class g_2 implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object owner;

    public g_2(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    /**
     * Opens the store search for the scanner app the require_barmaker message names.
     */
    public static void openScannerStorePage(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=BarMaker")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 2: {
                // Start on boot needs the overlay permission from API 29: open its settings page.
                Activity activity = ((OverlayPermissionChangeListener) owner).activity;
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName())));
                break;
            }
            case 3: {
                // OneDrive logout: drop the session and offer login again.
                PreferenceClickListener listener = (PreferenceClickListener) owner;
                listener.fragment.webCamApplication.appState = null;
                PreferenceManager.getDefaultSharedPreferences(listener.context).edit()
                        .putBoolean("is_onedrive_login", false).apply();
                Preference pref = listener.fragment.oneDrivePreference;
                if (pref != null) {
                    pref.setTitle(R.string.login_onedrive);
                    pref.setSummary(R.string.onedrive_summary);
                    pref.setEnabled(true);
                }
                break;
            }
            case 4: {
                // Scan button of the QR input dialog: hand over to the preference's scan launcher.
                QrInputPreference pref = (QrInputPreference) owner;
                if (pref.listener != null) pref.listener.onPreferenceClick(pref);
                break;
            }
            case 5: {
                // Remove the custom font: delete its copy, forget it and enable the font list.
                OverlayHelper helper = (OverlayHelper) owner;
                SharedPreferences prefs = (SharedPreferences) helper.host;
                Context context = (Context) helper.context;
                String fileName = prefs.getString("custom_font", "");
                File baseDir = context.getExternalFilesDir(null);
                if (baseDir == null) baseDir = context.getFilesDir();
                if (fileName != null && fileName.length() > 0) new File(baseDir, fileName).delete();
                prefs.edit().remove("custom_font").apply();
                ((Preference) helper.paint).setEnabled(true);
                ((Preference) helper.position).setSummary(null);
                break;
            }
            case 6: {
                // Permission denied: open the app's details page where it can be granted.
                Activity activity = (Activity) owner;
                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName())));
                break;
            }
            case 7:
                openScannerStorePage((Context) owner);
                break;
            case 8:
                // "Back" of the share dialog reopens the URL list.
                ((Button) owner).performClick();
                break;
            case 9: {
                // "Manage" in the add-push-address dialog opens the push address manager.
                BaseServerActivity activity = (BaseServerActivity) ((DialogClickListener) owner).arg0;
                activity.startActivity(new Intent(activity, LivePushListActivity.class));
                break;
            }
            case 10:
                // Cancel of the push URL editor: let the dialog close after a refused entry kept it
                // open, and free the orientation lock again.
                AppUtils.setDialogShowing(dialog, true);
                ((LivePushListActivity) owner).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                break;
            case 11:
                ((LiveVideoActivity) owner).finish();
                break;
            case 12:
                ((VideoActivity) owner).finish();
                break;
            case 13:
                openScannerStorePage(((WebCamButtonListener) owner).activity);
                break;
            default:
                break;
        }
    }
}
