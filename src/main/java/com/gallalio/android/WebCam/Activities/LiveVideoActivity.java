/*
 * Plays a live camera stream with IjkMediaPlayer and shows it on one zoomable view or on a
 * two-view stereo layout, fed by a RendererHolder. The same renderer also feeds recording and
 * still snapshots. Recording takes one of two paths. In the first, the player writes the stream
 * itself into a file descriptor (setRecordingOutput). In the second, FrameSink re-encodes it: the
 * encoder's input surface joins the renderer, and audio arrives through onAudio. startStream
 * always tears the old player down through stopPlayback before building a new one, and onStop runs
 * the same teardown. The code reads a visible REC indicator as meaning the player's own recording
 * is running.
 */
package com.gallalio.android.WebCam.Activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.i_2;
import androidx.fragment.app.b0_2;
import androidx.documentfile.provider.DocumentFile;
import androidx.window.layout.a_2;

import app.video.encoder.BaseEncoder;
import app.video.encoder.FrameSink;
import app.video.encoder.VideoEncoder;

import com.serenegiant.glutils.AbstractRendererHolder;
import com.serenegiant.glutils.RenderHolderCallback;
import com.serenegiant.glutils.RendererHolder;
import com.gallalio.android.UI.ZoomableTextureView;
import com.gallalio.android.WebCam.DualTextureView;
import com.gallalio.android.WebCamPro.R;

import app.webcam.AppUtils;

import app.webcam.listeners.ActivityTextureListener;
import app.webcam.listeners.LiveInfoListener;
import app.webcam.listeners.LiveVideoActivityCallback;
import app.webcam.listeners.LiveVideoErrorListener;
import app.webcam.listeners.LiveVideoSizeListener;
import app.webcam.listeners.LiveVideoCompletionListener;
import app.webcam.listeners.PlayerPreparedListener;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import tv.danmaku.ijk.media.player.IAudioCallback;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.MediaInfo;


/**
 * Doubles as the player's audio callback and the renderer's callback, so decoded audio and
 * rendered frames both reach the active recorder.
 */
