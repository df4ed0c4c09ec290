package com.gallalio.android.WebCam.Activities;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Size;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.gallalio.android.VolumeView.VolumeView;
import com.gallalio.android.WebCam.PrefFragment.OverlayHelper;
import com.gallalio.android.WebCam.RecordButton;
import com.gallalio.android.WebCamPro.R;

import app.webcam.AppUtils;
import app.webcam.StringCallback;
import app.webcam.listeners.BaseVideoTask;
import app.webcam.listeners.CommandResponseHandler;
import app.webcam.listeners.ServiceDiscoveryListener;
import app.webcam.listeners.VideoTouchListener;
import app.webcam.listeners.VoiceSender;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jmdns.JmDNS;

/**
 * Common part of the viewer screens: the camera's title, URL and login, the toolbar and touch
 * handling of the video view, the commands sent to the app's own camera server, and the resolving
 * of "name.local" hosts through mDNS.
 */
public abstract class BaseVideoActivity extends AppCompatActivity {

    public String title = "";
    public String url = "";
    public String user = "";
    public String password = "";
    /**
     * The source shown in the info dialog.
     */
    public String displayUrl = "";
    /**
     * The folder chosen for saving (SAF tree), or null for the default save folder.
     */
    public Uri storageUri;
    public final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    public RecordButton recordButton;
    public final VoiceSender recordCallback = new VoiceSender(this);
    public VolumeView volumeView;
    public JmDNS serviceDiscoverer;
    public final ServiceDiscoveryListener discoveryListener = new ServiceDiscoveryListener(this);
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public PowerManager.WakeLock wakeLock;
    public Handler handler;

    /**
     * Starts (or restarts) playing url.
     */
    public abstract void startStream();

    /**
     * Stops what plays and starts again.
     */
    public void restartStream() {
        connect();
    }

    /**
     * The size of the shown video, or null while it is unknown.
     */
    public Size getVideoSize() {
        return null;
    }

