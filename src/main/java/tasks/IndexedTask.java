package tasks;

import android.widget.Toast;

import com.gallalio.android.WebCam.Activities.BaseServerActivity;
import com.gallalio.android.WebCamPro.R;

import app.webcam.listeners.CameraStateCallback;
import util.MessageUtils;

/**
 * UI-thread step that carries one int value; the kind picks the step and the type of owner.
 */
public final class IndexedTask implements Runnable {
    public final int value;
    public final int kind;
    public final Object owner;

    public IndexedTask(int value, int kind, Object owner) {
        this.value = value;
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 3:
                // Remote /size<N>: switch the camera to the N-th image size.
                ((BaseServerActivity) owner).setCameraResolution(value);
                break;
            case 4: {
                // Camera2 device error: tell the user its code.
                BaseServerActivity activity = ((CameraStateCallback) owner).activity;
                MessageUtils.show(Toast.LENGTH_LONG, activity, activity.getString(R.string.camera_error, value));
                break;
            }
            default:
                break;
        }
    }
}
