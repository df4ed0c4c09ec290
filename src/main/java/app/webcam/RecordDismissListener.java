/*
 * Stops the button's recording whenever its dialog is dismissed, whether by a button, the back key
 * or code.
 */
package app.webcam;

import android.content.DialogInterface;

import com.gallalio.android.WebCam.RecordButton;

public final class RecordDismissListener
implements DialogInterface.OnDismissListener {

    public final RecordButton button;

    public RecordDismissListener(RecordButton button) {
        this.button = button;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        button.stopRecording();
    }
}
