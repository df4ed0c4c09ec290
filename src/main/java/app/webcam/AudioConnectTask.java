/*
 * Runs one of two jobs picked by mode. In mode 0 it opens an HTTP GET for an Ogg audio stream off
 * the main thread. Back on the main thread it hands the open input stream to a new
 * OggAudioPlayerThread stored on the AudioStreamHolder, replacing any player already there. In
 * mode 1 the background step does nothing, and the main-thread step runs the given Runnable while
 * the holder's counter b is raised by one.
 */
package app.webcam;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import java.io.DataInputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public final class AudioConnectTask extends AsyncTask {
    /**
     * Picks the job: the holder constructor sets 0 and the counter constructor sets 1. Both
     * callbacks switch on it.
     */
    public final int mode;
    /**
     * In mode 0 this is a weak reference to the AudioStreamHolder, so a pending request does not
     * keep the holder alive. In mode 1 it is the counter holder itself.
     */
    public final Object target;
    /**
     * In mode 0 this holds the request URL string, set in doInBackground. In mode 1 it holds the
     * Runnable to run.
     */
    public Object url;

    public AudioConnectTask(AudioStreamHolder audioStreamHolder) {
        super();
        this.mode = 0;
        this.target = new WeakReference(audioStreamHolder);
    }

    public AudioConnectTask(m0.c_2 counterHolder, Runnable runnable) {
        super();
        this.mode = 1;
        this.target = counterHolder;
        this.url = runnable;
    }

    @Override
    public final Object doInBackground(Object[] objArr) {
        switch (this.mode) {
            case 0:
                String[] params = (String[]) objArr;
                try {
                    this.url = params[0];
                    String user = params[1];
                    String password = params[2];
                    HttpURLConnection connection = (HttpURLConnection) new URL((String) this.url).openConnection();
                    // Both connecting and reading wait up to 15 seconds. The read timeout stays
                    // set on the connection that the player thread later reads from.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("User-Agent", "IP Camera ogg-opus audio player for Android On " + Build.MODEL);
                    connection.setRequestProperty("Accept", "application/ogg");
                    // Authorization is sent only when both user and password are non-empty. If
                    // either is missing, the request goes out without credentials.
                    if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(password)) {
                        // NO_WRAP keeps long credentials on one header line;
                        // getBytes uses the platform charset.
                        connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP));
                    }
                    // On 200 the connection is returned still open, and onPostExecute owns it from
                    // then on.
                    if (connection.getResponseCode() == 200) {
                        return connection;
                    }
                    connection.disconnect();
                } catch (Exception unused) {
                }
                return null;
            default:
                return null;
        }
    }

    @Override
    public final void onPostExecute(Object obj) {
        switch (this.mode) {
            case 0:
                HttpURLConnection httpURLConnection = (HttpURLConnection) obj;
                AudioStreamHolder audioStreamHolder = (AudioStreamHolder) ((WeakReference) this.target).get();
                if (audioStreamHolder != null) {
                    StreamListener streamListener = (StreamListener) audioStreamHolder.activityRef.get();
                    if (httpURLConnection != null) {
                        try {
                            String contentType = httpURLConnection.getContentType();
                            httpURLConnection.getHeaderField("Server");
                            DataInputStream dataInputStream = new DataInputStream(httpURLConnection.getInputStream());
                            // A missing Content-Type makes toLowerCase throw, and the catch turns
                            // that into a disconnect. Any type without application/ogg is
                            // disconnected the same way.
                            if (contentType.toLowerCase().contains("application/ogg")) {
                                OggAudioPlayerThread oggAudioPlayerThread = audioStreamHolder.playerThread;
                                // The old player is stopped, and stopPlayback waits for its
                                // thread, before the new one starts. So only one thread decodes
                                // with the shared codec at a time.
                                if (oggAudioPlayerThread != null) {
                                    oggAudioPlayerThread.stopPlayback();
                                    audioStreamHolder.playerThread = null;
                                }
                                OggAudioPlayerThread oggAudioPlayerThread2 = new OggAudioPlayerThread(audioStreamHolder, dataInputStream);
                                audioStreamHolder.playerThread = oggAudioPlayerThread2;
                                oggAudioPlayerThread2.start();
                            } else {
                                httpURLConnection.disconnect();
                            }
                            return;
                        } catch (Exception unused) {
                            httpURLConnection.disconnect();
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            default:
                // Counter b is one higher exactly while the Runnable runs. That run happens on the
                // main thread, as onPostExecute does.
                m0.c_2 counterHolder = (m0.c_2) this.target;
                ((AtomicInteger) counterHolder.b).incrementAndGet();
                ((Runnable) this.url).run();
                ((AtomicInteger) counterHolder.b).decrementAndGet();
                return;
        }
    }
}
