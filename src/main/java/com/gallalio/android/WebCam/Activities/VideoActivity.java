/*
 * Shows the live stream of one network camera: the launching intent gives the title, URL and
 * credentials, and startStream starts a video login task and a second task that fetches
 * /audio.opus from the same host and port. Frames are drawn by a RendererHolder that holds the
 * view's surface and, while a recording runs, the encoder's input surface, both keyed by the
 * Surface's hashCode. onStart connects and onStop runs stopAll, which ends any recording before it
 * cancels the tasks and releases the audio codec and the stream state. Snapshots and MP4
 * recordings go to a picked storage tree, to shared DCIM/IPCamera storage, or to a plain save
 * directory, depending on storageUri and on whether the device uses scoped storage.
 */
package com.gallalio.android.WebCam.Activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.video.encoder.FrameSink;
import app.video.encoder.VideoEncoder;

import app.stream.MjpegStreamReader;
import app.stream.StreamState;

import com.serenegiant.glutils.RenderHolderCallback;
import com.serenegiant.glutils.RendererHolder;
import com.gallalio.android.UI.ZoomableTextureView;
import com.gallalio.android.WebCam.DualTextureView;
import com.gallalio.android.WebCam.PrefFragment.PrefDelegateHost;
import com.gallalio.android.WebCamPro.R;

import app.webcam.AppUtils;
import app.webcam.AudioConnectTask;
import app.webcam.AudioStreamHolder;
import app.webcam.DialogClickListener;
import app.webcam.OggAudioPlayerThread;
import app.webcam.StreamListener;

import app.webcam.listeners.ActivityTextureListener;
import app.webcam.listeners.DialogCancelListener;
import app.webcam.listeners.StreamConnectTask;
import app.webcam.listeners.VideoActivityCallback;

import java.io.File;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import app.onvif.StringUtils;

import androidx.documentfile.provider.DocumentFile;

/**
 * As the renderer's callback it gets onFrameAvailable for each rendered frame and passes it on to
 * the encoder while recording.
 */
public final class VideoActivity extends BaseVideoActivity implements StreamListener, RenderHolderCallback {

    public ZoomableTextureView videoView;
    public DualTextureView dualVideoView;
    public TextView fpsTextView;
    public LinearLayout waitView;
    public RendererHolder rendererHolder;
    public Menu optionsMenu;
    public String serverAddress;
    /**
     * Created in onCreate before any other setup. Its recording flag sets the record menu title,
     * blocks the home button, and tells stopAll to end a recording first.
     */
    public FrameSink recorder;
    /**
     * width and height stay 0 until the stream reports a size, and the info dialog, getVideoSize
     * and toggleRecording all read them. active turns the stream-only menu items on.
     */
    public final StreamState streamState = new StreamState();
    public final AudioStreamHolder streamTasks = new AudioStreamHolder(this);
    public boolean useHardwareDecoder = false;
    /**
     * Read by isAudioReady, the info dialog and toggleRecording. While it is false, recordings
     * start with sample rate 0 and 0 channels.
     */
    public boolean opusAudio = false;
    /**
     * Not null while a video connect task is pending. startStream returns early in that state, and
     * stopAll cancels the task and clears this field.
     */
    public StreamConnectTask loginTask;

