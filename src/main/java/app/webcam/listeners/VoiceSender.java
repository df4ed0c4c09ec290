/*
 * Uploads a recorded voice file to the server named by the activity's URL. sendVoice checks the
 * scheme, derives a /put_voice address on the same host and port, and hands that address, the file
 * name, user and password to a NotificationTask. Problems are reported on the UI thread through
 * UiMessageRunnable.
 */
package app.webcam.listeners;

import android.os.AsyncTask;

import com.gallalio.android.WebCam.Activities.BaseVideoActivity;

import java.net.MalformedURLException;
import java.net.URL;

public final class VoiceSender {
    public final BaseVideoActivity activity;

    public VoiceSender(BaseVideoActivity activity) {
        this.activity = activity;
    }

    public final void sendVoice(String fileName) {
        // A null file name returns without any message.
        if (fileName == null)
            return;
        BaseVideoActivity activity = this.activity;
        AsyncTask task = new NotificationTask(activity);
        try {
            // The scheme check ignores case; only http and https URLs can carry the upload, others
            // get the mode 0 toast.
            if (!activity.url.toLowerCase().startsWith("http://") && !activity.url.toLowerCase().startsWith("https://")) {
                activity.runOnUiThread(new UiMessageRunnable(this, 0));
                return;
            }
            URL url = new URL(activity.url);
            String[] params = new String[4];
            int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
            params[0] = url.getProtocol() + "://" + url.getHost() + ":" + port + "/put_voice";
            params[1] = fileName;
            params[2] = activity.user;
            params[3] = activity.password;
            // The four strings go in this order: address, file name, user, password.
            task.execute(params);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // A malformed URL shows the mode 1 failure dialog instead.
            activity.runOnUiThread(new UiMessageRunnable(this, 1));
        }
    }
}
