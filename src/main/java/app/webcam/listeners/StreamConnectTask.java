/*
 * Opens an MJPEG HTTP stream for VideoActivity in the background and then, back on the UI thread,
 * decides what to do with the reply. doInBackground returns the connection only for status 200;
 * otherwise it disconnects and returns null, leaving the status in responseCode. onPostExecute
 * acts on the reply. A multipart reply gets a reader and a worker thread on the activity's stream
 * state. Any other content type goes to LiveVideoActivity. Status 401 asks for a login, and
 * anything else shows a network error and finishes.
 */
package app.webcam.listeners;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import com.gallalio.android.WebCam.Activities.LiveVideoActivity;
import com.gallalio.android.WebCam.Activities.VideoActivity;
import com.gallalio.android.WebCamPro.R;

import app.stream.MjpegStreamReader;
import app.stream.StreamState;
import app.stream.WorkerThread;
import app.webcam.AppUtils;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public final class StreamConnectTask extends AsyncTask {
    /**
     * A weak reference, so the running task does not keep the activity alive; if the activity has
     * been collected, onPostExecute does nothing.
     */
    public final WeakReference activityRef;
    public int responseCode;

    public StreamConnectTask(VideoActivity activity) {
        // -1 means no status was read, e.g. the connection failed before any reply came.
        responseCode = -1;
        activityRef = new WeakReference(activity);
    }

    @Override
    public final Object doInBackground(Object[] params) {
        HttpURLConnection conn = null;
        try {
            // params must hold the url, user and password, in that order, all as Strings.
            String url = (String) params[0];
            String user = (String) params[1];
            String password = (String) params[2];
            conn = (HttpURLConnection) new URL(url)
                    .openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", AppUtils.getUserAgent((Context) activityRef.get()));
            conn.setRequestProperty("Accept", "multipart/x-mixed-replace");
            // Basic auth is sent only when both user and password are non-empty; "user:password"
            // is Base64-encoded without line breaks.
            if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(password)) {
                String encoded =
                        Base64.encodeToString(
                                (user + ":" + password).getBytes(), Base64.NO_WRAP);
                conn.setRequestProperty("Authorization", "Basic " + encoded);
            }
            responseCode = conn.getResponseCode();
            // The open connection goes to onPostExecute, which reads its headers and input stream.
            if (responseCode == HttpURLConnection.HTTP_OK) return conn;
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            // A connection that failed or timed out while reading the response is closed too.
            if (conn != null) conn.disconnect();
        }

        return null;
    }

    @Override
    public final void onPostExecute(Object result) {
        HttpURLConnection conn = (HttpURLConnection) result;
        VideoActivity activity = (VideoActivity) activityRef.get();
        if (activity != null) {
            try {
                if (conn != null) {
                    String contentType = conn.getContentType();
                    final String server = conn.getHeaderField("Server");
                    if (server != null) activity.serverAddress = server;

                    if (contentType.toLowerCase().contains("multipart/x-mixed-replace")) {
                        // The boundary is the text after the first '=', with quotes removed and
                        // "--" added if missing; e.g. boundary="frame" becomes "--frame" and is
                        // matched as CRLF, "--frame", CRLF.
                        String boundary = contentType.split("=")[1].replace("\"", "");
                        if (!boundary.startsWith("--")) boundary = "--" + boundary;
                        String boundaryFull = "\r\n" + boundary + "\r\n";
                        StreamState state = activity.streamState;
                        MjpegStreamReader reader = new MjpegStreamReader(conn.getInputStream(), boundaryFull.getBytes(), activity.rendererHolder);
                        reader.useHwDecoder = activity.useHardwareDecoder;

                        // The reader, the active flag and the worker are set while holding the
                        // state's lock, so a thread synchronizing on the same state sees them
                        // together.
                        synchronized (state) {
                            state.reader = reader;
                            state.reader.stateRef = new WeakReference(state);
                            state.active = true;
                            state.worker = new WorkerThread(state);
                            state.worker.start();
                        }

                        activity.waitView.setVisibility(View.INVISIBLE);
                        activity.recordButton.setEnabled(true);
                        activity.invalidateOptionsMenu();
                    } else {
                        // Not multipart: the same title, URL and credentials go to
                        // LiveVideoActivity, which replaces this screen.
                        conn.disconnect();
                        Class<?> targetClass = LiveVideoActivity.class;
                        Context context = activity;
                        Intent intent = new Intent(context, targetClass);
                        intent.putExtra("title", activity.title);
                        intent.putExtra("url", activity.url);
                        intent.putExtra("user", activity.user);
                        intent.putExtra("passwd", activity.password);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // In picture-in-picture mode no dialog is shown; the activity's own intent is
                    // started again instead.
                    if (activity.isInPictureInPictureMode()) {
                        activity.startActivity(activity.getIntent());
                    } else {
                        VideoActivity.showLoginDialog(activity);
                    }
                } else {
                    // No connection, a timeout or another status: the network error is shown and
                    // the screen finishes, as for a reply that cannot be read.
                    Toast.makeText(activity, R.string.network_error, Toast.LENGTH_LONG).show();
                    activity.finish();
                }
            } catch (Exception e) {
                // A failure while reading headers or starting the reader closes the connection and
                // ends the same way as a network error.
                e.printStackTrace();
                if (conn != null) conn.disconnect();
                Toast.makeText(activity, R.string.network_error, Toast.LENGTH_LONG).show();
                activity.finish();
            }

        }
    }
}
