/*
 * Dialog button listener whose behaviour is fixed by the choice given at construction.
 */
package app.webcam;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnClickListener {
    public final int choice;

    public DialogDismissListener(int choice) {
        this.choice = choice;
    }

    private final void handleDialog(DialogInterface dialog, int which) {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Choice 0 goes to handleDialog, which has an empty body. Every other value calls
        // AppUtils.setDialogShowing with true.
        switch (this.choice) {
            case 0:
                this.handleDialog(dialog, which);
                return;
            default:
                AppUtils.setDialogShowing(dialog, true);
                return;
        }
    }
}
