package com.gallalio.android.WebCam.Activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.location.LocationManager;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.Image;
import android.media.MediaRecorder;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.system.Os;
import android.system.StructStatVfs;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.i_2;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.h_2;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.fragment.app.b0_2;

import com.gallalio.android.OggOpus.Codec;
import com.gallalio.android.OpenCV.MotionDetection;
import com.gallalio.android.OpenH264.Decoder;
import com.gallalio.android.OpenH264.Encoder;
import com.gallalio.android.RTMPPublisher.FlvPublisher;
import com.gallalio.android.RTMPPublisher.IStatusCallback;
import com.gallalio.android.RTMPPublisher.RTMPPublisher;
import com.gallalio.android.RTMPPublisher.SRTPublisher;
import com.gallalio.android.UI.AspectRatioTextureView;
import com.gallalio.android.UI.VUMeterView;
import com.gallalio.android.WebCam.PrefFragment.OneDriveAuthCallback;
import com.gallalio.android.WebCam.PrefFragment.MainFragment;
import com.gallalio.android.WebCam.PrefFragment.VideoOverlayFragment;
import com.gallalio.android.WebCam.WebCamApplication;
import com.gallalio.android.WebCamPro.R;

import insets.InsetsListener;

import app.webcam.listeners.ActivityBroadcastReceiver;
import app.webcam.listeners.ActivityDialogClickListener;
import app.webcam.listeners.AudioCaptureThread;
import app.webcam.listeners.AudioDeviceListener;
import app.webcam.listeners.DisplayChangeListener;
import app.webcam.listeners.GpsLocationListener;
import app.webcam.listeners.PeriodicTickTask;
import app.webcam.listeners.ImageSaver;
import app.webcam.listeners.QrCodeClickListener;
import app.webcam.listeners.ServerActionRunnable;
import app.webcam.listeners.ServerDialogClickListener;
import app.webcam.listeners.ServerModeClickListener;
import app.webcam.listeners.UploadCallback;

import motion.MotionListener;
import motion.MotionTask;

import app.watermark.UpnpManager;
import app.watermark.WatermarkOverlay;

import app.video.encoder.EglInputSurface;
import app.video.encoder.FrameSink;
import app.video.encoder.HwVideoEncoder;

import com.gallalio.android.RTMPPublisher.BasePublisher;

import tasks.IndexedTask;

import util.MessageUtils;

import app.webcam.AppUtils;
import app.webcam.ClientSession;
import app.webcam.IpCameraServer;
import app.webcam.MediaStoreItem;
import app.webcam.RunnableTask;
import app.webcam.ActionBarProvider;
import app.webcam.ServerTask;
import app.webcam.SocketAcceptThread;

import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;

import actions.ActionHub;
import app.input.ViewHelper;
import v4.OneDriveClient;
import watermark.MSAAuthenticator;

@SuppressLint({"ApplySharedPref", "SetTextI18n", "WakelockTimeout"})
public abstract class BaseServerActivity extends AppCompatActivity implements MotionListener, ActionBarProvider, IStatusCallback 
{
    // Fixed-locale pattern used to name recordings (IPS_ prefix in startRecording) and queued
    // still savers; Locale.US keeps the digits ASCII whatever the device language.
    public static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd.HH.mm.ss.SSSS", Locale.US);
    // Input device applied to each new AudioRecord in startAudio; null leaves routing to the
    // system. Restored in onCreate from the two last_audio_input_device_* keys that
    // saveAudioInputDevice writes.
    public AudioDeviceInfo preferredAudioDevice;
    // Reader thread created by startAudio only after the AudioRecord reports it is recording.
    // startAudio treats audioRecord and audioReader both non-null as already running, and
    // stopAudio ends it by clearing its running flag rather than joining it.
    public AudioCaptureThread audioReader;
    public LocationManager locationManager;
    public AudioRecord audioRecord;
    public SimpleDateFormat overlayDateFormat;
    public AspectRatioTextureView cameraView;
    public Uri storageUri;
    public AspectRatioTextureView secondaryCameraView;
    public SharedPreferences preferences;
    public VUMeterView voiceView;
    public CheckBox rtspCheckBox;
    public CheckBox rtmpCheckBox;
    public PowerManager.WakeLock wakeLock;
    public IpCameraServer server;
    public Timer recordingTimer;
    // Current recorder; stopRecordingNow hands the finished one an UploadCallback and swaps in a
    // new FrameSink, so code must re-read this field instead of keeping a copy across a stop.
    public FrameSink recorder;
    // Created lazily by getEglContext and released in onDestroy; when present, onVideoFrame
    // renders a frame into it once and passes that EGL surface to each encoder or recorder whose
    // input surface shares the context.
    public EglInputSurface eglCore;
    // Overlay text bitmap and canvas kept between drawOverlayText calls and rebuilt only when the
    // measured text block changes size.
    public Bitmap overlayBitmap;
    public Canvas overlayCanvas;
    // I420 pixels and alpha of the text overlay, written by drawOverlayText and read by
    // blendOverlay; both are guarded by overlayLock and set to null by stopCamera.
    public ByteBuffer overlayYuvBuffer;
    public ByteBuffer overlayAlphaBuffer;
    public WatermarkOverlay textRenderer;
    public ActivityBroadcastReceiver batteryReceiver;
    // Rate and channel count of the live AudioRecord, or 0 when no microphone is open;
    // startServerMessage copies them into the server and startRecording passes them to the
    // recorder.
    public int audioSampleRate = 0;
    public int audioChannelCount = 0;
    public final h_2 handler = new h_2(this);
    public boolean fitView = true;
    // Last camera settings; onStart reloads them from the server_last_camera_* keys and onStop
    // writes them back, so these defaults apply only before anything was saved.
    public int cameraWidth = 640;
    public int cameraHeight = 480;
    public int cameraRotation = 0;
    public int cameraId = 0;
    public String camera2Key = "0";
    public final MotionDetection motionDetection = new MotionDetection();
    public boolean motionDetecting = false;
    public boolean emailNotify = false;
    public boolean cameraStarting = false;
    // When false, needsCameraRunning keeps the camera on even with no viewer; when true the camera
    // runs only while something needs frames.
    public boolean startCameraOnConnect = true;
    public boolean fourGbLimit = true;
    // loopRecording, or a positive spaceLimit, makes onMotionDetected call cleanupOldRecordings
    // before each new recording.
    public boolean loopRecording = false;
    // Segment length read from each_segment_length, clamped to zero or more in onCreate.
    public int segmentLength = 0;
    // Byte cap on motion recordings; onCreate reads space_limit_motion as whole gigabytes, so 2
    // becomes 2 × 1073741824 = 2147483648 bytes, and 0 means no cap.
    public long spaceLimit = 0L;
    public boolean displayTimestamp = true;
    public boolean displayDevName = true;
    public boolean displayBatteryInfo = true;
    public boolean displayGpsLocation = false;
    public boolean showCustomText = false;
    public String customText = "";
    public String cameraName = "";
    // Single worker thread, so overlay redraws queued by onVideoFrame run one after another rather
    // than in parallel.
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    // Guards overlayYuvBuffer, overlayAlphaBuffer, overlayWidth and overlayHeight between the
    // writer drawOverlayText and the frame-side readers blendOverlay and stopCamera.
    public final Object overlayLock = new Object();
    public int overlayWidth = 0;
    public int overlayHeight = 0;
    // Overlay text scale in percent of the base size computed in drawOverlayText; osdPadding is
    // passed to the native blend and also trims the overlay's largest allowed size.
    public int osdSizePercent = 100;
    // Overlay placement index passed to nativeI420Blend; values 1, 3 and 6 also right-align every
    // line in drawOverlayText.
    public int textPosition = 0;
    public int osdPadding = 1;
    public int textColor = Color.WHITE;
    public Typeface textTypeface = Typeface.DEFAULT;
    public String batteryInfoText = "";
    public final GpsLocationListener locationListener = new GpsLocationListener(this);
    public String gpsText = "";
    public boolean speedInKmh = true;
    // Pending still savers from startRecordingNow; onVideoFrame hands the next camera frame to the
    // oldest one, one saver per frame, and the list's own monitor guards removal.
    public final LinkedList<ImageSaver> frameQueue = new LinkedList<>();
    public final ActivityBroadcastReceiver finishReceiver = new ActivityBroadcastReceiver(this, 0);
    public final DisplayChangeListener displayListener = new DisplayChangeListener(this);
    public final ActivityBroadcastReceiver connectivityReceiver = new ActivityBroadcastReceiver(this, 1);
    // Whether the screen was interactive at the last onStop; when it was not, onStop left the
    // server running and onStart skips the full restart.
    public boolean screenOn = true;
    public final ServerActionRunnable motionTimeoutTask = new ServerActionRunnable(this, 1);
    // Time of the last overlay redraw request, used by onVideoFrame to refresh the text at most
    // once per 1000 ms.
    public long lastOverlayTime = 0L;
    public final ServerActionRunnable recordingTask = new ServerActionRunnable(this, 2);
    public final i_2 hideRecordingRunnable = new i_2(21, this);
    // Elapsed seconds for the REC indicator; zeroed when a motion recording starts and when
    // stopRecordingIndicator runs.
    public int recordingSeconds = 0;

