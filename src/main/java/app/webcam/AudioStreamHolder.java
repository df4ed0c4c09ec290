/*
 * Holds the state shared by one audio connection: the activity, held weakly, and the Opus codec
 * the player thread decodes with. It also holds the current player thread, which AudioConnectTask
 * replaces, and the handler that player threads post status messages to.
 */
package app.webcam;

import com.gallalio.android.OggOpus.Codec;
import com.gallalio.android.WebCam.Activities.VideoActivity;

import java.lang.ref.WeakReference;

public final class AudioStreamHolder {
    public final WeakReference activityRef;
    public AudioConnectTask connectTask;
    public final Codec codec = new Codec();
    public OggAudioPlayerThread playerThread;
    public final androidx.appcompat.app.h_2 handler = new androidx.appcompat.app.h_2(this);

    public AudioStreamHolder(VideoActivity activity) {
        this.activityRef = new WeakReference(activity);
    }
}