    /**
     * The OK listener gets both input fields. Cancel and dismissing the dialog each go to their
     * own listener.
     */
    public static void showLoginDialog(VideoActivity activity) {

        final LayoutInflater inflater = LayoutInflater.from(activity);
        final View view = inflater.inflate(R.layout.dialog_login, null);
        final EditText user = view.findViewById(R.id.editTextUser);
        final EditText password = view.findViewById(R.id.editTextPasswd);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.login)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogClickListener(activity, user, password, 3))
                .setNegativeButton(android.R.string.cancel, new androidx.preference.g_2(12, activity))
                .setOnCancelListener(new DialogCancelListener(1, activity))
                .create()
                .show();
    }

    @Override
    public final void restartStream() {

        // Everything old is torn down before connect starts again, including any running
        // recording.
        stopAll();
        connect();
    }

    public final void applyIntent(Intent intent) {

        // All four extras must be present, even if they are empty. Otherwise the activity finishes
        // and the fields keep their earlier values.
        if (intent == null
                || !intent.hasExtra("title")
                || !intent.hasExtra("url")
                || !intent.hasExtra("user")
                || !intent.hasExtra("passwd")) {
            finish();
            return;
        }

        setTitle(title = intent.getStringExtra("title"));

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        fpsTextView.setVisibility(sp.getBoolean("disp_fps", true) ? View.VISIBLE : View.GONE);
        // The hardware decoder is used unless the software-decoder preference is set.
        useHardwareDecoder = !sp.getBoolean("use_software_decoder_on_livevideo", false);

        url = intent.getStringExtra("url");
        user = intent.getStringExtra("user");
        password = intent.getStringExtra("passwd");

        // Only when one of the two extras is empty are the credentials taken from the URL, and
        // only if userInfo splits into exactly two parts. "admin:secret" gives user admin and
        // password secret, while "admin" or "a:b:c" keep the extras' values.
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(password)) {
            try {
                URL parsedUrl = new URL(url);
                String userInfo = parsedUrl.getUserInfo();
                if (userInfo != null) {
                    String[] authParts = userInfo.split(":");
                    if (authParts.length == 2) {
                        user = authParts[0];
                        password = authParts[1];
                    }
                }
            } catch (MalformedURLException ex) {
                // finish only schedules the close, so callers such as onNewIntent still go on to
                // connect.
                finish();
            }
        }
    }

    /**
     * Called from restartStream, startStream and onStop. Each task and the player are set to null
     * after being cancelled, so a repeat call skips them. The codec release and streamState.stop
     * run on every call.
     */
    public final void stopAll() {

        // A running recording is stopped first with callback mode 0, before the sources that feed
        // it are shut down. Its encoder surface leaves the renderer first, as in toggleRecording.
        if (recorder.recording && recorder.encoder != null && recorder.encoder.inputSurface != null && rendererHolder != null)
            rendererHolder.removeSurface(recorder.encoder.inputSurface.hashCode());
        if (recorder.recording)
            recorder.stopRecording(new VideoActivityCallback(this, recorder.documentFile, recorder.filePath, 0));
        if (optionsMenu != null)
            optionsMenu.findItem(R.id.item_record).setTitle(R.string.record);
        // This runs on every call, not only after a real recording.
        onRecordingStopped();
        if (streamTasks.connectTask != null) {
            streamTasks.connectTask.cancel(true);
            streamTasks.connectTask = null;
        }
        if (streamTasks.playerThread != null) {
            streamTasks.playerThread.stopPlayback();
            streamTasks.playerThread = null;
        }
        if (streamTasks.connectTask != null) {
            streamTasks.connectTask.cancel(true);
            streamTasks.connectTask = null;
        }
        if (streamTasks.playerThread != null) {
            streamTasks.playerThread.stopPlayback();
            streamTasks.playerThread = null;
        }
        // The codec is set up again in startStream through init before the next connect.
        streamTasks.codec.release();
        streamState.stop();
        // Clearing loginTask here lets the next startStream get past its guard.
        if (loginTask != null) {
            loginTask.cancel(true);
            loginTask = null;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Made before anything else, because stopAll, the menu callbacks and the frame callbacks
        // all use recorder.
        recorder = new FrameSink(this);
        // The cardboard preference picks the VR layout and locks the screen to sensor landscape.
        // The actual class of video_view then decides the setup below.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable_cardboard_view", false)) {
            setContentView(R.layout.activity_live_vr_video);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setContentView(R.layout.activity_live_video);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        setupActionBar();
        // Built with 640 by 480 and with this activity as its callback.
        rendererHolder = new RendererHolder(640, 480, this);
        fpsTextView = findViewById(R.id.textViewFps);
        View videoView = findViewById(R.id.video_view);
        // A single view zooms up to 4x and gets its surface through surfaceListener. A dual view's
        // surface is added to the renderer at once, and the fps label is hidden.
        if (videoView instanceof ZoomableTextureView) {
            this.videoView = (ZoomableTextureView) videoView;
            this.videoView.maxScale = 4.0F;
            this.videoView.setSurfaceTextureListener(surfaceListener);
        } else if (videoView instanceof DualTextureView) {
            dualVideoView = (DualTextureView) videoView;
            final Surface surface = dualVideoView.createSurface();
            // The key is the Surface's hashCode, which is also the key used to remove a surface.
            if (rendererHolder != null && surface != null)
                rendererHolder.addSurface(surface.hashCode(), surface, false);
            fpsTextView.setVisibility(View.GONE);
        }
        waitView = findViewById(R.id.viewWait);
        recordButton = findViewById(R.id.voiceRecord);
        recordButton.weakDialogRef = new WeakReference<>(recordCallback);
        streamState.settings = new PrefDelegateHost(this);
        // applyIntent may finish the activity. The stream itself starts later, from onStart.
        applyIntent(getIntent());

        getOnBackPressedDispatcher().addCallback(new androidx.fragment.app.b0_2(this, 5));
    }

    @Override
    public final void onStart() {

        // Connects each time the screen becomes visible, matched by stopAll in onStop.
        super.onStart();
        connect();
    }

    @Override
    public final void onStop() {

        super.onStop();
        stopAll();
    }

    @Override
    public final void onDestroy() {

        // stopAll has already run in onStop, so only the renderer and the view surfaces are left
        // to release. rendererHolder is set to null so that the null checks elsewhere skip it.
        super.onDestroy();
        streamState.stop();
        if (rendererHolder != null) {
            rendererHolder.release();
            rendererHolder = null;
        }
        if (dualVideoView != null)
            dualVideoView.releaseSurfaces();
        if (videoView != null)
            videoView.releaseSurface();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.options_video, menu);
        optionsMenu = menu;
        return true;
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {

        // Items that need a live stream are enabled only while the stream is active. Save is
        // always hidden.
        final boolean enabled = streamState.active;
        menu.findItem(R.id.item_snapshot).setEnabled(enabled);
        menu.findItem(R.id.item_record).setEnabled(enabled);
        menu.findItem(R.id.item_remote_media).setEnabled(enabled);
        menu.findItem(R.id.item_light).setEnabled(enabled);
        menu.findItem(R.id.item_switch).setEnabled(enabled);
        menu.findItem(R.id.item_image_size).setEnabled(enabled);
        menu.findItem(R.id.item_motion_detection).setEnabled(enabled);
        menu.findItem(R.id.item_enter_pip).setEnabled(enabled);
        menu.findItem(R.id.item_save).setVisible(false);
        menu.findItem(R.id.item_record).setTitle(recorder.recording ? R.string.stop : R.string.record);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Nothing is needed when the renderer reports its surface.
     */
    @Override
    public final void onCreate(Surface surface) {
    }

    @Override
    public final void onFrameAvailable() {

        // The encoder is told about a new frame only while a recording runs.
        if (recorder.isRecording()) {
            final VideoEncoder encoder = recorder.encoder;
            if (encoder != null)
                encoder.frameAvailable();
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // The new intent is stored so getIntent returns it. The stream then reconnects with the
        // new URL and credentials.
        setIntent(intent);
        applyIntent(intent);
        connect();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // While recording, home only shows a prompt, so the recording has to be stopped
                // from the menu first.
                if (!recorder.recording) {
                    finish();
                    return true;
                } else {
                    Toast.makeText(this, R.string.stop_record_prompt, Toast.LENGTH_SHORT).show();
                    return true;
                }
            case R.id.item_info: {
                final View infoView = View.inflate(this, R.layout.dialog_info, null);

                final TextView resolutionView = infoView.findViewById(R.id.textViewSize);
                final TextView urlView = infoView.findViewById(R.id.textViewSrc);
                final TextView decoderTo = infoView.findViewById(R.id.textViewDecoder);
                final StreamState status = this.streamState;

                // Details show once either dimension is known. Until then both lines read
                // connecting. With no audio track playing, the first line looks like
                // "1280x720\n-1Hz@0Ch".
                if (status.width != 0 || status.height != 0) {
                    final Locale us = Locale.US;
                    final int width = status.width;
                    final int height = status.height;
                    int audioSampleRate = -1;
                    int audioChannels = 0;
                    final OggAudioPlayerThread player = streamTasks.playerThread;
                    if (player != null) {
                        final AudioTrack track = player.audioTrack;
                        if (track != null) {
                            audioSampleRate = track.getSampleRate();
                            audioChannels = track.getChannelCount();
                        }
                    }
                    resolutionView.setText(width + "x" + height + "\n" + audioSampleRate + "Hz@" + audioChannels + "Ch");
                    final MjpegStreamReader reader = status.reader;
                    // A missing reader counts as MJPEG. With Opus audio the line reads, for
                    // example, "H.264/OPUS".
                    final String compressionType = (reader == null || reader.isMjpeg) ? "MJPEG" : "H.264";
                    decoderTo.setText(opusAudio ? compressionType + "/OPUS" : compressionType);
                } else {
                    resolutionView.setText(R.string.connecting);
                    decoderTo.setText(R.string.connecting);
                }
                urlView.setText(displayUrl);
                // The user name is shown when either credential is not empty.
                if (!user.isEmpty() || !password.isEmpty())
                    ((TextView) infoView.findViewById(R.id.textViewAuth)).setText(user);
                if (serverAddress != null) {
                    ((TextView) infoView.findViewById(R.id.textViewServer)).setText(serverAddress);
                }
                new AlertDialog.Builder(this)
                        .setTitle(R.string.info)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final boolean isAudioReady() {
        return opusAudio;
    }

    @Override
    public final synchronized void startStream() {

        // Returns when there is no URL or a video connect is already pending. Because the method
        // is synchronized, only one caller can pass this check before loginTask is set.
        if (TextUtils.isEmpty(url) || loginTask != null) return;
        stopAll();
        waitView.setVisibility(View.VISIBLE);
        // The storage tree is read again on every start, so the latest choice applies to the next
        // snapshot or recording.
        storageUri = AppUtils.getSdcardUri(this);
        recordButton.setEnabled(false);
        streamTasks.codec.init();
        (loginTask = new StreamConnectTask(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url, user, password});
        // Try to initialize Opus stream connection for possible audio
        try {
            final URL parsedUrl = new URL(url);
            final String audioUrl = parsedUrl.getProtocol() + "://" + parsedUrl.getHost() + ":"
                    + (parsedUrl.getPort() > 0 ? parsedUrl.getPort() : parsedUrl.getDefaultPort()) + "/audio.opus";
            (streamTasks.connectTask = new AudioConnectTask(streamTasks)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{audioUrl, user, password});
        } catch (MalformedURLException ignored) {}
    }

    @Override
    public final void dispatchTouch(MotionEvent event) {

        // In the dual view the same event goes to both halves.
        if (videoView != null) videoView.handleTouch(event);
        if (dualVideoView != null) {
            dualVideoView.leftView.handleTouch(event);
            dualVideoView.rightView.handleTouch(event);
        }
    }

    @Override
    public final Size getVideoSize() {

        final StreamState status = this.streamState;
        // Returns null until both dimensions are known, while the info dialog needs only one of
        // them.
        if (status.width != 0 && status.height != 0)
            return new Size(status.width, status.height);
        else return null;
    }

    @Override
    public final void onMenuAction(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.item_record: {
                toggleRecording();
                break;
            }
            case R.id.item_snapshot: {
                final Date date = new Date();
                String prompt;
                Uri uri;
                // Without a usable storage tree, IPC_<date>.jpg goes to DCIM/IPCamera when scoped
                // storage applies, or else to the save directory. With a tree, a new JPEG document
                // is created in it, and the shown path is built from the tree.
                if (!AppUtils.uriExists(this, storageUri)) {
                    final String filename = "IPC_" + dateFormat.format(date) + ".jpg";
                    if (AppUtils.requiresScopedStorage(this)) {
                        prompt = StringUtils.concat2("DCIM/IPCamera/", filename);
                        uri = AppUtils.createImageUri(this, filename);
                    } else {
                        prompt = SettingsActivity.ensureSaveDirectory() + "/" + filename;
                        uri = Uri.fromFile(new File(prompt));
                    }
                } else {
                    final String filename = "IPC_" + dateFormat.format(date);
                    final DocumentFile newFile = DocumentFile.fromTreeUri(this, storageUri).createFile("image/jpeg", filename);
                    // createFile can return null. The uri is then null and nothing is saved or
                    // shown.
                    uri = newFile != null ? newFile.getUri() : null;
                    prompt = androidx.window.layout.a_2.b(this, storageUri) + "/" + filename + ".jpg";
                }
                if (uri != null) {
                    OutputStream outputStream = null;
                    try {
                        outputStream = getContentResolver().openOutputStream(uri, "rw");
                        if (outputStream != null) {
                            // The picture is written before the media scan and the toast, so the
                            // scan finds the finished file.
                            rendererHolder.captureStill(outputStream, 0, 99);
                            AppUtils.scanMediaFile(this, DocumentFile.fromSingleUri(this, uri));
                            // The success toast is shown only when an output stream opened. On any
                            // exception the stream is closed, the empty picture deleted and an error
                            // shown.
                            Toast.makeText(this, getString(R.string.save) + "\"" + prompt + "\"", Toast.LENGTH_LONG).show();
                            outputStream.flush();
                            outputStream.close();
                            return;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        discardSnapshot(outputStream, uri);
                    }
                }
            }
            break;
        }
    }

    /**
     * A field initializer, so it already exists when onCreate gives it to the zoomable view.
     */
    public final ActivityTextureListener surfaceListener = new ActivityTextureListener(this, 3);

    @Override
    public final void toggleRecording() {
        // Stopping removes the encoder surface from the renderer and then stops with callback mode
        // 1. Starting checks the size, picks a destination in the same three ways as a snapshot,
        // and adds the encoder surface only if the recording really began.
        Surface recorderSurface = null;
        if (recorder.recording) {
            if (recorder.encoder != null) recorderSurface = recorder.encoder.inputSurface;
            if (rendererHolder != null && recorderSurface != null)
                rendererHolder.removeSurface(recorderSurface.hashCode());
            recorder.stopRecording(new VideoActivityCallback(this, recorder.documentFile, recorder.filePath, 1));
            onRecordingStopped();
        } else {
            final Date date = new Date();
            final String fileDate = dateFormat.format(date);
            final int w = streamState.width;
            final int h = streamState.height;
            // If checkResolution refuses the size, nothing starts and this method shows no error
            // toast.
            if (!AppUtils.checkResolution(this, w, h)) return;
            int sampleRate = 0;
            int channels = 0;
            // Without Opus, audio is 0 and 0. With Opus it is -1 and 0 until a player track
            // exists, then that track's rate and channels, for example 48000 and 2.
            if (opusAudio) {
                sampleRate = -1;
                final OggAudioPlayerThread player = streamTasks.playerThread;
                if (player != null) {
                    final AudioTrack track = player.audioTrack;
                    if (track != null) {
                        sampleRate = track.getSampleRate();
                        channels = track.getChannelCount();
                    }
                }
            }
            if (!AppUtils.uriExists(this, storageUri)) {

                // The name is IPS_ plus the formatted date and .mp4.
                String outFilePath = "IPS_" + fileDate + ".mp4";
                if (AppUtils.requiresScopedStorage(this)) {
                    Uri destUri = AppUtils.createVideoUri(this, outFilePath, "DCIM/IPCamera");
                    if (destUri != null) {

                        final DocumentFile destFile = DocumentFile.fromSingleUri(this, destUri);
                        // filePath is set only on success. A failed start deletes the media entry
                        // just created, so no empty item is left.
                        if (recorder.startRecording(destFile, w, h, sampleRate, channels, true, null))
                            recorder.filePath = StringUtils.concat2("DCIM/IPCamera/", outFilePath);
                        if (!recorder.recording)
                            getApplicationContext().getContentResolver().delete(destUri, null, null);
                    }
                } else {
                    // The directory is created when missing. filePath and documentFile are set
                    // before start, and success is known only from recorder.recording below.
                    String saveDir = SettingsActivity.ensureSaveDirectory();
                    final File path = new File(saveDir);
                    if (!path.exists()) path.mkdirs();
                    outFilePath = saveDir + "/" + outFilePath;
                    recorder.filePath = outFilePath;
                    recorder.documentFile = DocumentFile.fromFile(new File(outFilePath));
                    recorder.start(w, h, sampleRate, channels, true, null);
                }

            } else {
                final String outFileName = StringUtils.concat2("IPS_", fileDate);
                // If createFile returns null, nothing starts and the error toast follows.
                final DocumentFile file = DocumentFile.fromTreeUri(this, storageUri).createFile("video/mp4", outFileName);
                // The path shown when the recording stops.
                recorder.filePath = androidx.window.layout.a_2.b(this, storageUri) + "/" + outFileName + ".mp4";
                if (file != null) {
                    // A failed start deletes the empty document.
                    if (!recorder.startRecording(file, w, h, sampleRate, channels, true, null))
                        file.delete();
                }
            }

            // Success is read from recorder.recording, so all three branches meet here. The
            // encoder surface is added under the same hashCode key used when recording stops.
            if (recorder.recording) {
                if (rendererHolder != null) {
                    if (recorder.encoder != null) recorderSurface = recorder.encoder.inputSurface;
                    if (recorderSurface != null)
                        rendererHolder.addSurface(recorderSurface.hashCode(), recorderSurface, true);
                }
                onRecordingStarted();
            } else {
                Toast.makeText(this, R.string.record_error, Toast.LENGTH_SHORT).show();
            }
            return;
        }
    }
}
