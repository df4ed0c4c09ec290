package tasks;

import com.gallalio.android.WebCam.Activities.ServerNgActivity;

/**
 * UI-thread step posted to a view; the kind picks the step and the type of owner. Kind 16 = the
 * server screen's picture-in-picture view has just been shown: scale its preview to its size.
 */
public final class ActivityTask implements Runnable {
    public final int kind;
    public final Object owner;

    public ActivityTask(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (kind == 16) {
            ServerNgActivity activity = (ServerNgActivity) owner;
            activity.applyPreviewTransform(activity.secondaryCameraView, activity.secondaryCameraView.getWidth(), activity.secondaryCameraView.getHeight());
        }
    }
}