@SuppressLint({"ApplySharedPref","SetTextI18n"})
public final class LiveVideoActivity extends BaseVideoActivity implements IAudioCallback,
        RenderHolderCallback {
    public ZoomableTextureView zoomableView;
    public DualTextureView dualView;
    public IjkMediaPlayer mediaPlayer;
    // Re-encoding recorder; created first in onCreate because stopPlayback, onAudio and
    // onPrepareOptionsMenu read it without a null check.
    public FrameSink recorder;
    // Shared draw target: the displayed surfaces, the encoder's input surface while re-encoding,
    // and the source for captureStill are all registered here, keyed by the surface's hashCode.
    public RendererHolder rendererHolder;
    public static final int DEFAULT_FLAG = 0;
    public TextView recIndicator;
    // Output of the most recent recording attempt on either path; kept after stopping so the size
    // check and the IS_PENDING update can still reach it.
    public DocumentFile currentOutput;
    /**
     * The descriptor the player's built-in recording writes into, closed when that recording ends.
     */
    public ParcelFileDescriptor recordFd;
    // Filled by onAudio on every callback and zero until the first one arrives; recording start
    // and the info dialog read these values.
    public int audioSampleRate = 0;
    public int audioChannels = 0;
    public boolean preferNoTranscode = false, saveAsMkv = false; // 运行时更改
    public TextView fpsText;
    // Path text for the player's own recording, shown in the toast when that recording stops.
    public String savedPath = "";
    // Start of the current one-second FPS window; reset when the renderer creates its surface.
    public long lastFrameTime = 0;
    // Attached to the zoomable view in onCreate; unused in the dual-view layout.
    public final ActivityTextureListener surfaceListener = new ActivityTextureListener(this, 0);


    @Override
    public final void restartStream() {
        stopPlayback();
        connect();
    }

    // 配置播放机的性能相关参数 (集中管理)
    public final void configurePlayer() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // 解码器选择 (软解/硬解)
        long decoder = sharedPref.getBoolean("use_software_decoder_on_livevideo", false) ? 0 : 1;

        // 网络协议优化 (RTSP/HTTP 统一管理)
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_flags",
                sharedPref.getBoolean("rtsp_prefer_tcp", true) ? "prefer_tcp" : "none");
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_cache_clear", 1);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "tcp_nodelay", 1);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "multiple_requests", 0);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http_persistent", 0);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http_multiple", 0);

        // 低延迟配置
        if (sharedPref.getBoolean("low_delay_playback", true)) {
            // Only added when the preference is on (default true); the other format options below
            // are always set.
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "nobuffer");
        }
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1);

        // 连接与容错
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", 1);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "user_agent", AppUtils.getUserAgent(this));

        // 解码与渲染优化
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 30);
        // Lets the input buffer grow without a limit, which goes with the zero packet buffering
        // above for a live source.
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", 1);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-fps", -1);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-all-videos", decoder);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", "fcc-_es2");

        mediaPlayer.setLogEnabled(false);
        // Routes decoded audio into onAudio; stopPlayback clears this again before releasing the
        // player.
        mediaPlayer._setAudioCallback(this);
    }

    // Runs at every stop, restart and new intent, and is safe when nothing is playing or
    // recording.
    public final void stopPlayback() {
        if (recorder.recording) {
            // The encoder surface leaves the renderer first, as in toggleRecording.
            if (recorder.encoder != null && recorder.encoder.inputSurface != null && rendererHolder != null)
                rendererHolder.removeSurface(recorder.encoder.inputSurface.hashCode());
            String savedPath = recorder.filePath;
            DocumentFile outFile = recorder.documentFile;
            // Index 0 marks a stop caused by teardown; toggleRecording passes 1 for a user stop.
            // The file and path are read out before stopping.
            recorder.stopRecording(new LiveVideoActivityCallback(this, outFile, savedPath, 0));
        } else if (recIndicator.getVisibility() == View.VISIBLE) {
            // A visible indicator without FrameSink recording means the player's own recording is
            // running, so its path is announced here before it is finished below.
            Toast.makeText(this, getString(R.string.save) + "\"" + savedPath + "\"", Toast.LENGTH_LONG).show();
        }
        // Has to come before the player is released: with no player, setRecordingOutput returns
        // early and neither stops the recording nor closes recordFd.
        setRecordingOutput(null);


        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer._setAudioCallback(null);
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Called even when nothing was recording, which resets the recording UI on every teardown.
        onRecordingStopped();
    }

    // A null output stops the player's recording; a non-null one starts it. The return value is
    // true after a stop, or when the player accepted the descriptor. With no player it is true for
    // null and false for a file.
    public final boolean setRecordingOutput(DocumentFile output) {
        if (mediaPlayer == null) return output == null;
        if (output == null) {
            // A descriptor of -1 tells the player to stop writing; the descriptor is closed only
            // after that.
            mediaPlayer._recordToFd(-1, "", "");
            try {
                if (recordFd != null) recordFd.close();
            } catch (IOException ignored) {}
            recordFd = null;
            try {
                // On Android 11 and up, with the app targeting it, clearing IS_PENDING publishes
                // the MediaStore entry. Any failure, such as a URI that is not a MediaStore item,
                // is swallowed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R) {
                    if (currentOutput != null) { // 之前有效
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.IS_PENDING, 0);
                        getContentResolver().update(currentOutput.getUri(), values, null, null);
                    }
                }
            } catch (Exception e) {
            }
            return true;
        } else {
            try {
                // Opened read-write; on success the descriptor stays open in recordFd until the
                // null call closes it.
                ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(output.getUri(), "rw");
                if (fd != null) {
                    // The container follows saveAsMkv at the moment recording starts: mkv when
                    // set, otherwise mp4.
                    String targetExt = "mp4";
                    if (saveAsMkv) targetExt = "mkv";
                    String targetName = "test." + targetExt;
                    // A positive return from the player means it took the descriptor; any other
                    // result closes it and returns false.
                    if (mediaPlayer._recordToFd(fd.getFd(), targetExt, targetName) > 0) {
                        recordFd = fd;
                        return true;
                    }
                    fd.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            return false;
        }
    }

    // IAudioCallback
    @Override
    public final void onAudio(ByteBuffer buffer, int sampleRate, int channels) {
        // Updated on every callback, so a format change in the stream shows up in isAudioReady and
        // the info dialog.
        audioSampleRate = sampleRate;
        audioChannels = channels;
        // Audio is passed on only while FrameSink has a muxer and is recording; the player's own
        // recording takes audio from the stream itself.
        if (recorder.muxer != null && recorder.recording) {
            recorder.writeAudio(buffer, buffer.remaining());
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        recorder = new FrameSink(this);

        // The cardboard preference chooses the stereo layout, locked to sensor landscape;
        // otherwise the normal layout follows any orientation.
        if( PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("enable_cardboard_view", false) ){
            setContentView(R.layout.activity_live_vr_video);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setContentView(R.layout.activity_live_video);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        setupActionBar();
        // The native libraries must load before startStream creates any IjkMediaPlayer.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");

        recordButton = findViewById(R.id.voiceRecord);
        recordButton.weakDialogRef = new WeakReference<>(recordCallback);
        // Starts at 640x480 with this activity as its callback, so onCreate(Surface) and
        // onFrameAvailable are called here.
        rendererHolder = new RendererHolder(640, 480, this);

        recIndicator = findViewById(R.id.textViewREC);
        fpsText = findViewById(R.id.textViewFps);

        View videoView = findViewById(R.id.video_view);
        // The layout decides which view is present. The zoomable view gets its surface through
        // surfaceListener. The dual view creates one at once and registers it with the renderer
        // under the key hashCode.
        if (videoView instanceof ZoomableTextureView) {
            zoomableView = (ZoomableTextureView) videoView;
            zoomableView.maxScale = 4.0F;
            zoomableView.setSurfaceTextureListener(surfaceListener);
        } else if ( videoView instanceof DualTextureView) {
            dualView = (DualTextureView) videoView;
            Surface surf = dualView.createSurface();
            if (rendererHolder != null && surf != null) {
                rendererHolder.addSurface(surf.hashCode(), surf, false);
            }
            // No FPS counter in the stereo layout; onNewIntent can still change this visibility
            // from the disp_fps preference.
            fpsText.setVisibility(View.GONE);
        }

        IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_SILENT);

        OnBackPressedDispatcher dispatcher = getOnBackPressedDispatcher();
        dispatcher.addCallback(new b0_2(this, 4));
    }

    // RenderHolderCallback
    @Override
    public final void onCreate(Surface surface) {
        lastFrameTime = System.currentTimeMillis();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_video, menu);
        return true;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (rendererHolder != null) {
            rendererHolder.release();
            rendererHolder = null;
        }
        if (dualView != null) {
            dualView.releaseSurfaces();
        }
        if (zoomableView != null) {
            zoomableView.releaseSurface();
        }
    }

    @Override
    public final void onFrameAvailable() {
        // Every rendered frame is signalled to the encoder while FrameSink records, so the
        // encoder's timing follows the renderer.
        if (recorder.isRecording()) {
            BaseEncoder encoder = recorder.encoder;
            if (encoder != null) encoder.frameAvailable();
        }

        long now = System.currentTimeMillis();
        long tc = now - lastFrameTime;
        // At most one UI update per second. With lastFrameTime at 0 and frames at 400 ms and 1000
        // ms, only the second one posts, and the window restarts at 1000.
        if (tc >= 1000) {
            lastFrameTime = now;
            runOnUiThread(new i_2(24, this));
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        stopPlayback();

        setIntent(intent);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Display and recording preferences are read here, so a change made in settings takes
        // effect on the next intent.
        fpsText.setVisibility(sharedPref.getBoolean("disp_fps", true) ? View.VISIBLE : View.GONE);
        preferNoTranscode = sharedPref.getBoolean("viewer_prefer_no_transcodes", false);
        saveAsMkv = sharedPref.getBoolean("save_to_mkv", false);

        // All four extras must be present; a VIEW intent with a data URI plays that URI with no
        // login. Any other intent calls finish.
        if (intent != null && intent.hasExtra("title") && intent.hasExtra("url") && intent.hasExtra("user") && intent.hasExtra("passwd")) {
            title = intent.getStringExtra("title");
            setTitle(title);
            url = intent.getStringExtra("url");
            user = intent.getStringExtra("user");
            password = intent.getStringExtra("passwd");

        } else if (intent != null && "android.intent.action.VIEW".equals(intent.getAction())) {
            Uri dataUri = intent.getData();
            if (dataUri == null) {
                finish();
            } else {
                url = dataUri.toString();
                // The login of an earlier camera is not sent to this one.
                user = "";
                password = "";
                title = url;
                setTitle(title);
            }
        } else {
            finish();
        }
        connect();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.item_info) {
            LayoutInflater factory = LayoutInflater.from(this);
            final View infoView = factory.inflate(R.layout.dialog_info, null);
            TextView sizeView = infoView.findViewById(R.id.textViewSize);
            TextView srcView = infoView.findViewById(R.id.textViewSrc);

            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                // Example text: 1920x1080 video with 44100 Hz stereo audio shows as
                // "1920x1080\n44100Hz@2Ch". Before any audio arrives, both audio values show 0.
                sizeView.setText(String.format(Locale.US, "%dx%d\n%dHz@%dCh", mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(), audioSampleRate, audioChannels));

                TextView decView = infoView.findViewById(R.id.textViewDecoder);
                MediaInfo mediaInfo = mediaPlayer.getMediaInfo();
                decView.setText(String.format(Locale.US, "%s,%s/%s,%s", mediaInfo.mVideoDecoder, mediaInfo.mVideoDecoderImpl, mediaInfo.mAudioDecoder, mediaInfo.mAudioDecoderImpl));

            } else {
                sizeView.setText(R.string.connecting);
            }

            srcView.setText(displayUrl);

            // The credentials line shows only the user name, and only when a user name or a
            // password is set.
            if (!user.isEmpty() || !password.isEmpty()) {
                TextView authView = infoView.findViewById(R.id.textViewAuth);
                authView.setText(user);
            }
            TextView svrView = infoView.findViewById(R.id.textViewServer);
            try {
                // A URL that java.net.URI cannot parse leaves the server field empty.
                svrView.setText(new URI(url).getHost());
            } catch (Exception ignored){}
            new AlertDialog.Builder(this)
                    .setTitle(R.string.info)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();

            return true;
        }
        if (id == android.R.id.home) {
            // Leaving is refused while the REC indicator is visible, so a recording is never
            // dropped by going back through the action bar.
            if (recIndicator.getVisibility() == View.VISIBLE) {
                Toast.makeText(this, R.string.stop_record_prompt, Toast.LENGTH_SHORT).show();
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        boolean isPlaying = mediaPlayer != null && mediaPlayer.isPlaying();

        MenuItem remoteItem = menu.findItem(R.id.item_remote_media);
        remoteItem.setVisible(true);

        MenuItem snapItem = menu.findItem(R.id.item_snapshot);
        // Snapshot, record and picture-in-picture need a playing stream; startStream invalidates
        // the menu so these update.
        snapItem.setEnabled(isPlaying);

        MenuItem recordItem = menu.findItem(R.id.item_record);
        recordItem.setEnabled(isPlaying);

        MenuItem enterMulti = menu.findItem(R.id.item_enter_pip);
        enterMulti.setEnabled(isPlaying);

        menu.findItem(R.id.item_save).setVisible(false);

        // Either recording path counts, so the same item both starts and stops a recording.
        boolean isRec = recorder.recording || (recIndicator.getVisibility() == View.VISIBLE);
        recordItem.setTitle(isRec ? R.string.stop : R.string.record);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onStart() {
        super.onStart();
        connect();
    }

    @Override
    public final void onStop() {
        // Pairs with onStart: every stop releases the player and finishes any recording.
        super.onStop();
        stopPlayback();
    }

    @Override
    public final boolean isAudioReady() {
        // Both values must be positive: 44100 Hz with 2 channels is ready, while a stream that has
        // not delivered audio yet is not.
        return audioSampleRate * audioChannels > 0;
    }

    // --- BaseVideoActivity overrides ---

    @Override
    public final void startStream() {
        // An empty URL leaves the current player and state untouched.
        if (TextUtils.isEmpty(url)) return;

        // The storage choice is read again on each start, so recordings and snapshots follow the
        // latest setting.
        storageUri = AppUtils.getSdcardUri(this);
        findViewById(R.id.viewWait).setVisibility(View.VISIBLE);

        invalidateOptionsMenu();

        // Releases any earlier player, and finishes any recording from it, before the new one is
        // created.
        stopPlayback();
        mediaPlayer = new IjkMediaPlayer();
        mediaPlayer.setDisplay(null); // 不与任何Surface绑定
        mediaPlayer.setOnErrorListener(new LiveVideoErrorListener(this));
        mediaPlayer.setOnInfoListener(new LiveInfoListener(this));
        mediaPlayer.setOnPreparedListener(new PlayerPreparedListener(this));
        mediaPlayer.setOnVideoSizeChangedListener(new LiveVideoSizeListener(this));
        mediaPlayer.setOnCompletionListener(new LiveVideoCompletionListener(this));

        try {
            String finalUrl = url;

            URI uri;
            try {
                uri = URI.create(finalUrl);
                if (("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) &&
                        (uri.getPath() == null || uri.getPath().equals("/") || uri.getPath().equals(""))) {
                    if (!finalUrl.endsWith("/")) {
                        finalUrl = finalUrl + "/";
                    }
                    finalUrl = finalUrl + "live.flv";
                }
            } catch (IllegalArgumentException ignored){}

            // Credentials are added after the path rewrite, so the rewrite always sees the URL as
            // it was stored.
            finalUrl = AppUtils.addUserInfoToUrl(finalUrl, user, password);

            mediaPlayer.reset();

            // 应用性能与网络配置
            configurePlayer();

            mediaPlayer.setDataSource(finalUrl);
            // Prepares without blocking; the prepared listener takes over from here.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // Only a data source failure leads here; it closes the activity.
            Toast.makeText(this, R.string.network_lost, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public final void toggleRecording() {
        // Does nothing unless external storage is mounted.
        if (!"mounted".equals(Environment.getExternalStorageState())) return;

        // MKV output always uses the player's own recording; MP4 uses it only when transcoding is
        // unwanted and the player reports it can record MP4. Everything else re-encodes through
        // FrameSink.
        boolean useFFmpeg = saveAsMkv || (preferNoTranscode && mediaPlayer._canRecordToMp4());
        DateFormat finalFileDateFormat = dateFormat;

        if (useFFmpeg) {
            // 使用 ijkplayer 内置录制
            if (recIndicator.getVisibility() == View.VISIBLE) {
                // The recording is stopped before the file is inspected, so the size read below is
                // final.
                setRecordingOutput(null);
                onRecordingStopped();

                boolean canSave = true;
                if (currentOutput != null) {
                    try {
                        ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(currentOutput.getUri(), "r");
                        if (fd != null) {
                            long size = fd.getStatSize();
                            fd.close();
                            // A zero-byte file is deleted and reported as too short; a size that
                            // cannot be read counts as saveable.
                            if (size == 0) {
                                canSave = false;
                                Toast.makeText(this, R.string.recording_too_short, Toast.LENGTH_LONG).show();
                                AppUtils.deleteMediaFile(this, currentOutput);
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                if (canSave) {
                    Toast.makeText(LiveVideoActivity.this,
                            getString(R.string.save) + "\"" + savedPath + "\"", Toast.LENGTH_LONG).show();
                }
            } else {
                // Picks one of three targets: a MediaStore entry under scoped storage, a plain
                // file in the save directory, or a new document in the chosen tree.
                String nowFileNameTs = finalFileDateFormat.format(new Date());
                boolean success = false;
                if (!AppUtils.uriExists(this, storageUri)) {
                    final String ext = saveAsMkv ? ".mkv" : ".mp4";
                    String fileName = "IPS_" + nowFileNameTs + ext;

                    if (AppUtils.requiresScopedStorage(this)) {
                        String relativePath = "DCIM/IPCamera";
                        Uri uri = AppUtils.createVideoUri(this, fileName, relativePath);
                        if (uri != null) {
                            currentOutput = DocumentFile.fromSingleUri(this, uri);
                            success = setRecordingOutput(currentOutput);
                            if (!success) {
                                // A MediaStore entry the player refused is removed so no empty
                                // video stays listed.
                                getApplicationContext().getContentResolver().delete(uri, null, null);
                            }
                        }
                        // Set even when starting failed; it is only shown after a successful stop.
                        savedPath = relativePath + "/" + fileName;
                    } else {
                        savedPath = SettingsActivity.ensureSaveDirectory();
                        File dir = new File(savedPath);
                        if (!dir.exists()) //noinspection ResultOfMethodCallIgnored
                            dir.mkdirs();
                        savedPath = savedPath + "/" + fileName;
                        try {
                            File saveFile = new File(savedPath);
                            // An existing file with the same name makes createNewFile false, which
                            // ends in the error toast.
                            if (saveFile.createNewFile()) {
                                currentOutput = DocumentFile.fromFile(saveFile);
                                success = setRecordingOutput(currentOutput);
                                if (!success) saveFile.delete();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                } else {
                    // 使用SAF
                    DocumentFile dir = DocumentFile.fromTreeUri(this, storageUri);
                    String fileName = "IPS_" + nowFileNameTs;
                    String mimeType = saveAsMkv ? "video/x-matroska" : "video/mp4";
                    // The tree document gets a name without an extension plus a MIME type, and the
                    // provider picks the final name; savedPath therefore uses getName().
                    currentOutput = dir.createFile(mimeType, fileName);
                    if (currentOutput != null) {
                        DocumentFile parent = currentOutput.getParentFile();
                        if (parent != null) {
                            savedPath = a_2.b(this, parent.getUri()) + "/" + currentOutput.getName();
                            success = setRecordingOutput(currentOutput);
                            if (!success) {
                                currentOutput.delete();
                            }
                        }
                    }
                }
                if (success) {
                    onRecordingStarted();
                } else {
                    Toast.makeText(this, R.string.record_error, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // 使用 FrameSink 编码录制
            if (recorder.recording) {
                // The encoder surface leaves the renderer before the recorder is stopped, under
                // the same key used when it was added.
                Surface recorderSurface = null;
                VideoEncoder venc = recorder.encoder;
                if (venc != null) recorderSurface = venc.inputSurface;

                if (rendererHolder != null && recorderSurface != null) {
                    rendererHolder.removeSurface(recorderSurface.hashCode());
                }

                String savedPath = recorder.filePath;
                DocumentFile outFile = recorder.documentFile;
                recorder.stopRecording(new LiveVideoActivityCallback(this, outFile, savedPath, 1));
                onRecordingStopped();
            } else {
                String fileNameTs = finalFileDateFormat.format(new Date());
                // The size comes from the playing stream; checkResolution can refuse it, and then
                // no file is created.
                int width = mediaPlayer.getVideoWidth();
                int height = mediaPlayer.getVideoHeight();

                if (!AppUtils.checkResolution(this, width, height)) {
                    return;
                }

                if (!AppUtils.uriExists(this, storageUri)) {
                    String fileName = "IPS_" + fileNameTs + ".mp4";
                    if (AppUtils.requiresScopedStorage(this)) {
                        String relativePath = "DCIM/IPCamera";
                        Uri uri = AppUtils.createVideoUri(this, fileName, relativePath);

                        if (uri != null) {
                            currentOutput = DocumentFile.fromSingleUri(this, uri);
                            if (recorder.startRecording(currentOutput, width, height, audioSampleRate, audioChannels, true, null)) {
                                // The display path is set only when recording started; on failure
                                // the MediaStore entry is deleted just below.
                                recorder.filePath = relativePath + "/" + fileName;
                            }
                            if (!recorder.recording) {
                                getApplicationContext().getContentResolver().delete(uri, null, null);
                            }
                        }
                    } else {
                        String saveDir = SettingsActivity.ensureSaveDirectory();
                        File dir = new File(saveDir);
                        if (!dir.exists()) //noinspection ResultOfMethodCallIgnored
                            dir.mkdirs();
                        String filePath = saveDir + "/" + fileName;
                        // For a plain file the path and document are set before start(), which
                        // then uses them.
                        recorder.filePath = filePath;
                        recorder.documentFile = DocumentFile.fromFile(new File(filePath));
                        recorder.start(width, height, audioSampleRate, audioChannels, true, null);
                    }
                } else {
                    DocumentFile dir = DocumentFile.fromTreeUri(this, storageUri);
                    String fileName = "IPS_" + fileNameTs;
                    currentOutput = dir.createFile("video/mp4", fileName);
                    // The path shown when the recording stops.
                    recorder.filePath = androidx.window.layout.a_2.b(this, storageUri) + "/" + fileName + ".mp4";
                    if (currentOutput != null) {
                        if (!recorder.startRecording(currentOutput, width, height, audioSampleRate, audioChannels, true, null)) {
                            // A tree document the recorder could not use is deleted.
                            currentOutput.delete();
                        }
                    }
                }

                // Only after a successful start is the encoder's surface added to the renderer,
                // keyed by hashCode as in the removal above; onFrameAvailable then drives the
                // encoder.
                if (recorder.recording) {
                    if (rendererHolder != null) {
                        Surface recorderSurface = null;
                        VideoEncoder venc = recorder.encoder;
                        if (venc != null) recorderSurface = venc.inputSurface;
                        if (recorderSurface != null)
                            rendererHolder.addSurface(recorderSurface.hashCode(), recorderSurface, true);
                    }
                    onRecordingStarted();
                } else {
                    Toast.makeText(this, R.string.record_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public final void dispatchTouch(MotionEvent event) {
        if (zoomableView != null) zoomableView.handleTouch(event);
        if (dualView != null) {
            dualView.leftView.handleTouch(event);
            dualView.rightView.handleTouch(event);
        }
    }

    @Override
    public final Size getVideoSize() {
        // Null while nothing is playing, so callers must handle a missing size.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            return new Size(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        }
        return null;
    }

    @Override
    public final void onMenuAction(MenuItem item) {
        int id = item.getItemId();
        // Snapshots use the same three storage targets as recordings, with the IPC_ prefix and a
        // .jpg name.
        if (id == R.id.item_snapshot) {
            if (mediaPlayer != null) {
                Date nowDate = new Date();
                Uri uri = null;
                String tmpPath = "";
                if (!AppUtils.uriExists(this, storageUri)) {
                    String fileName = "IPC_" + dateFormat.format(nowDate) + ".jpg";
                    if (AppUtils.requiresScopedStorage(this)) {
                        String relativePath = "DCIM/IPCamera/";
                        tmpPath = relativePath + fileName;
                        uri = AppUtils.createImageUri(this, fileName);
                    } else {
                        String saveDir = SettingsActivity.ensureSaveDirectory();
                        tmpPath = saveDir + "/" + fileName;
                        // A file URI works here because the save directory is ensured first and
                        // openOutputStream creates the file.
                        uri = Uri.fromFile(new File(tmpPath));
                    }
                } else {
                    String fileName = "IPC_" + dateFormat.format(nowDate);
                    DocumentFile dir = DocumentFile.fromTreeUri(this, storageUri);
                    DocumentFile newFile = dir.createFile("image/jpeg", fileName);
                    // If the tree refuses to create the document, uri stays null and nothing is
                    // written or shown.
                    uri = newFile != null ? newFile.getUri() : null;
                    fileName += ".jpg";
                    tmpPath = a_2.b(this, storageUri) + "/" + fileName;
                }

                if (uri != null) {
                    OutputStream stream = null;
                    try {
                        stream = getContentResolver().openOutputStream(uri, "rw");
                        if (stream != null) {
                            // The picture comes from the renderer's current frame, not from the
                            // player.
                            rendererHolder.captureStill(stream, 0, 99);

                            DocumentFile targetFile = DocumentFile.fromSingleUri(this, uri);
                            AppUtils.scanMediaFile(this, targetFile);

                            Toast.makeText(this,
                                    getString(R.string.save) + "\"" + tmpPath + "\"",
                                    Toast.LENGTH_LONG).show();

                            // The stream is closed only after the toast has been shown. An
                            // exception before that point skips the toast; the catch closes the
                            // stream, deletes the empty picture and shows an error.
                            stream.flush();
                            stream.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        discardSnapshot(stream, uri);
                    }
                }
            }
        } else if (id == R.id.item_record) {
            // Shares the toggle with the action bar, so the same storage and path choices apply.
            toggleRecording();
        }
    }
}
