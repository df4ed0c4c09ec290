package actions;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import java.util.concurrent.ExecutorService;

/**
 * Settings action group. Kind 9: the save folder entry opens the system folder picker for the
 * fragment's request 100; without a picker, saving to a chosen folder is turned off. Built with an
 * executor, it is the pool the OneDrive client runs its requests on.
 */
public final class ActionHub implements Preference.OnPreferenceClickListener {
    public final int kind;
    public final Object owner;
    public final Object arg;
    public final Context context;
    public ExecutorService executor;

    public ActionHub(Object owner, Object arg, Context context, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.arg = arg;
        this.context = context;
    }

    public ActionHub(ExecutorService executor) {
        this.kind = 0;
        this.owner = null;
        this.arg = null;
        this.context = null;
        this.executor = executor;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        switch (kind) {
            case 9: {
                final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                try {
                    ((Fragment) owner).startActivityForResult(intent, 100);
                } catch (Exception e) {
                    ((TwoStatePreference) arg).setChecked(false);
                }
                return true;
            }
            default:
                return false;
        }
    }
}