    // Picks an IPv4 address to show in hotspot mode. The first pass keeps up, non-loopback,
    // non-point-to-point, non-virtual interfaces whose name is empty or starts with ap. If that
    // yields no IPv4 address, a second pass accepts Wi-Fi-named interfaces (AppUtils.wifiInterface
    // or wlan*) and, because the name test is skipped for empty names, unnamed ones too. Any
    // exception ends the search with whatever was collected so far.
    public static String localIpAddress(){
        SparseArray<List<String>> ips = new SparseArray<>();
        ips.append(4, new ArrayList<String>());
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface networkInterface = en.nextElement();
                if(!networkInterface.isUp()         ||
                        networkInterface.isLoopback()   ||
                        networkInterface.isPointToPoint()   ||
                        networkInterface.isVirtual()        ) continue;
                String name = networkInterface.getName();
                // Lower-casing makes the ap prefix test case-insensitive, so AP0 and ap0 both
                // match.
                if(TextUtils.isEmpty(name) || name.toLowerCase().startsWith("ap"))
                {
                    AppUtils.collectAddresses(ips, networkInterface);
                }
            }
            // The key-4 list is created above, so this lookup is non-null even when
            // collectAddresses adds nothing.
            if(ips.get(4).isEmpty()){
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                    NetworkInterface networkInterface = en.nextElement();
                    if(!networkInterface.isUp()             ||
                            networkInterface.isLoopback()   ||
                            networkInterface.isPointToPoint()   ||
                            networkInterface.isVirtual()        ) continue;
                    String name = networkInterface.getName();
                    if(!TextUtils.isEmpty(name)) {
                        name = name.toLowerCase();
                        if(!name.contains(AppUtils.wifiInterface.toLowerCase()) && !name.startsWith("wlan")) continue;
                    }
                    AppUtils.collectAddresses(ips, networkInterface);
                }
            }
        }catch (Exception ignored){}
        final List<String> ips4 = ips.get(4);
        // With no IPv4 address found the method returns a fixed literal; otherwise the first
        // address collected wins, so interface enumeration order decides between several.
        return ips4.isEmpty() ? "192.168.43.1" : ips4.get(0);
    }

    // Persists the chosen input by type and id. A null device is stored as TYPE_UNKNOWN with id
    // -1, which onCreate reads as no saved choice. commit writes synchronously, so the value is
    // stored before the method returns.
    public static void saveAudioInputDevice(BaseServerActivity activity, AudioDeviceInfo info) {
        SharedPreferences.Editor editor = activity.preferences.edit();
        if(info != null) {
            editor.putInt("last_audio_input_device_type", info.getType());
            editor.putInt("last_audio_input_device_id", info.getId());
        }else {
            editor.putInt("last_audio_input_device_type", AudioDeviceInfo.TYPE_UNKNOWN);
            editor.putInt("last_audio_input_device_id", -1);
        }
        editor.commit();
    }

    public final void showExitDialog()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.server)
                .setMessage(R.string.exit_prompt)
                .setPositiveButton(android.R.string.yes, new ServerDialogClickListener(this, 6))
                .setNegativeButton(android.R.string.no, null);
        builder.setNeutralButton(R.string.picture_in_picture, new ServerDialogClickListener(this, 0));
        builder.create().show();
    }

    // The watermark is drawn first, then the text overlay is blended in place under overlayLock.
    // Nothing is blended while stopCamera has nulled the buffers.
    public final void blendOverlay(ByteBuffer yuv, int w, int h) {
        textRenderer.blendOverlay(yuv, w, h);
        synchronized (overlayLock) {
            if(overlayYuvBuffer == null || overlayAlphaBuffer == null) return;
            Decoder.nativeI420Blend(yuv, w, h, overlayYuvBuffer, overlayAlphaBuffer, overlayWidth, overlayHeight, textPosition, osdPadding);
        }
    }

    public final void enterPip() {
        // PictureInPictureParams needs API 26. The local _action_finish broadcast is sent
        // synchronously, so its receivers have run before the mode switch is requested; a failure
        // to enter picture-in-picture only produces a toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                final LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(this);
                localBroadcastMgr.sendBroadcastSync(new Intent("_action_finish"));
                enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
            }catch (Exception e) {
                MessageUtils.show(Toast.LENGTH_LONG, this, getString(R.string.enter_pip_failed));
            }
        } else {
            MessageUtils.show(Toast.LENGTH_LONG, this, getString(R.string.android_o_required));
        }
    }

    public abstract void onRecordingChanged(boolean idle);

    public abstract String getCameraApiName();

    // Creates the shared EGL surface once and returns its context, or null when the
    // hw_use_legacy_api preference is on or creation threw. A failed creation leaves eglCore null,
    // so the next call tries again; width and height matter only on the call that creates it.
    public final EGLContext getEglContext(int width, int height) {
        if(eglCore == null) {
            if(preferences.getBoolean("hw_use_legacy_api", false)) return null;
            try {
                eglCore = new EglInputSurface(null, null, width, height);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return eglCore != null ? eglCore.context : null;
    }

    // Returns 1 when the detector runs, 0 when it could be started, and -1 during the
    // motionDetecting startup phase, without storage access, or when FrameSink cannot record at
    // the preview size. hasStoragePermission may post a runnable to the UI thread as a side effect
    // of this query.
    public final int getMotionStatus() {
        if (!motionDetecting && hasStoragePermission()) {
            Size size = getPreviewSize();
            if (FrameSink.isSupported(this, size.getWidth(), size.getHeight())) return motionDetection.isRunning() ? 1 : 0;
        }
        return -1;
    }

    public abstract Size getPreviewSize();

    // From API 26 the SSID is read only with fine location granted; below that no check is made.
    // Surrounding quotes are stripped, so a reported "Home" becomes Home. The result is empty when
    // Wi-Fi is off or an exception occurs, and a null SSID from the system is returned as null;
    // callers test it with TextUtils.isEmpty, which covers both.
    public final String getWifiSsid() {
        String ssid = "";
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                final WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiMgr != null && wifiMgr.isWifiEnabled()) {
                    ssid = wifiMgr.getConnectionInfo().getSSID();
                    if (ssid != null) {
                        if (ssid.startsWith("\""))
                            ssid = ssid.substring(1);
                        if (ssid.endsWith("\""))
                            ssid = ssid.substring(0, ssid.length() - 1);
                    }
                }
            } catch (Exception ignored) {}
        }
        return ssid;
    }

    // In hotspot mode the LAN line uses localIpAddress and the other rows show hotspot prompts.
    // Otherwise it uses the server's cached address list, or a fresh AppUtils lookup when that is
    // null, taking the first IPv4 and first IPv6 entry. The SSID row shows only outside hotspot
    // mode with Wi-Fi connected, and the RTSP box falls back to its plain label whenever the
    // streamer is not running.
    public final void updateUrlViews() {
        TextView textViewLan = findViewById(R.id.textViewLan);
        TextView textViewWan = findViewById(R.id.textViewWan);
        TextView textViewIpv6 = findViewById(R.id.textViewIpv6);
        TextView textViewWifi = findViewById(R.id.textViewWiFiSSID);
        final int port = server.getHttpPort();
        String ssid = "";
        if(AppUtils.isWifiApEnabled(this))
        {
            final String ipAddr = BaseServerActivity.localIpAddress();
            final String url = "http://" + ipAddr + ":" + port;
            textViewLan.setText(getString(R.string.lan_url) + ": " + url);
            textViewWan.setText(R.string.hotspot_prompt);
            textViewIpv6.setText(R.string.hotspot_prompt_summary);
            textViewIpv6.setVisibility(View.VISIBLE);
            if(server.rtspStreamer.isRunning()) {
                rtspCheckBox.setChecked(true);
                rtspCheckBox.setText("RTSP: " + ("rtsp://" + ipAddr + ":" + server.getRtspPort() + "/live"));
            }
        }else {
            SparseArray<List<String>> ips = server.addresses;
            // Both the key-4 and key-6 lists are read unconditionally below, so the address
            // SparseArray must hold entries for both keys.
            if(ips == null) ips = AppUtils.getLocalAddresses(this);
            if(!ips.get(4).isEmpty()) {
                final String host = ips.get(4).get(0);
                final String url = "http://" + host + ":" + port + " ...";
                textViewLan.setText(getString(R.string.lan_url) + ": " + url);
                if(server.rtspStreamer.isRunning()) {
                    rtspCheckBox.setChecked(true);
                    rtspCheckBox.setText("RTSP: " + ("rtsp://" + host + ":" + server.getRtspPort() + "/live ..."));
                }
            }
            textViewIpv6.setVisibility(View.GONE);
            if(!ips.get(6).isEmpty()) {
                final String host = ips.get(6).get(0);
                final String url = "http://[" + host + "]:" + port + " ...";
                textViewIpv6.setText("IPv6: " + url);
                textViewIpv6.setVisibility(View.VISIBLE);
            }
            ssid = getWifiSsid();
        }
        // ssid stays empty in hotspot mode, so the SSID row is hidden there.
        if(TextUtils.isEmpty(ssid) || !AppUtils.isWifiConnected(this)) textViewWifi.setVisibility(View.GONE);
        else {
            textViewWifi.setText("SSID: " + ssid);
            textViewWifi.setVisibility(View.VISIBLE);
        }
        if(!server.rtspStreamer.isRunning()) {
            rtspCheckBox.setChecked(false);
            rtspCheckBox.setText(R.string.rtsp_server);
        }
    }

    // Rebuilds the image watermark at the current preview size; blendOverlay draws it before the
    // text overlay.
    public final void refreshWatermark() {
        Size size = getPreviewSize();
        textRenderer.refreshOverlay(size.getWidth(), size.getHeight());
    }

    // True while the detector runs and also during the startup phase flagged by motionDetecting,
    // so controls blocked by motion detection stay blocked across both.
    public final boolean isMotionActive() {
        return motionDetection.isRunning() || motionDetecting;
    }

    public final boolean isRecordingActive() {
        return recorder != null && recorder.recording;
    }

    public abstract boolean isFlashOn();

    // Applies overlay settings. GPS display turns on only when both the preference and
    // fine-location permission hold, and custom text only when non-empty. The battery receiver is
    // registered here at most once and unregistered when battery display is off, and GPS updates
    // are started or removed to match. Called from onCreate and again when the overlay settings
    // screen returns with request code 1.
    public final void loadPreferences() {
        displayTimestamp = preferences.getBoolean("display_timestamp", false);
        displayDevName = preferences.getBoolean("display_dev_name", true);

        displayBatteryInfo = preferences.getBoolean("display_battery_info", false);
        displayGpsLocation = preferences.getBoolean("display_gps_location", false) && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        customText = preferences.getString("text_custom", "");
        showCustomText = preferences.getBoolean("show_text_custom", true) && !TextUtils.isEmpty(customText);

        if(displayBatteryInfo) {
            if(batteryReceiver == null) {
                batteryReceiver = new ActivityBroadcastReceiver(this, 2);
                IntentFilter f = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                registerReceiver(batteryReceiver, f);
            }
        }else{
            if(batteryReceiver != null) this.unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }

        if(displayGpsLocation) {
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        }
        // The typeface is rebuilt only when some overlay line is enabled. With a custom font file
        // it tries, in order, the file with the chosen style, the file without style, the default
        // family with style, and finally Typeface.DEFAULT, each step running only if the previous
        // one threw.
        if(isOverlayEnabled())
        {
            final int fontStyle = AppUtils.parseIntOrDefault(Typeface.NORMAL, preferences.getString("font_style", String.valueOf(Typeface.NORMAL)));
            final File fontFile = VideoOverlayFragment.getCustomFontFile(this);
            if(fontFile == null) {
                try {
                    textTypeface = Typeface.create(preferences.getString("text_font", VideoOverlayFragment.DEFAULT_FONT), fontStyle);
                }catch(Exception ignored){
                    textTypeface = Typeface.DEFAULT;
                }
            }else{
                try {
                    textTypeface = Typeface.create(Typeface.createFromFile(fontFile), fontStyle);
                } catch(Exception e) {
                    try{
                        textTypeface = Typeface.createFromFile(fontFile);
                    }catch(Exception e2) {
                        try{
                            textTypeface = Typeface.create(VideoOverlayFragment.DEFAULT_FONT, fontStyle);
                        }catch(Exception e3) {
                            textTypeface = Typeface.DEFAULT;
                        }
                    }
                }
            }
        }
        textColor = preferences.getInt("text_color", Color.WHITE);
        osdSizePercent = preferences.getInt("osd_size_int", 100);
        osdPadding = preferences.getInt("osd_padding_int", 1);
        // A non-numeric text_position falls back to 0 through parseIntOrDefault; speed_unit 0
        // selects km/h and any other value clears speedInKmh.
        textPosition = AppUtils.parseIntOrDefault(0, preferences.getString("text_position", "0"));
        speedInKmh = "0".equals(preferences.getString("speed_unit", "0"));
        refreshWatermark();
        // GPS updates are requested only when enabled; otherwise any earlier listener registration
        // is removed.
        if(displayGpsLocation) startGpsUpdates();
        else if(locationManager != null) locationManager.removeUpdates(locationListener);
    }

    // Frees space for motion recordings before a new one starts. It measures free bytes on the
    // target store (app files dir, legacy storage path, or the SAF tree through fstatvfs), turns
    // that into bytes still to free, and deletes recordings in the MD folder through MediaStore,
    // the legacy folder or the SAF tree, matching where startRecording writes.
    public final void cleanupOldRecordings() {
        // If measuring throws, this stays Long.MAX_VALUE, so the 100 MB target below becomes
        // hugely negative and only spaceLimit can trigger deletion.
        long remainingBytes = Long.MAX_VALUE;
        try {
            if(!AppUtils.uriExists(this, storageUri)) {
                if(AppUtils.requiresScopedStorage(this)) {
                    final File dir = getExternalFilesDir(null);
                    if (dir != null) {
                        final StatFs stat = new StatFs(dir.getAbsolutePath());
                        remainingBytes = stat.getAvailableBytes();
                    }
                } else {
                    final StatFs stat = new StatFs(SettingsActivity.getStoragePath());
                    remainingBytes = stat.getAvailableBytes();
                }
            } else {
                final Uri uri = storageUri;
                final Uri docUri = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
                final ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(docUri, "r");
                if (pfd != null) {
                    final StructStatVfs vfs = Os.fstatvfs(pfd.getFileDescriptor());
                    pfd.close();
                    // f_bavail counts blocks available to unprivileged callers; times block size
                    // gives bytes, e.g. 25000 blocks × 4096 = 102400000 bytes.
                    remainingBytes = vfs.f_bavail * vfs.f_bsize;
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        // Bytes still to be freed to keep 100 MB available
        remainingBytes = 100 * 1024 * 1024 - remainingBytes;
        // Example: with 60 MB free, remainingBytes = 104857600 - 62914560 = 41943040, so about 40
        // MB must go; with 500 MB free it is negative and nothing is deleted for free space.
        if(storageUri == null) {
            if(AppUtils.requiresScopedStorage(this))
            {
                final long spaceLimit = this.spaceLimit;
                if(spaceLimit > 0 || remainingBytes > 0) {
                    final ArrayList<MediaStoreItem> list = AppUtils.listVideoFiles(this, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    // With fewer than two videos listed nothing is deleted.
                    if(list.size() < 2) return;
                    try {
                        final ContentResolver contentResolver = getApplicationContext().getContentResolver();
                        if(spaceLimit > 0) {
                            long sz = 0;
                            for(MediaStoreItem item : list) {
                                if(item.relativePath.startsWith("DCIM/IPCamera/MD")) sz += item.size;
                            }
                            // The larger need wins: 3 GB of MD recordings under a 2 GB limit gives
                            // 1 GB to free even when the disk has plenty of room.
                            remainingBytes = Math.max(sz - spaceLimit, remainingBytes);
                        }
                        if(remainingBytes > 0){
                            // The list is walked from the end, and only items under
                            // DCIM/IPCamera/MD are deleted, until the required bytes are freed.
                            // The newest recording under DCIM/IPCamera/MD, the first one in this
                            // newest-first list, is kept.
                            int newest = 0;
                            while (newest < list.size() && !list.get(newest).relativePath.startsWith("DCIM/IPCamera/MD")) ++newest;
                            for (int i = list.size() - 1; i > newest; --i) {
                                final MediaStoreItem item = list.get(i);
                                if(item.relativePath.startsWith("DCIM/IPCamera/MD")) {
                                    contentResolver.delete(item.uri, null, null);
                                    Log.d("Remove", item.relativePath + " - " + item.displayName);
                                    remainingBytes -= item.size;
                                    if (remainingBytes <= 0) return;
                                }
                            }
                        }
                    }catch (Exception ignored) {}
                }
            }else{
                final String folderPath = SettingsActivity.getStoragePath() + "/MD";
                final File folder = new File(folderPath);
                // trimOldVideos receives both the cap and the byte deficit and applies them to the
                // legacy MD folder.
                AppUtils.trimOldVideos(DocumentFile.fromFile(folder), spaceLimit, remainingBytes);
            }
        }else {
            // On a SAF tree the same trimming applies to its MD subfolder.
            AppUtils.trimOldVideos(DocumentFile.fromTreeUri(this, storageUri).findFile("MD"), spaceLimit, remainingBytes);
        }
    }

    // The camera runs for motion detection, for any frame consumer counted by needsOverlay
    // (recording, connected clients, queued stills), or permanently when startCameraOnConnect is
    // off.
    public final boolean needsCameraRunning() {
        return isMotionActive() || needsOverlay() || !startCameraOnConnect;
    }

    // Audio is needed for motion detection, for a recording that has an audio encoder, or while
    // the server is active with audio or Opus clients. recorder and server must already exist,
    // which onCreate arranges.
    public final boolean needsAudioRunning() {
        if(isMotionActive()) return true;
        if(recorder.audioEncoder != null && recorder.recording) return true;
        return server.active && (server.hasAudioClients() || !server.opusClients.isEmpty());
    }

    public abstract void onStartCamera();

    // Opens the microphone first so the real sample rate and channel count are known, then
    // publishes them and the preview size to the server. When either audio value changed, the ADTS
    // encoder and any Opus codec holding a native handle are released, since they were set up for
    // the old format. stopMediaIfUnused at the end closes the microphone again if nothing needs it
    // yet.
    public final void startServerMessage(String message) {
        startAudio();
        Size size = getPreviewSize();
        server.updateFormats(size.getWidth(), size.getHeight());
        final IpCameraServer srv = server;
        final int sampleRate = audioSampleRate;
        final int channelCount = audioChannelCount;
        if(srv.audioSampleRate != sampleRate || srv.audioChannelCount != channelCount) {
            srv.audioSampleRate = sampleRate;
            srv.audioChannelCount = channelCount;
            srv.adtsEncoder.release();
            final Codec opus = srv.opusCodec;
            if (opus.nativeHandle != 0L) opus.release();
        }
        MessageUtils.show(Toast.LENGTH_LONG, this, message + "\n" + getString(R.string.camera_api) + ":" + getCameraApiName());
        stopMediaIfUnused();
    }

    // Refuses with a message when more than one viewer is attached, counting HTTP clients and
    // sessions together (1 + 1 = 2 is refused), or while motion detection is active. Otherwise
    // IndexedTask runs on the UI thread and the caller blocks until it finishes; exceptions are
    // only printed. An empty string means success.
    public final String setClientCount(final int count) {
        if(server.getClientCount() + server.sessionCount > 1) return getString(R.string.more_than_one_client);
        if(isMotionActive()) return getString(R.string.not_available_when_motion_detection_on);
        final FutureTask<Object> future = new FutureTask<>(new IndexedTask(count, 3, this), null);
        runOnUiThread(future);
        try {
            future.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // Same viewer and motion guards as setClientCount, plus at least two cameras reported by the
    // legacy Camera API. The switch runnable runs on the UI thread and the caller blocks until it
    // is done, then gets an empty string.
    public final String requestSwitchCamera() {
        if(server.getClientCount() + server.sessionCount > 1) return getString(R.string.more_than_one_client);
        if(Camera.getNumberOfCameras() < 2) return getString(R.string.only_one_camera);
        if(isMotionActive()) return getString(R.string.not_available_when_motion_detection_on);
        final FutureTask<Object> future = new FutureTask<>(new ServerActionRunnable(this, 5), null);
        runOnUiThread(future);
        try {
            future.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // Unlike the camera switch this only queues a handler message and returns at once, so the
    // flash may not have changed yet when the caller sees the empty result.
    public final String requestFlashToggle() {
        if(server.getClientCount() + server.sessionCount > 1) return getString(R.string.more_than_one_client);
        if(isMotionActive()) return getString(R.string.not_available_when_motion_detection_on);
        handler.sendEmptyMessage(1);
        return "";
    }

    // Camera2 and legacy cameras get different ServerActionRunnable variants; both are posted to
    // the UI thread without waiting.
    public final void switchCameraAction(boolean isCamera2) {
        if(isCamera2) {
            runOnUiThread(new ServerActionRunnable(this, 3));
        }else{
            runOnUiThread(new ServerActionRunnable(this, 4));
        }
    }

    // Starts a motion recording at the preview size, drawing the overlay first so the first frames
    // carry text and attaching the last GPS fix. The target depends on storage: a MediaStore entry
    // under DCIM/IPCamera/MD with scoped storage, a file in the legacy storage path's MD folder,
    // or an MD folder inside the chosen SAF tree. There is no return value; callers check
    // isRecordingActive afterwards.
    public final void startRecording() {
        drawOverlayText();
        final Date d = new Date();
        final String timeStr = TIMESTAMP_FORMAT.format(d);
        Size size = getPreviewSize();
        int width = size.getWidth();
        int height = size.getHeight();
        recorder.location = locationListener.lastLocation;
        final EGLContext eglContext = getEglContext(width, height);
        // uriExists is false when no usable SAF tree was chosen, so recordings go to shared or
        // legacy storage.
        if(!AppUtils.uriExists(this, storageUri)) {
            final String name = "IPS_" + timeStr + ".mp4";
            if(AppUtils.requiresScopedStorage(this)) {
                final Uri recordingFileUri = AppUtils.createVideoUri(this, name, "DCIM/IPCamera/MD");
                if(recordingFileUri != null) {
                    final DocumentFile recordingFile = DocumentFile.fromSingleUri(this, recordingFileUri);
                    if (recorder.startRecording(recordingFile, width, height, audioSampleRate, audioChannelCount, false, eglContext)) {
                        recorder.filePath = "DCIM/IPCamera/MD/" + name;
                    }
                    // A MediaStore row created for a recording that did not start is deleted, so
                    // no empty video entry is left behind.
                    if(!recorder.recording) getApplicationContext().getContentResolver().delete(recordingFileUri, null, null);
                }
            }else {
                final String folderPath = SettingsActivity.getStoragePath() + "/MD";
                File folder = new File(folderPath);
                // MD is created on demand under the legacy storage path, along with any missing
                // parents.
                if(!folder.exists()) folder.mkdirs();
                final String filePath = folderPath + "/" + name;
                final FrameSink thisRecorder = recorder;
                final int sampleRate = audioSampleRate;
                final int channelCount = audioChannelCount;
                thisRecorder.filePath = filePath;
                folder = new File(filePath);
                thisRecorder.documentFile = DocumentFile.fromFile(folder);
                thisRecorder.start(width, height, sampleRate, channelCount, false, eglContext);
            }
        }else {
            // On the SAF tree the name carries no extension; the video/mp4 MIME type is passed to
            // createFile instead.
            final String name = "IPS_" + timeStr;
            final DocumentFile tree = DocumentFile.fromTreeUri(this, storageUri);
            final Uri rootUri = tree.getUri();
            final Context rootContext = this;
            final String folderName = "MD";
            final String mimeType = "vnd.android.document/directory";
            DocumentFile recordingDir = tree.findFile(folderName);
            // A missing MD folder is created; if creation fails, recordingDir stays null and no
            // recording starts.
            if (recordingDir == null) {
                Uri dirUri = null;
                try {
                    dirUri = DocumentsContract.createDocument(rootContext.getContentResolver(), rootUri, mimeType, folderName);
                } catch (Exception ignored) {}
                recordingDir = dirUri != null ? tree.findFile(folderName) : null;
            }
            if(recordingDir != null) {
                // A plain file named MD is deleted and replaced by a directory of the same name.
                if (!recordingDir.isDirectory()) {
                    recordingDir.delete();
                    Uri dirUri = null;
                    try {
                        dirUri = DocumentsContract.createDocument(rootContext.getContentResolver(), rootUri, mimeType, folderName);
                    } catch (Exception ignored) {}
                    recordingDir = dirUri != null ? tree.findFile(folderName) : null;
                }
                if(recordingDir != null) {
                    final DocumentFile recordingDocumentFile = recordingDir.createFile("video/mp4", name);
                    // A created document whose recording fails to start is deleted again.
                    if (recordingDocumentFile != null && !recorder.startRecording(recordingDocumentFile, width, height, audioSampleRate, audioChannelCount, false, eglContext)) {
                        recordingDocumentFile.delete();
                    }
                }
            }
        }
    }

    // Does nothing when checkResolution rejects the preview size. Otherwise it flags the startup
    // phase, shows the indicator, rebuilds the menu, starts camera and audio through
    // startMediaIfNeeded (which now sees isMotionActive true), and schedules two delayed runnables
    // at 5 s and 10 s; stopMotionDetection removes only motionTimeoutTask.
    public final void startMotionDetection() {
        final Size size = getPreviewSize();
        if(!AppUtils.checkResolution(this, size.getWidth(), size.getHeight())) return;
        motionDetecting = true;
        findViewById(R.id.textViewMotionDetection).setVisibility(View.VISIBLE);
        invalidateOptionsMenu();
        startMediaIfNeeded();
        handler.postDelayed(new ServerActionRunnable(this, 7), 5000L);
        handler.postDelayed(motionTimeoutTask, 10000L);
    }

    // Downscales the luma plane of a camera Image for the detector. Frames are skipped while the
    // detector is stopped, has no native handle, or has ready set; this method sets ready and
    // queues a MotionTask on the detector's executor. The longer side is capped at 640 and the
    // other scaled in proportion: 1920x1080 gives 640x360, 480x640 stays 480x640.
    public final void onImageMotionFrame(Image img, int width, int height)
    {
        if(!motionDetection.isRunning() || motionDetection.nativeHandle == 0 || motionDetection.ready) return;
        motionDetection.ready = true;
        int _width, _height;
        if(width > height) {
            _width = Math.min(width, 640);
            _height = (int)(Math.min(_width * 1.0f / width, 1) * height);
        }else{
            _height = Math.min(height, 640);
            _width = (int)(Math.min(_height * 1.0f / height, 1) * width);
        }
        // One byte per thumbnail pixel: 640x360 needs 230400 bytes, and the direct buffer is
        // reallocated only when that size changes.
        final int thumbLen = _width * _height;
        if (motionDetection.buffer == null || motionDetection.buffer.capacity() != thumbLen) motionDetection.buffer = ByteBuffer.allocateDirect(thumbLen);
        final Rect crop = img.getCropRect();

        final Image.Plane[] planes = img.getPlanes();
        // The crop rect and the Y plane's row and pixel strides let native code read a padded
        // plane layout.
        final int rowStride = planes[0].getRowStride();
        final int pixelStride = planes[0].getPixelStride();

        Decoder.nativeScaleLuminanceImage(motionDetection.buffer, _width, _height, planes[0].getBuffer(), rowStride, pixelStride, crop.top, crop.left, width, height);
        try {
            motionDetection.executor.execute(new MotionTask(motionDetection, _width, _height));
        } catch (Exception ignored) {}

    }

    // Same as onImageMotionFrame for a packed buffer: the source stride is passed as its width, so
    // rows must have no padding. The size rule and the ready gate are identical, and both methods
    // share motionDetection.buffer.
    public final void onBufferMotionFrame(ByteBuffer data, int width, int height) {
        if(!motionDetection.isRunning() || motionDetection.nativeHandle == 0 || motionDetection.ready) return;
        motionDetection.ready = true;
        int _width, _height;
        if(width > height) {
            _width = Math.min(width, 640);
            _height = (int)(Math.min(_width * 1.0f / width, 1) * height);
        }else{
            _height = Math.min(height, 640);
            _width = (int)(Math.min(_height * 1.0f / height, 1) * width);
        }
        final int thumbLen = _width * _height;
        if (motionDetection.buffer == null || motionDetection.buffer.capacity() != thumbLen) motionDetection.buffer = ByteBuffer.allocateDirect(thumbLen);
        Decoder.nativeScaleLuminanceBuffer(data, width, width, height, motionDetection.buffer, _width, _width, _height);
        try {
            motionDetection.executor.execute(new MotionTask(motionDetection, _width, _height));
        } catch (Exception ignored) {}
    }

    // Feeds a camera frame to the stream encoders, the JPEG snapshot path and the recorder
    public final void onVideoFrame(ByteBuffer yuvBuffer, int width, int height) {
        // The overlay text is redrawn at most once a second and only while a frame consumer
        // exists; the redraw goes to the single-thread executor so the frame path does not wait on
        // text rendering. Frames at 0, 400 and 1100 ms trigger redraws at 0 and 1100 ms.
        if(isOverlayEnabled() && (recorder.isRecording() || (server.active && server.hasAnyClient()) || !frameQueue.isEmpty()))
        {
            final long now = System.currentTimeMillis();
            if(now - lastOverlayTime >= 1000) {
                lastOverlayTime = now;
                executor.execute(new ServerActionRunnable(this, 0));
            }
        }

        // Each frame serves at most one queued saver; with three savers queued, the next three
        // frames go to them in order.
        if(!frameQueue.isEmpty()) {
            synchronized (frameQueue) {
                final ImageSaver img = frameQueue.remove();
                img.saveFrame(yuvBuffer, width, height);
            }
        }
        final IpCameraServer srv = server;
        EGLSurface srcSurface = null;
        // Streaming work happens only while the server is active with a client; otherwise the else
        // branch stops every video encoder.
        if(srv.active && srv.hasAnyClient()) {
            if (srv.needsH264Output()) {
                final Encoder h264 = srv.h264Encoder;
                final FlvPublisher flvPublisher = srv.flvSink;
                final CopyOnWriteArrayList<RTMPPublisher> m_List = (CopyOnWriteArrayList<RTMPPublisher>) srv.rtmpPublishers;
                final HwVideoEncoder videoEncoder = srv.avcEncoder;
                // With hardware encoding the AVC encoder is configured on first use and stopped
                // and reconfigured when the frame size changes; RTMP publishers are marked to
                // resend their header and the FLV sink is reset, since the new stream has new
                // parameters. The software branch does the same keyed on the native handle.
                if(srv.hwEncoderEnabled) {
                    if(!videoEncoder.isRunning()) {
                        srv.configureAvc(width, height);
                        srv.captureWidth = width;
                        srv.captureHeight = height;
                    } else if(srv.captureWidth != width || srv.captureHeight != height) {
                        videoEncoder.stop();
                        for (RTMPPublisher publisher : m_List) {
                            publisher.headerSent = false;
                            publisher.running = false;
                        }
                        flvPublisher.reset();
                        srv.configureAvc(width, height);
                        srv.captureWidth = width;
                        srv.captureHeight = height;
                    }
                }else {
                    if (h264.nativeHandle != 0) {
                        if(srv.captureWidth != width || srv.captureHeight != height) {
                            h264.release();
                            for (RTMPPublisher publisher : m_List) {
                                publisher.headerSent = false;
                                publisher.running = false;
                            }
                            flvPublisher.reset();
                            srv.configureAvc(width, height);
                            srv.captureWidth = width;
                            srv.captureHeight = height;
                        }
                    } else {
                        srv.configureAvc(width, height);
                        srv.captureWidth = width;
                        srv.captureHeight = height;
                    }
                }
                final EglInputSurface inputSurface;
                // When the hardware encoder's input surface shares the EGL context, the frame is
                // uploaded once into eglCore; the HEVC, AV1 and recorder paths below reuse
                // srcSurface instead of rendering again.
                if(srv.hwEncoderEnabled && (inputSurface = srv.avcEncoder.inputSurface) != null && inputSurface.sharedContext && eglCore != null) {
                    srcSurface = eglCore.renderToSurface(yuvBuffer, width, height);
                }
                ((Buffer) yuvBuffer).position(0);
                // The buffer position is reset before each consumer because an earlier encoder may
                // have advanced it.
                if(srv.hwEncoderEnabled) {
                    srv.avcEncoder.encode(yuvBuffer, srcSurface, width, height);
                }else {
                    // The software encoder returns null when it produced no output for this frame.
                    // On a key frame SPS/PPS are fetched and dispatched with it; otherwise the
                    // header length is 0. Timestamps come from the publisher's microsecond clock.
                    final ByteBuffer h264frame = h264.encodeFrame(yuvBuffer, width, height);
                    if(h264frame != null) {
                        final boolean isKeyFrame = h264.isLastFrameKeyFrame();
                        final ByteBuffer videoHeader = isKeyFrame ? h264.getSpsPps() : null;
                        srv.onAnnexBDispatch(h264frame, h264frame.remaining(), videoHeader, videoHeader == null ? 0 : videoHeader.remaining(), isKeyFrame, width, height, RTMPPublisher.nativeMicroTime());
                    }
                }
                // While no FLV client reads, the FLV sink is reset after the encode.
                if(srv.flvClients.isEmpty()) srv.flvSink.reset();
            }
            // HEVC and AV1 follow the same configure-or-reconfigure-on-resize pattern and share
            // captureWidth and captureHeight with the AVC path.
            if (srv.needsHevcOutput()) {
                final HwVideoEncoder videoEncoder = srv.hevcEncoder;
                if(!videoEncoder.isRunning()) {
                    srv.configureHevc(width, height);
                    srv.captureWidth = width;
                    srv.captureHeight = height;
                } else if(srv.captureWidth != width || srv.captureHeight != height) {
                    videoEncoder.stop();
                    for (RTMPPublisher publisher : (CopyOnWriteArrayList<RTMPPublisher>) srv.rtmpPublishers) {
                        publisher.headerSent = false;
                        publisher.running = false;
                    }
                    srv.flvSink.reset();
                    srv.configureHevc(width, height);
                    srv.captureWidth = width;
                    srv.captureHeight = height;
                }
                // EGL rendering happens here only if no earlier path already produced srcSurface.
                if(srcSurface == null) {
                    final EglInputSurface liveSurface = srv.hevcEncoder.inputSurface;
                    if (liveSurface != null && liveSurface.sharedContext && eglCore != null) {
                        srcSurface = eglCore.renderToSurface(yuvBuffer, width, height);
                    }
                }
                ((Buffer) yuvBuffer).position(0);
                srv.hevcEncoder.encode(yuvBuffer, srcSurface, width, height);
                if(srv.flvClients.isEmpty()) srv.flvSink.reset();
            }
            if (srv.needsAv1Output()) {
                final HwVideoEncoder videoEncoder = srv.av1Encoder;
                if(!videoEncoder.isRunning()) {
                    srv.configureAv1(width, height);
                    srv.captureWidth = width;
                    srv.captureHeight = height;
                } else if(srv.captureWidth != width || srv.captureHeight != height) {
                    videoEncoder.stop();
                    for (RTMPPublisher publisher : (CopyOnWriteArrayList<RTMPPublisher>) srv.rtmpPublishers) {
                        publisher.headerSent = false;
                        publisher.running = false;
                    }
                    srv.flvSink.reset();
                    srv.configureAv1(width, height);
                    srv.captureWidth = width;
                    srv.captureHeight = height;
                }
                if(srcSurface == null) {
                    final EglInputSurface pushSurface = srv.av1Encoder.inputSurface;
                    if (pushSurface != null && pushSurface.sharedContext && eglCore != null) {
                        srcSurface = eglCore.renderToSurface(yuvBuffer, width, height);
                    }
                }
                ((Buffer) yuvBuffer).position(0);
                srv.av1Encoder.encode(yuvBuffer, srcSurface, width, height);
                if(srv.flvClients.isEmpty()) srv.flvSink.reset();
            }
            if(!srv.mjpegClients.isEmpty() || !srv.snapshotSockets.isEmpty()) {
                ((Buffer) yuvBuffer).position(0);
                // srv.running gates JPEG work: while it is set, frames are not compressed; this
                // code only sets it. The output buffer reserves width × height × 2 bytes, 1843200
                // for 1280x720, grows only when too small, and quality is 75.
                if(!srv.running) {
                    srv.running = true;
                    final int jpegCapacity = width * height * 2;
                    if(srv.frameBuffer == null || srv.frameBuffer.capacity() < jpegCapacity) srv.frameBuffer = ByteBuffer.allocateDirect(jpegCapacity);
                    srv.jpegLength = com.gallalio.android.LibJpeg.Decoder.nativeI420ToJpeg(yuvBuffer, srv.frameBuffer, width, height, 75);
                    srv.executor.execute(srv.refreshTask);
                }
            }
        }else {
            // Server inactive or no clients: all three video encoders stop, and the paths above
            // configure them again at the current size when a client arrives.
            server.stopAvcEncoder();
            server.stopHevcEncoder();
            final HwVideoEncoder videoEncoder = server.av1Encoder;
            if(videoEncoder.isRunning()) videoEncoder.stop();
        }
        // The recorder gets every frame while recording, after the streaming paths, reusing their
        // EGL surface when one was rendered.
        if(recorder.isRecording()) {
            if(srcSurface == null && eglCore != null) {
                final EglInputSurface recorderSurface = recorder.encoder.eglSurface;
                if(recorderSurface != null && recorderSurface.sharedContext) srcSurface = eglCore.renderToSurface(yuvBuffer, width, height);
            }
            recorder.writeFrame(yuvBuffer, srcSurface, width, height);
        }
    }

    // Same consumer test that gates overlay redraws in onVideoFrame; needsCameraRunning also
    // relies on it.
    public final boolean needsOverlay() {
        return recorder.isRecording() || (server.active && server.hasAnyClient()) || !frameQueue.isEmpty();
    }

    // Pushes the current preview size to the server, marks RTMP publishers to resend their header
    // and resets the FLV sink. Each running SRT publisher with a URL is stopped, flagged as
    // reconnecting and restarted with the new video and audio parameters, and a running RTSP
    // streamer is restarted through startRtsp.
    public final void restartStreams() {
        final Size size = getPreviewSize();
        server.updateFormats(size.getWidth(), size.getHeight());
        for(RTMPPublisher p : (CopyOnWriteArrayList<RTMPPublisher>) server.rtmpPublishers) {
            p.headerSent = false;
            p.running = false;
        }
        server.flvSink.reset();

        for(SRTPublisher p : (CopyOnWriteArrayList<SRTPublisher>) server.srtPublishers) {
            if (p.isRunning()) {
                String srtUrl = p.url;
                if (srtUrl != null) {
                    p.stopPublishing();
                    p.reconnecting = true;
                    p.startPublish(srtUrl, server.videoWidth, server.videoHeight, server.videoFrameRate, server.audioSampleRate, server.audioChannelCount);
                }
            }
        }
        if(server.rtspStreamer.isRunning()) {
            server.startRtsp();
            server.startRtsp();
        }
    }

    // The camera must stop before it starts again, and streams restart last so they read the new
    // preview size.
    public final void restartAll() {
        stopCamera();
        startCamera();
        this.restartStreams();
    }

    public abstract void setCameraResolution(int resolutionIndex);

    public abstract void setCameraRotation(int rotation);

    @Override
    public final boolean isInPictureInPictureMode()
    {
        // Picture-in-picture exists from API 24, so older releases report false without calling
        // the framework method.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && super.isInPictureInPictureMode();
    }

    // True when any overlay line is enabled; whether a line actually has text is decided in
    // drawOverlayText.
    public final boolean isOverlayEnabled() {
        return displayTimestamp || displayDevName || displayBatteryInfo || displayGpsLocation || showCustomText;
    }

    // Synchronized so concurrent callers open at most one AudioRecord. When one is already running
    // it only refreshes audioSampleRate and audioChannelCount; otherwise it probes 16-bit PCM
    // configurations and keeps the first that initializes.
    public final synchronized void startAudio() {
        if(audioRecord != null && audioReader != null) {
            audioSampleRate = audioRecord.getSampleRate();
            audioChannelCount = audioRecord.getChannelCount();
            return;
        }
        Log.w("Audio", "Start");
        final int[] CHANNELS = new int[] {AudioFormat.CHANNEL_IN_STEREO, AudioFormat.CHANNEL_IN_MONO};
        // Rates are tried in this order and, at each rate, stereo before mono: a device that only
        // does mono at 48000 ends up at 48000 mono, and one that rejects 48000 entirely tries
        // 24000 next.
        final int[] RATES = new int[]{48000, 24000, 12000, 16000, 8000, 32000, 44100, 22050};
        AudioRecord record = null;
        outer:
        for (int rate : RATES) {
            for (int channelConfig : CHANNELS) {
                try {
                    final int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
                    if (bufferSize == AudioRecord.ERROR_BAD_VALUE) continue;
                    // The buffer is at least 8192 bytes even when the reported minimum is smaller;
                    // a candidate that fails to initialize is released before the next try.
                    final AudioRecord candidate = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, 8192));
                    if (candidate.getState() == AudioRecord.STATE_INITIALIZED) {
                        record = candidate;
                        break outer;
                    }
                    candidate.release();
                } catch (Exception ignored) {
                }
            }
        }
        audioRecord = record;
        if(audioRecord == null) {
            audioSampleRate = 0;
            audioChannelCount = 0;
            return;
        }
        audioSampleRate = audioRecord.getSampleRate();
        audioChannelCount = audioRecord.getChannelCount();
        // The preferred input is applied before recording starts; a null preference leaves routing
        // to the system.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) audioRecord.setPreferredDevice(preferredAudioDevice);
        audioRecord.startRecording();
        // If another app holds the microphone, recording does not start; the record is then
        // stopped and released, the rates zeroed, and a toast explains it.
        if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            audioReader = new AudioCaptureThread(this);
            audioReader.start();
        }else{
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
            audioSampleRate = 0;
            audioChannelCount = 0;
            MessageUtils.show(Toast.LENGTH_SHORT, this, getString(R.string.mic_occupied));
        }
    }

    public abstract void startCamera();

    // Counterpart of stopMediaIfUnused: starts the camera and hides the start-camera hint when
    // needsCameraRunning holds, then opens audio when needsAudioRunning holds. Callers change the
    // relevant state first, as startMotionDetection does.
    public final void startMediaIfNeeded() {
        if(needsCameraRunning()) {
            startCamera();
            findViewById(R.id.textViewStartCamera).setVisibility(View.GONE);
        }
        if(needsAudioRunning()) startAudio();
    }

    // Does nothing until loadPreferences or onStart has set locationManager. Prefers the gps
    // provider and falls back to network; with neither, gpsText keeps the no-GPS text. A disabled
    // provider only triggers a toast. Earlier updates are removed before requesting new ones every
    // 2000 ms or 10 m, so repeated calls do not stack listeners, and the last network fix seeds
    // lastLocation meanwhile.
    public final void startGpsUpdates() {
        if(locationManager == null) return;
        gpsText = getString(R.string.osd_no_gps);
        String provider = "gps";
        final List<String> specifiedProviders = new ArrayList<>();
        specifiedProviders.add("gps");
        specifiedProviders.add("network");
        final List<String> providers = locationManager.getAllProviders();
        boolean gpsAvailable = false;
        for(String p : specifiedProviders) {
            if(providers.contains(p)) {
                provider = p;
                gpsAvailable = true;
                break;
            }
        }
        if(!gpsAvailable) return;
        if(!locationManager.isProviderEnabled(provider)) MessageUtils.show(Toast.LENGTH_LONG, this, getString(R.string.gps_off_prompt));
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                locationListener.lastLocation = locationManager.getLastKnownLocation("network");
                locationManager.removeUpdates(locationListener);
                locationManager.requestLocationUpdates(provider, 2000L, 10.0F, locationListener, Looper.getMainLooper());
                gpsText = getString(R.string.osd_gps_waiting);
            } catch (Exception e) {
                gpsText = getString(R.string.osd_no_gps);
            }
        } else gpsText = getString(R.string.osd_gps_no_permission);
    }

    // Adds a push target only while the server is active. RTMP and SRT URLs go to their own lists
    // and a URL already present in its list is ignored, so a target is not pushed twice; other
    // URLs are ignored. Each publisher reports through a weak reference to the server's service
    // object, and SRT starts with the server's current video and audio format.
    public final void startRtmpPublisher(String url) {
        final IpCameraServer srv = server;
        if(srv != null && srv.active) {
            final CopyOnWriteArrayList<SRTPublisher> m_SrtList = (CopyOnWriteArrayList<SRTPublisher>) srv.srtPublishers;
            final CopyOnWriteArrayList<RTMPPublisher> m_List = (CopyOnWriteArrayList<RTMPPublisher>) srv.rtmpPublishers;
            if(AppUtils.isRtmpUrl(url)) {
                for(RTMPPublisher p : m_List) {
                    if (url.equals(p.url)) return;
                }
                final RTMPPublisher publisher = new RTMPPublisher();
                final Reference reference = srv.serviceRef;
                if (reference != null) {
                    final IStatusCallback statusCallback = (IStatusCallback) reference.get();
                    publisher.callback = new WeakReference<>(statusCallback);
                }
                m_List.add(publisher);
                publisher.startPublish(url);
            }
            else if(AppUtils.isSrtUrl(url)) {
                for(SRTPublisher p : m_SrtList) {
                    if(url.equals(p.url)) return;
                }
                final SRTPublisher publisher = new SRTPublisher();
                final Reference reference = srv.serviceRef;
                if (reference != null) {
                    final IStatusCallback statusCallback = (IStatusCallback) reference.get();
                    publisher.callback = new WeakReference<>(statusCallback);
                }
                m_SrtList.add(publisher);
                publisher.startPublish(url, srv.videoWidth, srv.videoHeight, srv.videoFrameRate, srv.audioSampleRate, srv.audioChannelCount);
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the overlay settings screen opened from the menu; its result code is
        // ignored and settings are simply reloaded.
        if(requestCode == 1) {
            loadPreferences();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The toolbar is detached from the action bar, recreated and reattached so it picks up the
        // new configuration, then the preview fit is recomputed.
        LinearLayout lt = findViewById(R.id.tb_toolbar);
        setSupportActionBar(null);
        lt.removeAllViews();
        Toolbar toolbar = AppUtils.createToolbar(this);
        lt.addView(toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.show();
        }
        updateFitView();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Orientation is requested before super.onCreate; ignore_device_rotation locks landscape.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if(preferences.getBoolean("ignore_device_rotation", false)) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        super.onCreate(savedInstanceState);
        // Keeps the screen on and lets the activity show over the lock screen while serving.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        if(!AppUtils.hasValidSignature(this)) {
            this.finish();
        }
        final int sdkInt = Build.VERSION.SDK_INT;
        // From API 28 the window draws edge to edge with dark-content bar icons turned off and
        // extends into the display cutout.
        if(sdkInt >= Build.VERSION_CODES.P) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            final Window window = getWindow();
            final View decorView = getWindow().getDecorView();
            final WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(window, decorView);
            windowInsetsController.setAppearanceLightStatusBars(false);
            windowInsetsController.setAppearanceLightNavigationBars(false);
            final WindowManager.LayoutParams lp = getWindow().getAttributes();
            if (sdkInt >= Build.VERSION_CODES.R) {
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            }else {
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            getWindow().setAttributes(lp);
        }
        setContentView(R.layout.activity_server);
        if(sdkInt >= Build.VERSION_CODES.P) {
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.info_cover), new InsetsListener(15));
        }

        LinearLayout lt = findViewById(R.id.tb_toolbar);
        Toolbar toolbar = AppUtils.createToolbar(this);
        lt.addView(toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.show();
        }

        voiceView = findViewById(R.id.vuView);
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // _action_finish is sent before this activity registers for it, so receivers in other
        // instances get it while this one does not.
        broadcastManager.sendBroadcastSync(new Intent("_action_finish"));
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("_action_finish");
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, intentFilter);
        try {
            // An empty or invalid custom_dt_format falls back to yyyy-MM-dd E HH:mm:ss in the
            // device locale.
            final String rawFormat = preferences.getString("custom_dt_format", "yyyy-MM-dd E HH:mm:ss");
            overlayDateFormat = new SimpleDateFormat(TextUtils.isEmpty(rawFormat) ? "yyyy-MM-dd E HH:mm:ss" : rawFormat, getResources().getConfiguration().locale);
        }catch (Exception ignored){
            overlayDateFormat = new SimpleDateFormat("yyyy-MM-dd E HH:mm:ss", getResources().getConfiguration().locale);
        }
        // Overlay renderer, recorder and server are created here, before loadPreferences and
        // onStart use them; the server holds the activity only through weak references.
        textRenderer = new WatermarkOverlay(this);
        recorder = new FrameSink(this);
        server = new IpCameraServer(this);
        server.activityRef = new WeakReference<>(this);
        server.serviceRef = new WeakReference<>(this);
        emailNotify = preferences.getBoolean("mail_smtp_notify", false);
        // With a saved OneDrive login and no application-level client state yet, a login task is
        // built and queued on the client's thread pool rather than run on the UI thread.
        if(preferences.getBoolean("is_onedrive_login", false)) {
            WebCamApplication appInfo = (WebCamApplication) getApplication();
            if (appInfo.appState == null){
                final ViewHelper clientBuilder = new ViewHelper(1);
                final MSAAuthenticator taskQueue = new MSAAuthenticator();
                final androidx.appcompat.widget.w clientConfig = new androidx.appcompat.widget.w();
                clientConfig.a = taskQueue;
                clientConfig.c();
                clientBuilder.configure(clientConfig);
                final OneDriveAuthCallback accountCallback = appInfo.settingsStore;
                final OneDriveClient clientState = (OneDriveClient) clientBuilder.delegate;
                clientState.validate();
                final ActionHub dispatcher = clientState.executors;
                final RunnableTask loginTask = new RunnableTask(clientBuilder, this, accountCallback, 8);
                final ThreadPoolExecutor pool = (ThreadPoolExecutor) dispatcher.executor;
                pool.getActiveCount();
                pool.execute(loginTask);
            }
        }
        int lastInputDeviceType = preferences.getInt("last_audio_input_device_type", AudioDeviceInfo.TYPE_UNKNOWN);
        int lastInputDeviceId = preferences.getInt("last_audio_input_device_id", -1);
        AudioDeviceInfo lastAudioDeviceInfo = null;
        // A saved device is restored only when both a known type and a non-negative id were
        // stored. An exact id and type match wins; otherwise the first built-in microphone is
        // used.
        if(lastInputDeviceType != AudioDeviceInfo.TYPE_UNKNOWN && lastInputDeviceId >= 0) {
            final AudioManager manager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            if(manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AudioDeviceInfo[] inputDevices = manager.getDevices(AudioManager.GET_DEVICES_INPUTS);
                for (AudioDeviceInfo device : inputDevices) {
                    if(device.getId() == lastInputDeviceId && device.getType() == lastInputDeviceType) {
                        lastAudioDeviceInfo = device;
                        break;
                    }
                }
                if(lastAudioDeviceInfo == null) {
                    for (AudioDeviceInfo device : inputDevices) {
                        if(device.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                            lastAudioDeviceInfo = device;
                            break;
                        }
                    }
                }
            }
        }
        preferredAudioDevice = lastAudioDeviceInfo;
        startCameraOnConnect = preferences.getBoolean("start_camera_on_connect", true);
        loadPreferences();
        // motion_timeout, default 15, goes into motionDetection.threshold, which onMotionDetected
        // uses as seconds: 15 keeps recording until 15000 ms pass without motion.
        int detectionTimeout = preferences.getInt("motion_timeout", 15);
        motionDetection.threshold = detectionTimeout;
        this.fourGbLimit = preferences.getBoolean("four_gb_limit", true);
        this.loopRecording = preferences.getBoolean("loop_recording", false);
        segmentLength = Math.max(0, AppUtils.parseIntOrDefault(0, preferences.getString("each_segment_length", "0")));
        // The long literal makes the multiply 64-bit: 3 GB gives 3221225472, which would overflow
        // int.
        spaceLimit = AppUtils.parseIntOrDefault(0, preferences.getString("space_limit_motion", "0")) * 1073741824L;

        Button clientButton = findViewById(R.id.buttonClient);
        clientButton.setText(getString(R.string.client, 0));
        clientButton.setOnClickListener(new ServerModeClickListener(this, 0));
        ((TextView)findViewById(R.id.textViewClient)).setText(getString(R.string.client, 0));
        findViewById(R.id.buttonConnect).setOnClickListener(new ServerModeClickListener(this, 1));
        Button qrCodeButton = findViewById(R.id.buttonQRCode);
        qrCodeButton.setOnClickListener(new QrCodeClickListener(this, qrCodeButton));
        rtmpCheckBox = findViewById(R.id.checkBoxRtmpPush);
        rtmpCheckBox.setOnClickListener(new ServerModeClickListener(this, 2));
        rtspCheckBox = findViewById(R.id.checkBoxRtspServer);
        rtspCheckBox.setOnClickListener(new ServerModeClickListener(this, 3));
        cameraView = findViewById(R.id.surface_camera);
        secondaryCameraView = findViewById(R.id.surface_camera_secondary);
        // The detector holds the activity only weakly.
        motionDetection.owner = new WeakReference<>(this);

        screenOn = true;
        String[] requiredPermissions;
        if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
            requiredPermissions = new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        }else requiredPermissions = new String[] {Manifest.permission.CAMERA};
        // A missing camera permission, or microphone permission on devices with a microphone,
        // closes the activity; one missing permission is enough.
        for(String permission : requiredPermissions) {
            if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                this.finish();
                break;
            }
        }
        // From API 26 reading the SSID needs fine location, so on Wi-Fi without it a prompt is
        // shown unless show_location_permission_ssid has been turned off.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AppUtils.isWifiConnected(this) && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && preferences.getBoolean("show_location_permission_ssid", true)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setCancelable(false)
                    .setMessage(R.string.location_permission_ssid_prompt)
                    .setPositiveButton(android.R.string.ok, new ServerDialogClickListener(this, 4))
                    .setNeutralButton(R.string.i_dont_need, new ServerDialogClickListener(this, 5))
                    .setNegativeButton(android.R.string.cancel, null)
                    .create().show();
        }
        final OnBackPressedDispatcher backDispatcher = getOnBackPressedDispatcher();
        backDispatcher.addCallback(new b0_2(this, 1));
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_svr, menu);
        // Every inflated item is shown in the bar when there is room, together with its text.
        for(int i = 0; i < menu.size(); ++i) {
            menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // The server stops before the executor shuts down, and the EGL surface is released last,
        // after the encoders and recorder that draw into it have stopped.
        stopServer();
        executor.shutdown();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        textRenderer.release();
        if(this.eglCore != null) {
            this.eglCore.release();
            this.eglCore = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onLiveConnectFailed(BasePublisher status) {
        // Removes the failed publisher and tells the user; the RTMP box is reset and media
        // possibly stopped only when no other RTMP push is still active.
        stopPublisher(status.url);
        MessageUtils.show(Toast.LENGTH_LONG, this, getString(R.string.rtmp_push_connect_failed) + "\n" + status.url);
        if(server.isRtmpActive()) return;
        rtmpCheckBox.setText(R.string.rtmp_push);
        rtmpCheckBox.setChecked(false);
        stopMediaIfUnused();
    }

    @Override
    public final void onLiveConnected(BasePublisher status) {
        // A connected push needs camera and audio, so they are started, and each encoder's
        // keyFrameCount is set to 10.
        rtmpCheckBox.setEnabled(true);
        rtmpCheckBox.setChecked(true);
        rtmpCheckBox.setText(R.string.rtmp_push);
        startMediaIfNeeded();
        server.avcEncoder.keyFrameCount = 10;
        server.h264Encoder.keyFrameCount = 10;
        server.hevcEncoder.keyFrameCount = 10;
        server.av1Encoder.keyFrameCount = 10;
        MessageUtils.show(Toast.LENGTH_LONG, this, getString(R.string.rtmp_push_started, status.url));
    }

    @Override
    public final void onLiveDisconnect(BasePublisher status)  {
        rtmpCheckBox.setEnabled(true);
    }

    @Override
    public final void onLivePrepareReconnect(BasePublisher status) {
        rtmpCheckBox.setChecked(true);
        rtmpCheckBox.setText(R.string.reconnecting);
    }

    @Override
    public final void onLiveWillReconnecting(BasePublisher status) {
        // The box is disabled during a reconnect so it cannot be toggled mid-attempt;
        // onLiveDisconnect and onLiveConnected enable it again.
        rtmpCheckBox.setEnabled(false);
        rtmpCheckBox.setChecked(true);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch(id)
        {
            case android.R.id.home:
                showExitDialog();
                return true;
            case R.id.item_audio_in_routing:
                // Device selection needs API 23. Entry 0 is Default, annotated with the routed
                // device when no preference is set; entries from 1 onward match the devices array
                // by position, and the checked entry is the preferred device's position or 0. If
                // the preferred device is the second input, entry 2 is checked.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    final AudioManager audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if(audioMgr != null) {
                        final AudioDeviceInfo[] devices = audioMgr.getDevices(AudioManager.GET_DEVICES_INPUTS);
                        final ArrayList<String> deviceNames = new ArrayList<>();
                        final AudioRecord record = audioRecord;
                        final AudioDeviceInfo routedDevice = record != null ? record.getRoutedDevice() : null;
                        final String defaultName = getString(R.string.default_str);
                        deviceNames.add(preferredAudioDevice == null && routedDevice != null
                                ? defaultName + " (" + AppUtils.describeAudioDevice(routedDevice) + ")" : defaultName);
                        int checked = 0;
                        for(final AudioDeviceInfo device : devices) {
                            if(AppUtils.isSameAudioDevice(device, routedDevice)) deviceNames.add(AppUtils.describeAudioDevice(device) + " (" + getString(R.string.in_use) + ")");
                            else deviceNames.add(AppUtils.describeAudioDevice(device));
                            if(AppUtils.isSameAudioDevice(device, preferredAudioDevice)) checked = deviceNames.size() - 1;
                        }
                        final String[] deviceNamesArray = new String[deviceNames.size()];
                        deviceNames.toArray(deviceNamesArray);
                        new AlertDialog.Builder(this)
                                .setTitle("\ud83c\udfa4" + item.getTitle())
                                .setSingleChoiceItems(deviceNamesArray, checked, new AudioDeviceListener(this, devices))
                                .setPositiveButton(R.string.close, null)
                                .create().show();
                    }
                    return true;
                }
                Toast.makeText(this, R.string.android_m_required, Toast.LENGTH_SHORT).show();
                return true;
            case R.id.item_enter_pip:
                enterPip();
                return true;
            case R.id.item_fit_view:
                fitView = !fitView;
                updateFitView();
                return true;
            case R.id.item_flash_on_off:
                // Flash, rotation and camera switching are ignored while motion detection is
                // active, matching the items onPrepareOptionsMenu disables.
                if(isMotionActive()) return true;
                handler.sendEmptyMessage(1);
                return true;
            case R.id.item_framerate:
                onFramerate();
                return true;
            case R.id.item_image_size:
                onImageSize();
                return true;
            case R.id.item_motion_detection:
                // Without storage access, write permission is requested with code 300, whose
                // denial onRequestPermissionsResult handles.
                if (hasStoragePermission()) {
                    toggleMotionDetection(false);
                    return true;
                }
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 300);
                }
                return true;
            case R.id.item_rotate_180:
            case R.id.item_rotate_270:
            case R.id.item_rotate_90:
            case R.id.item_rotate_none:
                if(isMotionActive()) return true;
                int rotationClockwise = Surface.ROTATION_0;
                if(item.getItemId() == R.id.item_rotate_90) rotationClockwise = Surface.ROTATION_90;
                else if(item.getItemId() == R.id.item_rotate_180) rotationClockwise = Surface.ROTATION_180;
                else if(item.getItemId() == R.id.item_rotate_270) rotationClockwise = Surface.ROTATION_270;
                // With clients connected only a rotation on the same axis is accepted: from
                // ROTATION_0, 180 is allowed but 90 and 270 are refused, since those swap width
                // and height.
                if(!isRotationAllowed(rotationClockwise) && server.hasClients()) {
                    MessageUtils.show(Toast.LENGTH_SHORT, this, getString(R.string.client_connected_cannot_control));
                }else {
                    setCameraRotation(rotationClockwise);
                }
                return true;
            case R.id.item_switch_webcam:
                switchWebcam();
                return true;
            case R.id.item_video_overlay:
                // Request code 1 makes onActivityResult reload the overlay settings on return.
                startActivityForResult(new Intent(this, VideoOverlayActivity.class), 1);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        final TextView textViewStartCamera = findViewById(R.id.textViewStartCamera);
        // In picture-in-picture the toolbar and info panel are hidden and the client count label
        // shown, with smaller start-camera text.
        if(isInPictureInPictureMode()) {
            findViewById(R.id.info_cover).setVisibility(View.GONE);
            findViewById(R.id.tb_toolbar).setVisibility(View.GONE);
            findViewById(R.id.textViewClient).setVisibility(View.VISIBLE);
            textViewStartCamera.setTextAppearance(this, android.R.style.TextAppearance_Small);
        }else {
            findViewById(R.id.info_cover).setVisibility(View.VISIBLE);
            findViewById(R.id.tb_toolbar).setVisibility(View.VISIBLE);
            findViewById(R.id.textViewClient).setVisibility(View.GONE);
            textViewStartCamera.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        }
        updateFitView();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem switchCameraItem = menu.findItem(R.id.item_switch_webcam);
        // Switching is enabled only when the legacy Camera API reports at least two cameras.
        final boolean hasMultiCamera = Camera.getNumberOfCameras() > 1;
        switchCameraItem.setEnabled(hasMultiCamera);
        menu.findItem(R.id.item_enter_pip).setVisible(true);
        menu.findItem(R.id.item_fit_view).setChecked(fitView);
        final boolean motionStarting = isMotionActive();
        final MenuItem motionDetectItem = menu.findItem(R.id.item_motion_detection);
        motionDetectItem.setTitle(motionStarting ? R.string.stop_detecting : R.string.motion_detection);
        // The motion item stays enabled while the detector runs, so it can stop it, but is
        // disabled during the startup phase.
        motionDetectItem.setEnabled(!motionDetecting);
        for(final int menuId : new int[] {R.id.item_image_size, R.id.item_flash_on_off, R.id.item_switch_webcam}) {
            menu.findItem(menuId).setEnabled(!motionStarting);
        }
        menu.findItem(R.id.item_flash_on_off).setChecked(isFlashOn());
        // The checked rotation item mirrors cameraRotation; other values leave none checked.
        switch(cameraRotation) {
            case Surface.ROTATION_0:
                menu.findItem(R.id.item_rotate_none).setChecked(true);
                break;
            case Surface.ROTATION_90:
                menu.findItem(R.id.item_rotate_90).setChecked(true);
                break;
            case Surface.ROTATION_180:
                menu.findItem(R.id.item_rotate_180).setChecked(true);
                break;
            case Surface.ROTATION_270:
                menu.findItem(R.id.item_rotate_270).setChecked(true);
                break;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 300 is the storage request from the motion item; the first denied entry shows the
        // explanation dialog and ends handling.
        if(requestCode == 300) {
            for (int i = 0; i < Math.min(permissions.length, grantResults.length); ++i) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.app_name)
                            .setCancelable(false)
                            .setMessage(R.string.write_storage_permission_prompt)
                            .setPositiveButton(android.R.string.ok, new ServerDialogClickListener(this, 2))
                            .setNeutralButton(R.string.permission_settings, new ActivityDialogClickListener(this, 0))
                            .setNegativeButton(android.R.string.cancel, null)
                            .setNeutralButton(R.string.settings, new ServerDialogClickListener(this, 3))
                            .create().show();
                    return;
                }
            }
        }else if(requestCode == 301) {
            // Code 301 refreshes the SSID row after a location permission answer; the row shows
            // only with a non-empty SSID on connected Wi-Fi.
            final TextView textViewSsid = findViewById(R.id.textViewWiFiSSID);
            final String ssid = getWifiSsid();
            if(TextUtils.isEmpty(ssid) || !AppUtils.isWifiConnected(this)) textViewSsid.setVisibility(View.GONE);
            else {
                textViewSsid.setText("SSID: " + ssid);
                textViewSsid.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Saved camera settings are restored before the restart below opens the camera with them.
        cameraWidth = preferences.getInt("server_last_camera_width", cameraWidth);
        cameraHeight = preferences.getInt("server_last_camera_height", cameraHeight);
        cameraRotation = preferences.getInt("server_last_camera_rotate", cameraRotation);
        cameraId = preferences.getInt("server_last_camera_id", cameraId);
        camera2Key = preferences.getString("server_last_camera2_key", camera2Key);
        fitView = preferences.getBoolean("server_fit_view", true);

        // screenOn is false only when the last onStop happened with the screen off; then the
        // server kept running and is not restarted here.
        if(screenOn)
        {
            // Full restart: stop everything, restart camera and streams, then start the HTTP
            // server if it is inactive.
            stopServer();
            restartAll();
            final IpCameraServer srv = server;
            final WifiManager.MulticastLock multicastLock = srv.multicastLock;
            final FlvPublisher flvPublisher = srv.flvSink;
            final SharedPreferences serverPreferences = srv.prefs;
            // The labeled block lets a missing context or a port that cannot be bound skip the
            // rest of server startup, leaving srv.active false while the activity goes on with the
            // wake lock and remaining setup.
            startServer:
            if (!srv.active) {
                final Context context = (Context) srv.contextRef.get();
                if (context == null) break startServer;
                final int port = srv.getHttpPort();
                srv.username = serverPreferences.getString("User", "admin");
                srv.password = serverPreferences.getString("Password", "admin");
                srv.serverName = MainFragment.getDefaultPageTitle(context);
                if (srv.username == null) srv.username = "";
                if (srv.password == null) srv.password = "";
                try {
                    // Backlog of 10 pending connections; the accept thread owns the socket, and
                    // stopServer closes it to end that thread.
                    final ServerSocket serverSocket = new ServerSocket(port, 10);
                    srv.acceptThread = new SocketAcceptThread(srv, serverSocket);
                    srv.acceptThread.start();
                } catch (IOException e) {
                    break startServer;
                }
                flvPublisher.setSendCallback(srv);
                flvPublisher.start();
                srv.rtspStreamer.setStatusCallback(srv);
                if (multicastLock != null && !multicastLock.isHeld()) multicastLock.acquire();
                srv.startServer();
                final IntentFilter filter = new IntentFilter();
                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
                context.registerReceiver(srv.retryReceiver, filter);
                final String pageTitle = serverPreferences.getString("PageTitle", "");
                if (!TextUtils.isEmpty(pageTitle)) srv.serverName = pageTitle;
                srv.active = true;
                final ActionBarProvider serverListener = (ActionBarProvider) AppUtils.getWeakReferent(srv.activityRef);
                if (serverListener != null) {
                    // Credentials appear in the start toast only when both are non-empty and the
                    // password differs from the one saved in hidden_auth_info, which is then
                    // updated: a first start with admin/admin shows them, the next start does not.
                    if (!srv.username.isEmpty() && !srv.password.isEmpty() && !srv.password.equals(serverPreferences.getString("hidden_auth_info", ""))) {
                        final SharedPreferences.Editor editor = serverPreferences.edit();
                        editor.putString("hidden_auth_info", srv.password);
                        editor.apply();
                        final String message = srv.getString(R.string.server_start) + " "
                                + srv.getString(R.string.user) + ":" + srv.username + " "
                                + srv.getString(R.string.passwd) + ":" + srv.password;
                        ((BaseServerActivity) serverListener).startServerMessage(message);
                    } else {
                        ((BaseServerActivity) serverListener).startServerMessage(srv.getString(R.string.server_start));
                    }
                }
            }
            ((Button) findViewById(R.id.buttonClient)).setText(getString(R.string.client, 0));
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // A partial wake lock keeps the CPU running while the screen is off; stopServer
                // releases it.
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getCanonicalName());
                wakeLock.acquire();
            }
            if (displayBatteryInfo) {
                batteryReceiver = new ActivityBroadcastReceiver(this, 2);
                IntentFilter f = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                registerReceiver(batteryReceiver, f);
            }
            if (displayGpsLocation) {
                locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
                startGpsUpdates();
            }
            // storageUri is re-read on each start, so a storage location changed in settings
            // applies from the next start.
            storageUri = AppUtils.getSdcardUri(this);
            rtmpCheckBox.setChecked(false);
            rtspCheckBox.setChecked(false);
            rtspCheckBox.setText(R.string.rtsp_server);
            rtmpCheckBox.setText(R.string.rtmp_push);
            // With auto_rtmp_after_turn_on every saved push URL is started, and the box stays
            // disabled until a publisher callback enables it.
            if(preferences.getBoolean("auto_rtmp_after_turn_on", false)) {
                for(String url : (ArrayList<String>) SettingsActivity.getLivePushUrls(this)) {
                    rtmpCheckBox.setChecked(true);
                    rtmpCheckBox.setEnabled(false);
                    MessageUtils.show(Toast.LENGTH_SHORT, this, getString(R.string.connecting));
                    startRtmpPublisher(url);
                }
            }
            if(preferences.getBoolean("auto_rtsp_after_turn_on", false) && !server.rtspStreamer.isRunning()) {
                // performClick runs the RTSP box's own listener, so auto-start follows the same
                // path as a tap.
                rtspCheckBox.performClick();
            }
            if(preferences.getBoolean("auto_motion_detection_after_turn_on", false) && hasStoragePermission()) {
                startMotionDetection();
            }
        }
        final DisplayManager displayManager = (DisplayManager)getSystemService(Context.DISPLAY_SERVICE);
        // The display listener is registered on every start, including when the server was left
        // running, and onStop unregisters it.
        if(displayManager != null) displayManager.registerDisplayListener(displayListener, null);
    }

    @Override
    public final void onStop() {
        super.onStop();
        DisplayManager displayManager = (DisplayManager)getSystemService(Context.DISPLAY_SERVICE);
        if(displayManager != null) displayManager.unregisterDisplayListener(displayListener);

        // Camera settings and the fit-view flag are committed synchronously so the next onStart
        // can reload them.
        SharedPreferences.Editor pref = preferences.edit();
        pref.putInt("server_last_camera_width", cameraWidth);
        pref.putInt("server_last_camera_height", cameraHeight);
        pref.putInt("server_last_camera_rotate", cameraRotation);
        pref.putInt("server_last_camera_id", cameraId);
        pref.putString("server_last_camera2_key", camera2Key);
        pref.putBoolean("server_fit_view", fitView);
        pref.commit();
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as screen on. With the screen off the server keeps running
        // in the background under the wake lock; otherwise it stops.
        screenOn = pm == null ? true : pm.isInteractive();
        if(screenOn) stopServer();
    }

    // Rates are zeroed first so readers see no audio. The reader thread is told to stop through
    // its running flag and not joined, release runs even if stop throws, and the VU meter is
    // cleared.
    public final void stopAudio() {
        audioSampleRate = 0;
        audioChannelCount = 0;
        if (audioReader != null) {
            audioReader.running = false;
        }
        if(audioRecord != null) {
            try {
                audioRecord.stop();
            } catch(Exception ignored) {
            } finally {
                audioRecord.release();
                audioRecord = null;
            }
        }
        voiceView.setLevels(0, 0);
        Log.w("Audio", "Stop");
        audioReader = null;
    }

    // Ends any recording and drops the overlay buffers under overlayLock, which makes blendOverlay
    // skip the text until drawOverlayText fills them again.
    public void stopCamera() {
        stopRecordingNow();
        synchronized (this.overlayLock) {
            this.overlayYuvBuffer = null;
            this.overlayAlphaBuffer = null;
        }
    }

    public abstract void updateFitView();

    public final void stopMediaIfUnused() {
        // Camera and audio are judged separately, so audio can stop while the camera keeps running
        // and the reverse.
        if(!needsCameraRunning()) {
            this.stopCamera();
            findViewById(R.id.textViewStartCamera).setVisibility(View.VISIBLE);
        }
        if(!needsAudioRunning()) {
            stopAudio();
        }
    }

    // Renders the enabled overlay lines (timestamp, battery, name, GPS, then custom lines) into an
    // ARGB bitmap and converts it to I420 plus alpha for blendOverlay. Lines whose text is empty
    // are skipped.
    public final void drawOverlayText() {
        if(!this.isOverlayEnabled()) {
            return;
        }
        final Size size = getPreviewSize();
        final int vw = size.getWidth();
        final int vh = size.getHeight();
        // Size scales with the shorter frame side: for 1280x720 at 100 %, 720 * 100 / 100 / 400 =
        // 1.8, giving text size round(28.8) = 29 and line height round(3.6) + 29 = 33. The integer
        // division by 100 happens before the float division.
        final float s1 = Math.min(vw, vh) * osdSizePercent / 100 / 400.0F;
        final int textSize = Math.round(16 * s1);
        final Paint textPaint = new Paint();
        textPaint.setTypeface(textTypeface);
        textPaint.setColor(textColor);
        textPaint.setShadowLayer(2.0F, 1.0F, 1.0F, Color.GRAY);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        final int lineHeight = Math.round(s1 * 2.0F) + textSize;
        final String timeStr = overlayDateFormat.format(new Date(System.currentTimeMillis()));
        int maxTextWidth = 0, totalTextHeight = 0;
        if(displayTimestamp) {
            maxTextWidth = (int)textPaint.measureText(timeStr);
            totalTextHeight += lineHeight;
        }
        if(displayBatteryInfo && !TextUtils.isEmpty(batteryInfoText)) {
            maxTextWidth = Math.max(maxTextWidth, (int)textPaint.measureText(batteryInfoText));
            totalTextHeight += lineHeight;
        }
        if(displayDevName && !TextUtils.isEmpty(cameraName)) {
            maxTextWidth = Math.max(maxTextWidth, (int)textPaint.measureText(cameraName));
            totalTextHeight += lineHeight;
        }
        if(displayGpsLocation && !TextUtils.isEmpty(gpsText)) {
            maxTextWidth = Math.max(maxTextWidth, (int)textPaint.measureText(gpsText));
            totalTextHeight += lineHeight;
        }
        String[] customLines = null;
        if(showCustomText && !TextUtils.isEmpty(customText)) {
            // Custom text is split on the platform line separator, one overlay line per part.
            final String[] lines = customText.split(System.lineSeparator());
            customLines = lines;
            for(final String line : lines) {
                maxTextWidth = Math.max(maxTextWidth, (int)textPaint.measureText(line));
                totalTextHeight += lineHeight;
            }
        }
        // With no visible text nothing is drawn and the previous overlay buffers stay as they
        // were.
        if(maxTextWidth == 0 || totalTextHeight == 0) return;
        // The block is capped to the frame minus padding: with osdPadding 1 and a 1280-wide frame,
        // at most 1280 - 1280 / 200 = 1274 px.
        maxTextWidth = Math.min(vw - osdPadding * vw / 200, maxTextWidth);
        totalTextHeight = Math.min(vh - osdPadding * vh / 200, totalTextHeight);
        // Both sides are rounded down to a multiple of 4, e.g. 301 becomes 300, which keeps them
        // even as the half-resolution I420 chroma planes need.
        maxTextWidth = maxTextWidth / 4 * 4;
        totalTextHeight = totalTextHeight / 4 * 4;
        if(maxTextWidth <= 0 || totalTextHeight <= 0) return;
        // The bitmap is reused while its size matches and recycled otherwise.
        if(overlayBitmap != null && (overlayBitmap.getWidth() != maxTextWidth || overlayBitmap.getHeight() != totalTextHeight)) {
            overlayCanvas = null;
            overlayBitmap.recycle();
            overlayBitmap = null;
        }
        if(overlayBitmap == null) overlayBitmap = Bitmap.createBitmap(maxTextWidth, totalTextHeight, Bitmap.Config.ARGB_8888);
        if (overlayCanvas == null) overlayCanvas = new Canvas(overlayBitmap);
        // The canvas is cleared to transparent each time so old text does not show through.
        overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        int pos = 0;
        final Rect rect = new Rect();
        textPaint.getTextBounds(timeStr, 0, timeStr.length(), rect);
        // The first baseline comes from the timestamp's bounds so the first line's top sits at y =
        // 0; rect.top is negative above the baseline.
        pos -= rect.top;
        // Positions 1, 3 and 6 are on the right side of the frame
        boolean rightAligned = textPosition == 1 ||
                textPosition == 3 ||
                textPosition == 6;
        if(displayTimestamp) {
            overlayCanvas.drawText(timeStr, rightAligned ? maxTextWidth - (int)textPaint.measureText(timeStr) : 0, pos, textPaint);
            pos += lineHeight;
        }
        if(displayBatteryInfo && !TextUtils.isEmpty(batteryInfoText)) {
            overlayCanvas.drawText(batteryInfoText, rightAligned ? maxTextWidth - (int)textPaint.measureText(batteryInfoText) : 0, pos, textPaint);
            pos += lineHeight;
        }
        if(displayDevName && !TextUtils.isEmpty(cameraName)) {
            overlayCanvas.drawText(cameraName, rightAligned ? maxTextWidth - (int)textPaint.measureText(cameraName) : 0, pos, textPaint);
            pos += lineHeight;
        }
        if(displayGpsLocation && !TextUtils.isEmpty(gpsText)) {
            overlayCanvas.drawText(gpsText, rightAligned ? maxTextWidth - (int)textPaint.measureText(gpsText) : 0, pos, textPaint);
            pos += lineHeight;
        }
        if(customLines != null) {
            for(final String line : customLines) {
                overlayCanvas.drawText(line, rightAligned ? maxTextWidth - (int)textPaint.measureText(line) : 0, pos, textPaint);
                pos += lineHeight;
            }
        }
        final int pixelCount = maxTextWidth * totalTextHeight;
        synchronized (overlayLock) {
            overlayWidth = maxTextWidth;
            overlayHeight = totalTextHeight;
            // Buffers hold twice the pixel count, more than the 1.5 bytes per pixel an I420 image
            // needs, and are reallocated only when too small. Size and pixels change together
            // under overlayLock, so blendOverlay does not see a new size with old buffers.
            if(overlayAlphaBuffer == null || overlayAlphaBuffer.capacity() < pixelCount * 2) overlayAlphaBuffer = ByteBuffer.allocateDirect(pixelCount * 2);
            if(overlayYuvBuffer == null || overlayYuvBuffer.capacity() < pixelCount * 2) overlayYuvBuffer = ByteBuffer.allocateDirect(pixelCount * 2);
            Decoder.nativeBitmapRGBAToI420Alpha(overlayBitmap, overlayYuvBuffer, overlayAlphaBuffer);
        }
    }

    // A null URL stops and clears every RTMP and SRT publisher; otherwise the first publisher with
    // that exact URL in the matching list is removed and stopped. Once both lists are empty,
    // encoders are released unless active clients still need them, or unconditionally when the
    // server is inactive. The RTMP box is unchecked and media stopped only when no publisher
    // remains connected and neither push kind is active.
    public final void stopPublisher(String url) {
        final IpCameraServer srv = server;
        final CopyOnWriteArrayList<SRTPublisher> m_SrtList = (CopyOnWriteArrayList<SRTPublisher>) srv.srtPublishers;
        final HwVideoEncoder pushEncoder = srv.av1Encoder;
        final com.gallalio.android.Adts.Encoder au = srv.adtsEncoder;
        final CopyOnWriteArrayList<RTMPPublisher> m_List = (CopyOnWriteArrayList<RTMPPublisher>) srv.rtmpPublishers;
        if(url == null) {
            for(RTMPPublisher p : m_List) {
                p.stopPublish();
            }
            m_List.clear();
            for(SRTPublisher p : m_SrtList) {
                p.stopPublishing();
            }
            m_SrtList.clear();
        }else if(AppUtils.isSrtUrl(url)) {
            for(SRTPublisher p : m_SrtList) {
                if(url.equals(p.url)) {
                    // Removing from a CopyOnWriteArrayList during iteration is allowed; the loop
                    // walks its snapshot and ends at break.
                    m_SrtList.remove(p);
                    p.stopPublishing();
                    break;
                }
            }
        }else if(AppUtils.isRtmpUrl(url)) {
            for(RTMPPublisher p : m_List) {
                if(url.equals(p.url)) {
                    m_List.remove(p);
                    p.stopPublish();
                    break;
                }
            }
        }
        if(m_List.isEmpty() && m_SrtList.isEmpty()) {
            if(srv.active) {
                if(!srv.hasAudioClients()) au.release();
                if(!srv.needsH264Output()) srv.stopAvcEncoder();
                if(!srv.needsHevcOutput()) srv.stopHevcEncoder();
                if(!srv.needsAv1Output() && pushEncoder.isRunning()) pushEncoder.stop();
            } else {
                au.release();
                srv.stopAvcEncoder();
                srv.stopHevcEncoder();
                if(pushEncoder.isRunning()) pushEncoder.stop();
            }
        }
        rtmpCheckBox.setText(R.string.rtmp_push);
        rtmpCheckBox.setEnabled(true);
        final IpCameraServer _srv = server;
        if(_srv != null) {
            for(RTMPPublisher p : (CopyOnWriteArrayList<RTMPPublisher>) _srv.rtmpPublishers) {
                // A still-connected publisher keeps the box checked and media running.
                if(p.connected) return;
            }
            for(SRTPublisher p : (CopyOnWriteArrayList<SRTPublisher>) _srv.srtPublishers) {
                if(p.connected) return;
            }
            if(!server.isRtmpActive() && !server.isSrtActive()) {
                stopMediaIfUnused();
                rtmpCheckBox.setChecked(false);
            }
        }else {
            stopMediaIfUnused();
            rtmpCheckBox.setChecked(false);
        }
    }

    // True when the requested rotation keeps the current axis: 0 and 180 form one group, 90 and
    // 270 the other.
    public final boolean isRotationAllowed(int rotation) {
        return cameraRotation == Surface.ROTATION_0 || cameraRotation == Surface.ROTATION_180 ? (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) : (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270);
    }

    // Cancels the REC tick timer, purges its queue and hides the label; the timer steps are
    // skipped when none exists.
    public final void stopRecordingIndicator()
    {
        if (recordingTimer != null) {
            recordingTimer.cancel();
            recordingTimer.purge();
            recordingTimer = null;
        }
        recordingSeconds = 0;
        final TextView tvTime = findViewById(R.id.textViewREC);
        tvTime.setText("");
        tvTime.setVisibility(View.INVISIBLE);
    }

    // Queues a still saver named from the current time, which the next frame in onVideoFrame
    // fills. Returns the saver's file name, or the permission message when storage is unavailable;
    // segmentedRecording is passed through to ImageSaver.
    public final synchronized String startRecordingNow(final boolean segmentedRecording) {
        if (!hasStoragePermission()) return getString(R.string.write_storage_permission_prompt);
        final ImageSaver saver = new ImageSaver(this, TIMESTAMP_FORMAT.format(new Date()), segmentedRecording);
        final String saverResult = saver.fileName;
        synchronized (frameQueue) {
            frameQueue.offer(saver);
            return saverResult;
        }
    }

    public final void stopRecordingNow()
    {
        // The indicator ends and the pending auto-stop is cancelled first. The finished recorder
        // gets an UploadCallback with its path and file, and a fresh FrameSink replaces it so
        // later frames go to a new instance.
        stopRecordingIndicator();
        handler.removeCallbacks(hideRecordingRunnable);
        if(isRecordingActive()) {
            if(recorder.recording) {
                final String recordingFilePath = recorder.filePath;
                final DocumentFile recordingFile = recorder.documentFile;
                recorder.stopRecording(new UploadCallback(this, recordingFilePath, recordingFile));
                recorder = new FrameSink(this);
            }
        }
    }

    public final String startRecordingDefault() {
        return startRecordingNow(false);
    }

    // Tears down in order: receivers and GPS, camera, recording and motion detection, wake lock,
    // then the server. The listening socket is closed and the accept thread joined before client
    // sockets of each kind are closed and their lists cleared. stopPublisher(null) at the end,
    // with srv.active already false, stops every push and releases all encoders.
    public final void stopServer() {
        if(batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }
        try {
            // connectivityReceiver may never have been registered, so the unregister failure is
            // ignored.
            unregisterReceiver(connectivityReceiver);
        } catch (Exception ignored) {}
        if(locationManager != null) locationManager.removeUpdates(locationListener);
        stopCamera();
        stopRecordingNow();
        stopMotionDetection();
        if(wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        final IpCameraServer srv = server;
        // active is cleared first so frame and audio paths stop treating the server as live during
        // teardown.
        srv.active = false;
        srv.handler.post(new ServerTask(srv, 0));
        final WifiManager.MulticastLock multicastLock = srv.multicastLock;
        if(multicastLock != null && multicastLock.isHeld()) srv.multicastLock.release();
        srv.executor.execute(new ServerTask(srv, 1));
        try {
            final Context context = (Context) srv.contextRef.get();
            if(context != null) context.unregisterReceiver(srv.retryReceiver);
        } catch (Exception ignored) {}
        final UpnpManager taskQueue = srv.upnpManager;
        ((ExecutorService) taskQueue.executor).execute(new i_2(13, taskQueue));
        final SocketAcceptThread acceptThread = srv.acceptThread;
        if(acceptThread != null) {
            try {
                // Closing the server socket makes the accept thread's blocking accept throw, so
                // the join below can return.
                acceptThread.serverSocket.close();
            } catch (Exception ignored) {}
        }
        try {
            final Thread thread = srv.acceptThread;
            if(thread != null) thread.join();
        } catch (Exception ignored) {}
        for(ClientSession session : (CopyOnWriteArrayList<ClientSession>) srv.mjpegClients) {
            final Socket socket = session.socket;
            if(socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {}
            }
        }
        srv.mjpegClients.clear();
        for(ClientSession session : (CopyOnWriteArrayList<ClientSession>) srv.flvClients) {
            final Socket socket = session.socket;
            if(socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {}
            }
        }
        srv.flvClients.clear();
        for(Socket socket : (CopyOnWriteArrayList<Socket>) srv.snapshotSockets) {
            if(socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {}
            }
        }
        srv.snapshotSockets.clear();
        for(ClientSession session : (CopyOnWriteArrayList<ClientSession>) srv.opusClients) {
            final Socket socket = session.socket;
            if(socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {}
            }
        }
        srv.opusClients.clear();
        srv.flvSink.stop();
        srv.rtspStreamer.stopPublish();
        // rtspClients is cleared under its own monitor.
        synchronized (srv.rtspClients) { srv.rtspClients.clear(); }
        srv.sessionCount = 0;
        srv.prepared = false;
        // Audio and video encoders are released here only when no push still needs them.
        if(!srv.isRtmpActive()) srv.adtsEncoder.release();
        if(!srv.needsH264Output()) srv.stopAvcEncoder();
        if(!srv.needsHevcOutput()) srv.stopHevcEncoder();
        if(!srv.needsAv1Output()) {
            final HwVideoEncoder pushEncoder = srv.av1Encoder;
            if(pushEncoder.isRunning()) pushEncoder.stop();
        }
        final Codec opus = srv.opusCodec;
        if(opus.nativeHandle != 0L) opus.release();
        final ActionBarProvider serverListener = (ActionBarProvider) AppUtils.getWeakReferent(srv.activityRef);
        if(serverListener != null) {
            final BaseServerActivity activity = (BaseServerActivity) serverListener;
            activity.stopPublisher(null);
            activity.stopMediaIfUnused();
        }
        srv.handler.removeCallbacksAndMessages(null);
    }

    public abstract void onFramerate();

    // Toggles the flash (handler message 1, the flash menu item and /light).
    public abstract void toggleFlash();

    public abstract void onImageSize();

    public void switchWebcam() {
        // Ignored while motion detection is active.
        if(isMotionActive()) return;
        handler.sendEmptyMessage(2);
    }

    // Storage counts as available with write permission, a usable SAF tree, or scoped storage.
    // Otherwise a ServerActionRunnable is posted to the UI thread and false returned, so even
    // status queries such as getMotionStatus can trigger it.
    public final boolean hasStoragePermission() {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED || AppUtils.uriExists(this, storageUri) || AppUtils.requiresScopedStorage(this)) return true;
        runOnUiThread(new ServerActionRunnable(this, 6));
        return false;
    }

    // Stops a running detector; otherwise starts at once when shouldRecord is true, or first asks
    // with a dialog that shows the timeout seconds.
    public final void toggleMotionDetection(boolean shouldRecord) {
        if(motionDetection.isRunning()) {
            stopMotionDetection();
        }else{
            if(shouldRecord) {
                startMotionDetection();
            }else {
                final int detectSeconds = motionDetection.threshold;
                new AlertDialog.Builder(this)
                        .setTitle(R.string.motion_detection)
                        .setMessage(getString(R.string.motion_detection_prompt, detectSeconds))
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(R.string.motion_detection, new ServerDialogClickListener(this, 1))
                        .create().show();
            }
        }
    }

    // Cancels the pending timeout, stops the detector, ends any recording, reports idle to the
    // subclass and releases camera and audio no longer needed. The toast appears only if the
    // detector was running.
    public final void stopMotionDetection() {
        handler.removeCallbacks(motionTimeoutTask);
        if(motionDetection.isRunning()) {
            MessageUtils.show(Toast.LENGTH_SHORT, this, getString(R.string.motion_detection_off));
        }
        motionDetection.stopDetector();
        motionDetecting = false;
        stopRecordingNow();
        onRecordingChanged(true);
        stopMediaIfUnused();
        findViewById(R.id.textViewMotionDetection).setVisibility(View.GONE);
        invalidateOptionsMenu();
    }

    // Switches to the next camera (handler message 2, /camswitch).
    public abstract void onSwitchCamera();

    // Motion seen: record into MD/ with the REC timer (and mail a snapshot when mail_smtp_notify
    // is on), and keep recording until motion_timeout seconds pass without motion; then
    // hideRecordingRunnable ends the recording.
    @Override
    public final void onMotionDetected() {
        // With threshold 15, motion at 0 s starts a recording and schedules the stop for 15 s;
        // motion again at 10 s cancels that and reschedules it for 25 s. Old files are trimmed
        // before a recording only when loop recording or a space limit is set.
        if (!motionDetection.isRunning()) return;
        if (!isRecordingActive()) {
            if (loopRecording || spaceLimit > 0) cleanupOldRecordings();
            startRecording();
            if (isRecordingActive()) {
                onRecordingChanged(false);
                recordingSeconds = 0;
                recordingTimer = new Timer();
                // First tick after 1000 ms, then every 1000 ms, for the REC time display.
                recordingTimer.schedule(new PeriodicTickTask(this, 0), 1000L, 1000L);
                if (emailNotify) startRecordingNow(true);
            }
        }
        handler.removeCallbacks(hideRecordingRunnable);
        handler.postDelayed(hideRecordingRunnable, motionDetection.threshold * 1000L);
    }
}