    /**
     * Touch on the video view that is no tap and no volume gesture: zoom and pan.
     */
    public void dispatchTouch(MotionEvent event) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "IPCamera:viewer");
        wakeLock.setReferenceCounted(false);
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message 1 hides the controls again.
                if (msg.what == 1) {
                    ActionBar actionBar = getSupportActionBar();
                    if (actionBar != null) actionBar.hide();
                }
            }
        };
    }

    /**
     * After the subclass has built its views, the launch intent is handled like a new one.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState == null) {
            onNewIntent(getIntent());
        }
    }

    /**
     * Toolbar with the Up button, touch handling on the video view and the volume gestures.
     */
    public void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The listener sits on the layout's root, which gets the touches the video view leaves;
        // the screens pass them on to their video view (dispatchTouch).
        android.view.ViewGroup content = findViewById(android.R.id.content);
        if (content != null && content.getChildCount() > 0) {
            content.getChildAt(0).setOnTouchListener(new VideoTouchListener(this));
        }
        volumeView = findViewById(R.id.volumeView);
    }

    /**
     * Starts playing; a "name.local" host is first looked up through mDNS.
     */
    public void connect() {
        displayUrl = url;
        if (!wakeLock.isHeld()) wakeLock.acquire();
        try {
            String host = new URI(url).getHost();
            if (host != null && host.toLowerCase().endsWith(".local")) {
                executor.execute(new BaseVideoTask(this, 0));
            }
        } catch (Exception ignored) {
        }
        startStream();
    }

    /**
     * mDNS answer for the URL's host: the URL gets the address and the stream starts again.
     */
    public static void onHostResolved(final BaseVideoActivity activity, final String address) {
        activity.runOnUiThread(() -> {
            try {
                URI uri = new URI(activity.url);
                String host = uri.getHost();
                if (host == null || host.equals(address)) return;
                activity.url = activity.url.replaceFirst(java.util.regex.Pattern.quote(host), java.util.regex.Matcher.quoteReplacement(address));
                activity.restartStream();
            } catch (Exception ignored) {
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        if (wakeLock.isHeld()) wakeLock.release();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        executor.execute(new BaseVideoTask(this, 2));
        executor.shutdown();
    }

    /**
     * Stops the player; the screens release theirs in their own stop methods.
     */
    public void releasePlayer() {
    }

    public void handleTouch(MotionEvent event) {
        dispatchTouch(event);
    }

    public void toggleControls() {
        onVideoTap();
    }

    /**
     * A tap on the video shows or hides the toolbar.
     */
    public void onVideoTap() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return;
        if (actionBar.isShowing()) actionBar.hide();
        else actionBar.show();
    }

    public boolean isVolumeGestureEnabled() {
        return volumeView != null;
    }

    public boolean isAudioReady() {
        return false;
    }

    public void toggleRecording() {
    }

    /**
     * Shows the REC mark (where the screen has one) and the record item's new state.
     */
    public void onRecordingStarted() {
        View rec = findViewById(R.id.textViewREC);
        if (rec != null) rec.setVisibility(View.VISIBLE);
        invalidateOptionsMenu();
    }

    public void onRecordingStopped() {
        View rec = findViewById(R.id.textViewREC);
        if (rec != null) rec.setVisibility(View.GONE);
        invalidateOptionsMenu();
    }

    /**
     * Record, snapshot and save; the screens that have them override this.
     */
    public void onMenuAction(MenuItem item) {
    }

    /**
     * A command that switched the camera or its size: the stream starts again.
     */
    public void onCommandSucceeded() {
        restartStream();
    }

    /**
     * GET path on the camera server of url with the login; the reply text, or null on failure,
     * goes to callback on the UI thread.
     */
    public void sendCommand(final String path, final StringCallback callback) {
        final String base = url, u = user, p = password;
        new Thread(() -> {
            String reply = null;
            try {
                URL target = new URL(base);
                int port = target.getPort() > 0 ? target.getPort() : target.getDefaultPort();
                HttpURLConnection conn = (HttpURLConnection) new URL(target.getProtocol(), target.getHost(), port, path).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(10000);
                if (u != null && !u.isEmpty()) {
                    conn.setRequestProperty("Authorization", "Basic "
                            + Base64.encodeToString((u + ":" + p).getBytes(), Base64.NO_WRAP));
                }
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream in = conn.getInputStream()) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        AppUtils.copyStream(in, out);
                        reply = out.toString("UTF-8");
                    }
                }
                conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            final String result = reply;
            runOnUiThread(() -> callback.accept(result));
        }).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.item_record || id == R.id.item_snapshot || id == R.id.item_save) {
            onMenuAction(item);
            return true;
        } else if (id == R.id.item_remote_media) {
            // The listing becomes the photo / video / motion lists; a pick opens in a player with
            // this camera's login.
            sendCommand("/getarchives", new OverlayHelper(new java.lang.ref.WeakReference<>(this), url, user, password,
                    new CommandResponseHandler(this, 2)));
            return true;
        } else if (id == R.id.item_light) {
            sendCommand("/light", new CommandResponseHandler(this, 4));
            return true;
        } else if (id == R.id.item_switch) {
            sendCommand("/camswitch", new CommandResponseHandler(this, 3));
            return true;
        } else if (id == R.id.item_image_size) {
            sendCommand("/size", new CommandResponseHandler(this, 0));
            return true;
        } else if (id == R.id.item_motion_detection) {
            sendCommand("/get_motion_status", new CommandResponseHandler(this, 1));
            return true;
        } else if (id == R.id.item_enter_pip) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                Size size = getVideoSize();
                android.app.PictureInPictureParams.Builder builder = new android.app.PictureInPictureParams.Builder();
                if (size != null) builder.setAspectRatio(new android.util.Rational(size.getWidth(), size.getHeight()));
                enterPictureInPictureMode(builder.build());
            }
            return true;
        } else if (id == R.id.item_share) {
            AppUtils.showShareDialog(this, title, url, user, password, null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** A snapshot that could not be written: its stream is closed, the empty picture deleted and an error shown. */
    public final void discardSnapshot(java.io.OutputStream stream, Uri uri) {
        try {
            if (stream != null) stream.close();
        } catch (Exception ignored) {}
        if ("file".equals(uri.getScheme())) new java.io.File(uri.getPath()).delete();
        else AppUtils.deleteMediaFile(this, androidx.documentfile.provider.DocumentFile.fromSingleUri(this, uri));
        android.widget.Toast.makeText(this, R.string.snapshot_error, android.widget.Toast.LENGTH_LONG).show();
    }
}
