/*
 * Runs an HTTP camera server on sockets passed to handleConnection, which answers pages and
 * commands and registers long-lived MJPEG, FLV, Opus and snapshot viewers in shared lists. Encoded
 * video enters through onAnnexBDispatch and onSend, and PCM audio through onAudioFrame, and each
 * is fanned out to those viewers and to RTSP, RTMP and SRT outputs. updateFormats picks H.264,
 * HEVC or AV1 per output, and the needs*Output and has*Clients checks combine those choices with
 * the client lists and publisher states. RTSP session state arrives through the IStatusCallback
 * methods, and rtspClients is guarded by locking the array itself. UI refreshes are posted to a
 * main-looper Handler, and the activity, Context and dialog are held only through weak references.
 */
package app.webcam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.opengl.EGLContext;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;
import android.webkit.MimeTypeMap;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.gallalio.android.OggOpus.Codec;
import com.gallalio.android.OpenH264.Encoder;
import com.gallalio.android.RTMPPublisher.FlvPublisher;
import com.gallalio.android.RTMPPublisher.ISendCallback;
import com.gallalio.android.RTMPPublisher.RTMPPublisher;
import com.gallalio.android.RTMPPublisher.SRTPublisher;
import com.gallalio.android.RTSPStreaming.IStatusCallback;
import com.gallalio.android.RTSPStreaming.RTSPStreaming;
import com.gallalio.android.WebCam.Activities.BaseServerActivity;
import com.gallalio.android.WebCam.Activities.SettingsActivity;
import com.gallalio.android.WebCam.PrefFragment.MainFragment;
import com.gallalio.android.WebCamPro.R;

import app.onvif.StringUtils;
import app.video.encoder.HwVideoEncoder;
import app.video.encoder.VideoEncoder;
import app.watermark.ConnectionHandler;
import app.watermark.PortProbeTask;
import app.watermark.SocketRequestReader;
import app.watermark.UpnpManager;

import app.webcam.listeners.ServerStartTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jmdns.JmDNS;

/**
 * Receives three kinds of callbacks: ISendCallback through onSend, ConnectionHandler through
 * handleConnection for each accepted socket, and IStatusCallback through onConnection, onPrepared
 * and onSessionCount. The public fields are shared by the encoder path, the request handler and
 * the dialog code, so changing the meaning of one field affects all three.
 */
public final class IpCameraServer implements ISendCallback, ConnectionHandler, IStatusCallback {
    /**
     * These are the default credentials. handleConnection asks for Basic authentication only while
     * both strings are non-empty, so clearing either one turns the password prompt off.
     */
    public String username = "admin";
    public String password = "admin";
    public JmDNS jmdns;

    /**
     * The activity is held weakly. The helpers below call get(), and when it returns null they
     * return an empty string or null, or do nothing.
     */
    public final WeakReference<Context> contextRef;
    public final SharedPreferences prefs;
    public final UpnpManager upnpManager;
    /**
     * Software H.264 encoder, used when the hardware AVC encoder is off or fails to start. A
     * nativeHandle of 0 means it holds no native encoder, and stopAvcEncoder relies on that.
     */
    public final Encoder h264Encoder;
    /**
     * There is one hardware encoder per output codec. The configure methods prepare each one with
     * the FrameDispatcher built for it (avcCallback, hevcCallback or av1Callback).
     */
    public final HwVideoEncoder avcEncoder = new HwVideoEncoder("video/avc");
    public final HwVideoEncoder hevcEncoder = new HwVideoEncoder("video/hevc");
    public final HwVideoEncoder av1Encoder = new HwVideoEncoder("video/av01");
    /**
     * configureAvc sets this from the hw_encoder preference and clears it when the size is
     * unsupported or the hardware encoder does not start, so afterwards it tells which H.264
     * encoder is in use.
     */
    public boolean hwEncoderEnabled = false;
    public int hwEncoderProfile = 1; // 对应baseline

    public boolean active = false;

    public int captureWidth = 640, captureHeight = 480;
    /**
     * Created empty. onAudioFrame initialises it on first use, which it detects by a nativeHandle
     * of 0.
     */
    public final Codec opusCodec = new Codec();

    /**
     * These are copy-on-write lists, so each sender loop iterates a snapshot. A session that
     * handleConnection adds mid-loop is served from the next frame, and removeAll on failed
     * sessions never disturbs a loop that is running.
     */
    public final CopyOnWriteArrayList<ClientSession> mjpegClients = new CopyOnWriteArrayList<>();
    public final CopyOnWriteArrayList<ClientSession> flvClients = new CopyOnWriteArrayList<>();
    public final CopyOnWriteArrayList<ClientSession> opusClients = new CopyOnWriteArrayList<>();
    /**
     * Holds bare sockets with no user agent or ready flag. They still count as clients in
     * hasClients.
     */
    public final CopyOnWriteArrayList<Socket> snapshotSockets = new CopyOnWriteArrayList<>();
    /**
     * RTSP sessions keyed by the id given to onConnection. Every access in this class synchronises
     * on the array itself, because SparseArray has no locking of its own.
     */
    public final SparseArray<ClientSession> rtspClients = new SparseArray<>();
    /**
     * Zero means there is no audio source. In that case onAudioFrame does nothing, /audio.opus
     * answers 404, and the FLV header is built without its audio flag.
     */
    public int audioSampleRate = 0, audioChannelCount = 0;
    /**
     * Holds the last size passed to updateFormats. startRtsp hands these values to the RTSP
     * publisher, so an RTSP start before any updateFormats call uses 0 by 0.
     */
    public int videoWidth = 0, videoHeight = 0;
    // Frame rate announced to SRT publishers (the camera delivers up to 30 frames a second).
    public int videoFrameRate = 30;
    public int jpegLength = 0;
    /**
     * Stays null when the Wi-Fi service was unavailable at construction.
     */
    public WifiManager.MulticastLock multicastLock;

    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * startServer sets this to null and fills it only when the device is on neither a hotspot nor
     * mobile data. The IP list is read from it under key 4.
     */
    public SparseArray addresses;
    /**
     * Scratch lists reused on every send to collect sessions whose write failed: onSend uses
     * failedClients and onAudioFrame uses staleClients. Each is cleared first, so leftovers from
     * an earlier call are not removed a second time.
     */
    public final ArrayList<ClientSession> failedClients = new ArrayList<>();
    public final ArrayList<ClientSession> pendingClients = new ArrayList<>();
    public final ArrayList<ClientSession> staleClients = new ArrayList<>();
    /**
     * Bound to the main looper, so runnables posted here run on the UI thread whichever thread
     * posts them. That covers notifyUpdate, scheduleDialogUpdate, the motion toggle and the
     * prepare timeout.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single FLV muxer shared by every HTTP FLV viewer. onAnnexBDispatch feeds it H.264 and
     * onAudioFrame feeds it AAC, and it is reset when FLV is on H.264 but no viewer is left.
     */
    public final FlvPublisher flvSink = new FlvPublisher();
    public volatile boolean running = false;

    /**
     * True when at least one RTMP publisher reports itself active; an empty list gives false.
     */
    public final boolean isRtmpActive() {
        for (RTMPPublisher rtmpPublisher : rtmpPublishers) {
            if (rtmpPublisher.isActive()) {
                return true;
            }
        }
        return false;
    }

    public final CopyOnWriteArrayList<RTMPPublisher> rtmpPublishers = new CopyOnWriteArrayList<>();

    /**
     * Follows the same rule as isRtmpActive, applied to the SRT publishers.
     */
    public final boolean isSrtActive() {
        for (SRTPublisher srtPublisher : srtPublishers) {
            if (srtPublisher.isActive()) {
                return true;
            }
        }
        return false;
    }

    public final CopyOnWriteArrayList<SRTPublisher> srtPublishers = new CopyOnWriteArrayList<>();

    /**
     * RTSP counts as active only while the streamer runs and either onPrepared has fired or at
     * least one session is open. onSessionCount(0) clears prepared, so the streamer can be running
     * while RTSP is inactive.
     */
    public final boolean isRtspActive() {
        if (rtspStreamer.isRunning()) {
            return prepared || sessionCount > 0;
        }
        return false;
    }

    public final RTSPStreaming rtspStreamer = new RTSPStreaming();
    /**
     * These are written from the RTSP status callbacks and read on the frame path, which is why
     * they are volatile.
     */
    public volatile int sessionCount = 0;
    public volatile boolean prepared = false;
    /**
     * updateFormats sets this from rtsp_format and forces it back to false when no HEVC encoder
     * supports the current size.
     */
    public boolean rtspHevc = false;

    /**
     * Output codec per destination: 0 is H.264, 1 is HEVC and 2 is AV1, as the labels in
     * buildServerInfo and the fallbacks in updateFormats show. RTSP uses the boolean rtspHevc
     * instead.
     */
    public int srtFormat = 0;
    public int rtmpFormat = 0;
    public int flvFormat = 0;
    /**
     * updateFormats clears this when the size changes. While it is true, the format preferences
     * are not read again.
     */
    public boolean formatsLoaded = false;

    /**
     * A reusable direct buffer for the Annex B to AVCC conversion. It is allocated on first need
     * and only ever replaced by a larger one.
     */
    public ByteBuffer avccBuffer = null;

    /**
     * Releases both H.264 paths, because configureAvc may have left either the software encoder or
     * the hardware one running. Each is released only while it still holds resources.
     */
    public final void stopAvcEncoder() {
        if (h264Encoder.nativeHandle != 0L) {
            h264Encoder.release();
        }
        if (avcEncoder.isRunning()) {
            avcEncoder.release();
        }
    }

    public final void stopHevcEncoder() {
        if (hevcEncoder.isRunning()) {
            hevcEncoder.release();
        }
    }

    /**
     * Reads the format preferences again only when the size changes or when formatsLoaded has
     * been cleared. Calling it again with the same size keeps the values already resolved.
     */
    public final void updateFormats(int width, int height) {
        if (videoWidth != width || videoHeight != height) {
            formatsLoaded = false;
        }
        videoWidth = width;
        videoHeight = height;
        if (!formatsLoaded) {
            formatsLoaded = true;
            // A missing or non-numeric preference gives 0, so a broken setting falls back to
            // H.264.
            rtmpFormat = AppUtils.parseIntOrDefault(0, prefs.getString("rtmp_format", "0"));
            srtFormat = AppUtils.parseIntOrDefault(0, prefs.getString("srt_format", "0"));
            flvFormat = AppUtils.parseIntOrDefault(0, prefs.getString("flv_format", "0"));
            // Only the exact string 1 selects HEVC for RTSP; any other value keeps H.264.
            rtspHevc = "1".equals(prefs.getString("rtsp_format", "0"));

            // 如果设置hevc但设备不支持，就自动改为h264
            if (rtmpFormat == 1 || srtFormat == 1 || flvFormat == 1 || rtspHevc) {
                // One size check covers every HEVC choice at once, including RTSP. An unsupported
                // size therefore moves all HEVC outputs to H.264 together.
                if (!VideoEncoder.supportsSize(width, height, "video/hevc")) {
                    if (rtmpFormat == 1) rtmpFormat = 0;
                    if (flvFormat == 1) flvFormat = 0;
                    if (srtFormat == 1) srtFormat = 0;
                    rtspHevc = false;
                }
            }

            // 如果设置AV1但设备不支持，就自动改为h264
            if (rtmpFormat == 2 || flvFormat == 2) {
                // Only RTMP and FLV are checked for AV1, matching needsAv1Output, which considers
                // only those two outputs. For example, rtmp_format 2 at a size the AV1 encoder
                // rejects leaves rtmpFormat at 0.
                if (!VideoEncoder.supportsSize(width, height, "video/av01")) {
                    if (rtmpFormat == 2) rtmpFormat = 0;
                    if (flvFormat == 2) flvFormat = 0;
                }
            }
        }
    }

    /**
     * One dispatcher per hardware encoder, built with the indices 0, 1 and 2. They are passed to
     * avcEncoder, hevcEncoder and av1Encoder in that order by the configure methods.
     */
    public final FrameDispatcher avcCallback = new FrameDispatcher(this, 0);
    public final FrameDispatcher hevcCallback = new FrameDispatcher(this, 1);
    public final FrameDispatcher av1Callback = new FrameDispatcher(this, 2);

    /**
     * A single thread, so the mDNS tasks queued by startServer run one at a time in the order they
     * were submitted.
     */
    public final ExecutorService mdnsExecutor = Executors.newSingleThreadExecutor();

    /**
     * Adds the RTMP and SRT publishers to hasClients. Opus listeners are counted neither here nor
     * in hasClients.
     */
    public final boolean hasAnyClient() {
        return hasClients() || isRtmpActive() || isSrtActive();
    }

    /**
     * Counts only consumers of AAC: MJPEG and snapshot viewers take no audio, and Opus listeners
     * are fed separately. This check decides whether onAudioFrame runs the AAC encoder.
     */
    public final boolean hasAudioClients() {
        return !flvClients.isEmpty() || isRtmpActive() || isSrtActive() || isRtspActive();
    }

    /**
     * Counts local viewers only: HTTP FLV, active RTSP, MJPEG and pending snapshot sockets.
     * Outgoing publishers are added in hasAnyClient.
     */
    public final boolean hasClients() {
        return !flvClients.isEmpty() || isRtspActive() || !mjpegClients.isEmpty() || !snapshotSockets.isEmpty();
    }

    /**
     * Sets up the software encoder's fields, the preferences and a multicast lock. It opens no
     * socket and starts no encoding.
     */
    public IpCameraServer(BaseServerActivity activity) {
        Encoder encoder = new Encoder();
        encoder.nativeHandle = 0L;
        // The software encoder starts with no native handle, a key-frame count of zero and no
        // previous key-frame time. configureAvc initialises it later.
        encoder.keyFrameCount = 0;
        encoder.keyFrameIntervalMs = 2000;
        encoder.lastKeyFrameTime = 0L;
        h264Encoder = encoder;
        contextRef = new WeakReference<>(activity);
        upnpManager = new UpnpManager(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The service is looked up through the application context rather than through the
        // activity itself.
        final WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            multicastLock = wifiManager.createMulticastLock("ipcamera_server_multicastLock");
            // With reference counting on, each acquire must be matched by its own release before
            // the lock is actually let go.
            multicastLock.setReferenceCounted(true);
        }
    }

    /**
     * Kept as fields so that the same instance can be cancelled with removeCallbacks before it is
     * posted again, as onPrepared does.
     */
    public final ServerTask prepareTimeoutTask = new ServerTask(this, 2);
    public final ServerTask refreshTask = new ServerTask(this, 4);

    /**
     * Fans one H.264 frame in Annex B form out to every H.264 consumer. SRT gets the Annex B
     * bytes, FLV and RTMP get an AVCC copy, and RTSP gets the AVCC copy when one was made and the
     * Annex B bytes otherwise. csd and csdLength carry the codec configuration passed to
     * startH264Stream on key frames.
     */
    public final void onAnnexBDispatch(final ByteBuffer buffer, final int length, final ByteBuffer csd,
                                       final int csdLength, final boolean isKeyFrame, final int width,
                                       final int height, final long timestampMs) {
        // A null buffer or a non-positive length is dropped before any consumer is touched.
        if (buffer == null || length <= 0) return;

        // SRT receives the Annex B data unchanged, and only when its format is H.264.
        if (isSrtActive() && srtFormat == 0) {
            for (SRTPublisher srtPublisher : srtPublishers) {
                srtPublisher.sendVideoPacket(buffer, length, timestampMs, isKeyFrame);
            }
        }

        // The AVCC conversion runs only when an H.264 FLV viewer or an H.264 RTMP publisher needs
        // it, and then only once per frame for all of them.
        boolean needRTMP = isRtmpActive() && rtmpFormat == 0;
        boolean needFLV = !flvClients.isEmpty() && flvFormat == 0;
        if (needFLV || needRTMP) {
            // When the buffer is too small it is replaced by one twice the input length; otherwise
            // it is reused. For example, a 40000-byte frame gives an 80000-byte buffer, which
            // later frames of up to 40000 bytes reuse.
            if (avccBuffer == null || avccBuffer.capacity() < length * 2) {
                avccBuffer = ByteBuffer.allocateDirect(length * 2);
            }
            // Returns the number of bytes written to avccBuffer, which every AVCC consumer below
            // uses as the packet length.
            int avccLength = RTMPPublisher.nativeAnnexToAVCC(buffer, length, avccBuffer);
            // With FLV set to H.264 but no viewer connected, the muxer is reset instead of fed.
            // This branch is also reached when only RTMP triggered the conversion.
            if (flvFormat == 0) {
                if (!flvClients.isEmpty()) {
                    // On each key frame the stream setup is sent again, with the codec data, size
                    // and audio parameters, before the frame itself.
                    if (isKeyFrame) {
                        flvSink.startH264Stream(csd, csdLength, width, height, audioSampleRate, audioChannelCount);
                    }
                    flvSink.sendH264Packet(avccBuffer, avccLength, timestampMs, isKeyFrame);
                } else {
                    flvSink.reset();
                }
            }
            if (needRTMP) {
                for (RTMPPublisher rtmpPublisher : rtmpPublishers) {
                    // Each publisher gets the same setup-then-packet sequence on key frames as the
                    // FLV muxer.
                    if (isKeyFrame) {
                        rtmpPublisher.startH264Stream(csd, csdLength, width, height, audioSampleRate, audioChannelCount);
                    }
                    rtmpPublisher.sendH264Packet(avccBuffer, avccLength, timestampMs, isKeyFrame);
                }
            }
            // When the AVCC copy exists and RTSP is on H.264, RTSP takes that copy and the method
            // returns early, skipping the Annex B send below. This way RTSP receives exactly one
            // of the two forms per frame.
            if (isRtspActive() && !rtspHevc) {
                rtspStreamer.sendH264AvccPacket(avccBuffer, avccLength, timestampMs, isKeyFrame);
                return;
            }
        }
        // Reached when no AVCC conversion was done, so RTSP takes the original Annex B data.
        if (isRtspActive() && !rtspHevc) {
            rtspStreamer.sendH264Packet(buffer, length, timestampMs, isKeyFrame);
        }
    }

    /**
     * Audio is handled only once audioSampleRate and audioChannelCount are both positive; here
     * they are passed to the audio encoders as their init parameters. Opus clients and the AAC
     * consumers (FLV, RTSP, RTMP, SRT) are fed independently.
     */
    public final void onAudioFrame(ByteBuffer buffer, int length) {
        if (audioSampleRate > 0 && audioChannelCount > 0) {
            // Encode audio for OPUS clients
            if (!opusClients.isEmpty()) {
                ((Buffer) buffer).position(0);
                // Initialize Codec if needed (first time)
                if (opusCodec.nativeHandle == 0L) {
                    // The Opus codec is created lazily, using the arguments in the order
                    // (audioChannelCount, audioSampleRate).
                    opusCodec.init(audioChannelCount, audioSampleRate);
                }
                // When encode returns null, no Opus listener is written to for this block.
                ByteBuffer opusBuffer = opusCodec.encode(buffer, length);
                if (opusBuffer != null) {
                    // The shared scratch list is cleared first, so only sockets that failed during
                    // this call are removed below.
                    ArrayList<ClientSession> toRemove = staleClients;
                    toRemove.clear();
                    for (ClientSession client : opusClients) {
                        try {
                            // Each listener's stream is wrapped in a fresh channel per block. A
                            // write failure closes that socket and queues the session for removal
                            // after the loop.
                            OutputStream os = client.socket.getOutputStream();
                            ((Buffer) opusBuffer).position(0);
                            WritableByteChannel ch = Channels.newChannel(os);
                            // A new listener gets the codec header once, before its first packet,
                            // and the ready flag records that it has been sent.
                            if (!client.ready) {
                                ch.write(opusCodec.getHeader());
                                client.ready = true;
                            }
                            ch.write(opusBuffer);
                            os.flush();
                        } catch (IOException e) {
                            toRemove.add(client);
                            try { client.socket.close(); } catch (IOException ignored) {}
                        }
                    }
                    // The list is changed and the UI notified only when a listener actually
                    // failed.
                    if (!toRemove.isEmpty()) {
                        opusClients.removeAll(toRemove);
                        notifyUpdate();
                    }
                }
            }

            // Encode AAC for FLV, RTSP, RTMP and SRT
            if (hasAudioClients()) {
                // The AAC encoder is shared by FLV, RTSP, RTMP and SRT. It is initialised with the
                // current sample rate and channel count the first time any of them needs audio.
                com.gallalio.android.Adts.Encoder aacEncoder = adtsEncoder;
                if (!aacEncoder.isInitialized()) {
                    aacEncoder.init(audioSampleRate, audioChannelCount);
                }
                ((Buffer) buffer).position(0);
                // One PCM block may produce zero or more AAC packets. poll is drained until it
                // returns null or an empty buffer.
                aacEncoder.encode(buffer, length);
                ByteBuffer aacBuffer = aacEncoder.poll();
                while (aacBuffer != null && aacBuffer.remaining() > 0) {
                    // Each consumer rewinds the packet to position 0 before reading remaining().
                    // If one consumer moves the position, the next still gets the whole packet.
                    if (!flvClients.isEmpty()) {
                        ((Buffer) aacBuffer).position(0);
                        flvSink.sendAdtsPacket(aacBuffer, aacBuffer.remaining());
                    }
                    if (isRtspActive()) {
                        ((Buffer) aacBuffer).position(0);
                        rtspStreamer.sendAudioPacket(aacBuffer, aacBuffer.remaining());
                    }
                    if (isRtmpActive()) {
                        ((Buffer) aacBuffer).position(0);
                        for (RTMPPublisher rtmpPublisher2 : rtmpPublishers) {
                            rtmpPublisher2.sendAdtsPacket(aacBuffer, aacBuffer.remaining());
                        }
                    }
                    if (isSrtActive()) {
                        ((Buffer) aacBuffer).position(0);
                        for (SRTPublisher srtPublisher2 : srtPublishers) {
                            srtPublisher2.sendAudioPacket(aacBuffer, aacBuffer.remaining());
                        }
                    }
                    aacBuffer = aacEncoder.poll();
                }
            }
        }
    }

    /**
     * Formats dates as weekday, day, month name, year, time and zone. The US locale keeps day and
     * month names in English whatever the device language.
     */
    public static final SimpleDateFormat httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

    /**
     * Filled from www/main.html on the first main-page request and reused while it is non-empty.
     */
    public String cachedMainPage;

    public ByteBuffer frameBuffer;

    public ByteBuffer hevcBuffer = null;

    public SocketAcceptThread acceptThread;

    /**
     * The AAC encoder behind onAudioFrame, which initialises it on first use.
     */
    public final com.gallalio.android.Adts.Encoder adtsEncoder = new com.gallalio.android.Adts.Encoder();

    /**
     * Streams an open file either as a full 200 response or as a single 206 byte range, based on
     * the request's Range header. The caller owns the socket; this method closes only the input
     * stream, and only for an unsatisfiable range. For a malformed or unsatisfiable range it
     * writes no response at all.
     */
    public static void serveRange(BufferedInputStream stream, long fileSize, OutputStream os, String contentType, SocketRequestReader request) throws IOException {
        String rangeHeader = request.getHeader("Range");
        long start;
        long end;
        // A header of six characters or fewer cannot hold more than the unit prefix, so it is
        // treated as absent.
        if (rangeHeader == null || rangeHeader.length() <= 6) {
            // No usable Range header: return the whole file
            os.write((
                "HTTP/1.0 200 OK\r\nServer: IP Camera Server from " + deviceInfo() + "\r\n" +
                "Connection: close\r\nMax-Age: 0\r\nExpires: 0\r\n" +
                "Date: " + httpDate() + "\r\n" +
                "Cache-Control: no-cache, private\r\nPragma: no-cache\r\n" +
                "Accept-Ranges: bytes\r\n" +
                "Content-Type: " + contentType + "\r\n" +
                "Content-Length: " + fileSize + "\r\n\r\n").getBytes());
            // The body is copied in 4096-byte chunks until end of stream. Content-Length is the
            // size the caller passed, not a count of the bytes read.
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                os.write(buffer, 0, n);
                os.flush();
            }
            return;
        }

        // Range: bytes=START-END, bytes=START-, or bytes=-SUFFIX
        String[] ranges = rangeHeader.split(",");
        // Only the first range of a comma-separated list is served.
        String range = ranges[0];
        // The first six characters are dropped as the unit prefix, leaving START-END, START- or
        // -SUFFIX.
        String spec = range.substring(6);
        String[] pair = spec.split("-");
        boolean valid;
        try {
            // split drops a trailing empty part. START- therefore arrives as one element, while
            // START-END and -SUFFIX arrive as two, with an empty first element marking the suffix
            // form.
            if (pair.length == 2) {
                start = pair[0].isEmpty() ? -1 : Long.parseLong(pair[0]);
                end = pair[1].isEmpty() ? -1 : Long.parseLong(pair[1]);
            } else if (pair[0].isEmpty()) {
                start = -1;
                end = -1;
            } else if (spec.startsWith("-")) {
                // bytes=-N → suffix only (last N bytes)
                start = -1;
                end = Long.parseLong(pair[0]);
            } else {
                start = Long.parseLong(pair[0]);
                end = -1;
            }
            // Suffix form: on a 1000-byte file, bytes=-100 gives start 900 and end 999.
            if (start == -1 && end != -1) {
                start = fileSize - end;
                end = fileSize - 1;
            } else if (end == -1 && start != -1) {
                end = fileSize - 1;
            }
            // A range is rejected when start is after end or either bound is negative. An end past
            // the file size is first clamped to the last byte.
            if (end >= fileSize) end = fileSize - 1;
            valid = !(start > end || start < 0 || end < 0);
        } catch (Exception e) {
            // A non-numeric bound ends the call without writing any response.
            return;
        }
        // Example: bytes=1200- on a 1000-byte file gives start 1200 and end 999, so the range is
        // invalid and nothing is sent.
        if (!valid) {
            stream.close();
            return;
        }

        byte[] buffer = new byte[8192];
        // remaining counts the range's bytes inclusively: 900..999 gives 100.
        long remaining = end - start + 1;
        // The input is advanced to the range start before the 206 header is written. The header's
        // Content-Range and Content-Length report the clamped bounds.
        stream.skip(start);
        os.write(("HTTP/1.0 206 Partial Content\r\nServer: IP Camera Server from " + deviceInfo() + "\r\n" +
            "Connection: close\r\nAccept-Ranges:bytes\r\n" +
            "Date: " + httpDate() + "\r\n" +
            "Cache-Control: no-cache, private\r\nPragma: no-cache\r\n" +
            "Content-Type: " + contentType + "\r\n" +
            "Content-Range:bytes " + start + "-" + end + "/" + fileSize + "\r\n" +
            "Content-Length: " + remaining + "\r\n\r\n").getBytes());
        // Each read is capped at the bytes still owed. A 20000-byte range reads 8192, then 8192,
        // then a final 3616, assuming every read is full.
        int readSize = remaining < buffer.length ? (int)remaining : buffer.length;
        while (remaining > 0) {
            int n = stream.read(buffer, 0, readSize);
            // A stream that ends before the range is complete ends the response early.
            if (n <= 0) return;
            os.write(buffer, 0, n);
            os.flush();
            remaining -= n;
            readSize = remaining < readSize ? (int)remaining : readSize;
        }
    }

    /**
     * Serves www/404.html when the asset can be read. When it cannot, or no Context is left, a
     * short inline body is used instead. Content-Length counts the body's bytes, not its
     * characters.
     */
    public final String notFoundResponse() {
        String body = "404 :(";
        try {
            AssetManager am = getAssetManager();
            if (am != null) {
                body = AppUtils.readStreamToString(am.open("www/404.html"));
            }
        } catch (Exception e) {}
        return "HTTP/1.0 404 NOT FOUND\r\nServer: IP Camera Server from " + deviceInfo()
            + "\r\nConnection: close\r\nMax-Age: 0\r\nExpires: 0"
            + "\r\nDate: " + httpDate()
            + "\r\nCache-Control: no-cache, private\r\nPragma: no-cache"
            + "\r\nContent-Type: text/html\r\nContent-Length: "
            + body.getBytes().length + "\r\n\r\n" + body + "\r\n\r\n";
    }

    /**
     * Builds the list items for the archive page, either from the configured save folder (a
     * DocumentFile tree) or, when none is set and scoped storage applies, from MediaStore. Images
     * link to /get/, videos to the /media/ player page, and motion clips to /media/md/.
     */
    public final String buildArchiveHtml() {
        Context ctx = contextRef.get();
        if (ctx == null) return "";
        StringBuilder sb = new StringBuilder(512);
        DocumentFile root = SettingsActivity.getSaveFolder(ctx);
        if (root != null) {
            DocumentFile mdDir = root.findFile("MD");
            boolean hasMd = mdDir != null && mdDir.exists();
            if (root.exists()) {
                // The heading count covers every entry in the folder, not only the files listed,
                // minus one for the MD directory. For example, five entries including MD show as
                // 4.
                SortableItem[] files = SortableItem.sortItems(root.listFiles());
                sb.append("<li><strong>");
                sb.append(getString(R.string.archives));
                sb.append(" (");
                int displayCount = files.length;
                if (hasMd) --displayCount;
                sb.append(displayCount);
                sb.append(")</strong></li>");
                for (SortableItem si : files) {
                    DocumentFile file = si.item;
                    String name = file.getName();
                    // Directories and nameless entries are skipped. Only names with the IPC_
                    // prefix and a .jpg suffix, or the IPS_ prefix and a .mp4 suffix, are listed.
                    if (!file.isFile() || name == null) continue;
                    if (name.endsWith(".jpg") && name.startsWith("IPC_")) {
                        if (file.canRead()) {
                            sb.append(StringUtils.concat(
                                "<li><a href=\"", "/get/" + Uri.encode(name), "\" target=\"_blank\">", name, "</a></li>"));
                        } else {
                            // An unreadable file is still listed, in bold, but its link leads
                            // nowhere.
                            sb.append("<li><a href=\"javascript:void(0)\"><strong>" + name + "</strong></a></li>");
                        }
                    } else if (name.endsWith(".mp4") && name.startsWith("IPS_")) {
                        if (file.canRead()) {
                            sb.append(StringUtils.concat(
                                "<li><a href=\"", "/media/" + Uri.encode(name), "\" target=\"_blank\">", name, "</a></li>"));
                        } else {
                            sb.append("<li><a href=\"javascript:void(0)\"><strong>" + name + "</strong></a></li>");
                        }
                    }
                }
            }
            if (mdDir != null && mdDir.exists()) {
                SortableItem[] files = SortableItem.sortItems(mdDir.listFiles());
                sb.append("<li><strong>");
                sb.append(getString(R.string.motion_detection));
                sb.append(" (");
                sb.append(files.length);
                sb.append(")</strong></li>");
                for (SortableItem si : files) {
                    DocumentFile file = si.item;
                    String name = file.getName();
                    if (!file.isFile() || name == null) continue;
                    if (name.endsWith(".mp4") && name.startsWith("IPS_")) {
                        if (file.canRead()) {
                            sb.append(StringUtils.concat(
                                "<li><a href=\"", "/media/md/" + Uri.encode(name), "\" target=\"_blank\">", name, "</a></li>"));
                        } else {
                            sb.append("<li><a href=\"javascript:void(0)\"><strong>" + name + "</strong></a></li>");
                        }
                    }
                }
            }
        } else if (AppUtils.requiresScopedStorage(ctx)) {
            // In the scoped-storage branch, motion clips are told apart by a relative path
            // starting with DCIM/IPCamera/MD, and the headings carry no counts.
            ArrayList<MediaStoreItem> videoList = AppUtils.listVideoFiles(ctx,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            ArrayList<MediaStoreItem> imageList = AppUtils.listVideoFiles(ctx,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            sb.append("<li><strong>");
            sb.append(getString(R.string.archives));
            sb.append("</strong></li>");
            for (MediaStoreItem item : imageList) {
                String name = item.displayName;
                sb.append(StringUtils.concat(
                    "<li><a href=\"", "/get/" + Uri.encode(name), "\" target=\"_blank\">", name, "</a></li>"));
            }
            for (MediaStoreItem item : videoList) {
                if (item.relativePath.startsWith("DCIM/IPCamera/MD")) continue;
                String name = item.displayName;
                sb.append(StringUtils.concat(
                    "<li><a href=\"", "/media/" + Uri.encode(name), "\" target=\"_blank\">", name, "</a></li>"));
            }
            sb.append("<li><strong>");
            sb.append(getString(R.string.motion_detection));
            sb.append("</strong></li>");
            for (MediaStoreItem item : videoList) {
                if (!item.relativePath.startsWith("DCIM/IPCamera/MD")) continue;
                String name = item.displayName;
                sb.append(StringUtils.concat(
                    "<li><a href=\"", "/media/md/" + Uri.encode(name), "\" target=\"_blank\">", name, "</a></li>"));
            }
        }
        // An empty result becomes a single placeholder item.
        if (sb.length() <= 0) {
            sb.append("<li><a href=\"javascript:void(0)\"><strong>...</strong></a></li>");
        }
        return sb.toString();
    }

    /**
     * Builds the HTML server-info block: battery level and charging source, then one list per
     * stream type showing each client's address and HTML-escaped user agent. With no client at all
     * it returns a plain no-client line plus the battery text instead.
     */
    public final String buildServerInfo() {
        StringBuilder sb = new StringBuilder(1024);
        String batteryText = "";
        Context ctx = contextRef.get();
        if (ctx != null) {
            // Registering a null receiver for the sticky battery broadcast returns the last
            // battery intent without subscribing to later ones.
            Intent battery = ctx.registerReceiver(null,
                new IntentFilter("android.intent.action.BATTERY_CHANGED"));
            if (battery != null) {
                int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                String charging = "NO";
                if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                    int plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                    if (plugged == BatteryManager.BATTERY_PLUGGED_AC) charging = "AC";
                    else if (plugged == BatteryManager.BATTERY_PLUGGED_USB) charging = "USB";
                    else charging = "YES";
                }
                // The percentage is level times 100 divided by scale, in integer arithmetic. For
                // example, level 45 with scale 50 gives 90.
                batteryText = getFormattedString(R.string.battery_status,
                    battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
                        / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100),
                    charging);
            }
        }
        sb.append("<p><strong>");
        // The total counts MJPEG, FLV and Opus viewers plus open RTSP sessions. Snapshot requests
        // and publishers are left out.
        sb.append(getFormattedString(R.string.client,
            mjpegClients.size() + flvClients.size() + opusClients.size() + sessionCount));
        sb.append("  ");
        sb.append(batteryText);
        sb.append("</strong></p><p>MJPEG</p><ul class=\"list-group\">");
        for (ClientSession s : mjpegClients) {
            sb.append("<li class=\"list-group-item\"><h4>");
            sb.append(getFormattedString(R.string.client_info, htmlText(s.getDisplayName())));
            sb.append("</h4><p>");
            sb.append(htmlText(s.userAgent));
            sb.append("</p></li>");
        }
        sb.append("</ul><p>FLV (");
        // A format code other than 0, 1 or 2 leaves the FLV label empty.
        if (flvFormat == 0) {
            sb.append("H.264");
        } else if (flvFormat == 1) {
            sb.append("HEVC");
        } else if (flvFormat == 2) {
            sb.append("AV1");
        }
        sb.append(")</p><ul class=\"list-group\">");
        for (ClientSession s : flvClients) {
            sb.append("<li class=\"list-group-item\"><h4>");
            sb.append(getFormattedString(R.string.client_info, htmlText(s.getDisplayName())));
            sb.append("</h4><p>");
            sb.append(htmlText(s.userAgent));
            sb.append("</p></li>");
        }
        sb.append("</ul><p>OPUS</p><ul class=\"list-group\">");
        for (ClientSession s : opusClients) {
            sb.append("<li class=\"list-group-item\"><h4>");
            sb.append(getFormattedString(R.string.client_info, htmlText(s.getDisplayName())));
            sb.append("</h4><p>");
            sb.append(htmlText(s.userAgent));
            sb.append("</p></li>");
        }
        sb.append("</ul>");
        // The RTSP list appears only while the streamer runs. It is read through getRtspClients,
        // which copies the sessions under the lock.
        if (rtspStreamer.isRunning()) {
            sb.append("<p>RTSP (");
            sb.append(rtspHevc ? "HEVC" : "H.264");
            sb.append(")</p><ul class=\"list-group\">");
            for (ClientSession s : getRtspClients()) {
                sb.append("<li class=\"list-group-item\"><h4>");
                sb.append(getFormattedString(R.string.client_info, htmlText(s.getDisplayName())));
                sb.append("</h4><p>");
                sb.append(htmlText(s.userAgent));
                sb.append("</p></li>");
            }
            sb.append("</ul>");
        }
        // Uses the same total as the heading. When it is zero, the HTML built so far is discarded.
        if (mjpegClients.size() + flvClients.size() + opusClients.size() + sessionCount == 0) {
            return getString(R.string.no_client) + "  " + batteryText;
        }
        return sb.toString();
    }

    /**
     * Builds list items from the size choices the activity reports. The entry whose index equals
     * delegate.b is marked with data-sel and does nothing when clicked; every other entry calls
     * onItemClick with size followed by its index. With no activity the result is empty.
     */
    public final String buildSizeList() {
        StringBuilder sb = new StringBuilder(256);
        ActionBarProvider provider = (ActionBarProvider) AppUtils.getWeakReferent(activityRef);
        if (provider != null) {
            androidx.appcompat.app.k_2 delegate = provider.getSizeChoices();
            String[] entries = (String[]) delegate.c;
            for (int i = 0; i < entries.length; i++) {
                String sz = entries[i];
                if (i == delegate.b) {
                    sb.append("<li><a href=\"#\" data-sel=\"yes\" onclick=\"return false;\"><strong>"
                        + sz + "</strong></a></li>");
                } else {
                    sb.append("<li><a href=\"#\" onclick=\"return onItemClick('size"
                        + i + "')\">" + sz + "</a></li>");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Shows the per-protocol counts in an AlertDialog, with the RTSP line only while the streamer
     * runs. Any dialog tracked in dialogRef is dismissed first, so only one dialog is tracked at a
     * time.
     */
    public final void showConnectedClientsDialog(Context ctx) {
        ArrayList<String> names = new ArrayList<>();
        names.add("MJPEG: " + mjpegClients.size());
        if (flvFormat == 0) {
            names.add("FLV (H.264): " + flvClients.size());
        } else if (flvFormat == 1) {
            names.add("FLV (HEVC): " + flvClients.size());
        } else if (flvFormat == 2) {
            names.add("FLV (AV1): " + flvClients.size());
        }
        names.add("OPUS: " + opusClients.size());
        if (rtspStreamer.isRunning()) {
            names.add((rtspHevc ? "RTSP (HEVC): " : "RTSP (H.264): ") + sessionCount);
        }

        String[] items = new String[names.size()];
        names.toArray(items);
        final String[] finalItems = items;

        AlertDialog dialog = new AlertDialog.Builder(ctx)
            .setTitle(R.string.client_connected)
            .setPositiveButton(android.R.string.ok, null)
            .setItems(items, new DialogClickListener(this, ctx, finalItems, 0))
            .create();

        dismissDialog();
        dialogRef = new WeakReference<>(dialog);
        dialog.show();
    }

    /**
     * Shows one two-line row per client, with the address above the user agent. An empty list only
     * shows a toast. The list is raw, and each element is cast to ClientSession.
     */
    public static void showClientDialog(IpCameraServer server, Context ctx, List clients, String title) {
        if (clients.isEmpty()) {
            Toast.makeText(ctx, R.string.no_client, Toast.LENGTH_LONG).show();
            return;
        }

        ArrayList<Map<String, String>> dialogItems = new ArrayList<Map<String, String>>();
        for (ClientSession client : (List<ClientSession>) clients) {
            HashMap<String, String> item = new HashMap<>();
            item.put("address", client.getDisplayName());
            item.put("useragent", client.userAgent);
            dialogItems.add(item);
        }
        // The map keys address and useragent are bound to the two text views of the platform's
        // two-line list item layout.
        SimpleAdapter adapter = new SimpleAdapter(ctx, dialogItems, android.R.layout.simple_list_item_2,
            new String[]{"address", "useragent"}, new int[]{android.R.id.text1, android.R.id.text2});

        AlertDialog dialog = new AlertDialog.Builder(ctx)
            .setTitle(title)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(R.string.back, new com.gallalio.android.WebCam.PrefFragment.DialogClickListener(server, 3, ctx))
            .setAdapter(adapter, null)
            .create();
        dialog.getListView().setOnItemClickListener(new androidx.appcompat.app.e(server, 1, dialogItems));
        // Replaces any tracked dialog, as showConnectedClientsDialog does.
        server.dismissDialog();
        server.dialogRef = new WeakReference<>(dialog);
        dialog.show();
    }

    /**
     * True when any consumer needs H.264: an FLV viewer, RTMP publisher or SRT publisher set to
     * format 0, or RTSP without HEVC.
     */
    public final boolean needsH264Output() {
        return (!flvClients.isEmpty() && flvFormat == 0)
            || (isRtmpActive() && rtmpFormat == 0)
            || (isRtspActive() && !rtspHevc)
            || (isSrtActive() && srtFormat == 0);
    }

    /**
     * Uses the same rule with format 1 and RTSP set to HEVC.
     */
    public final boolean needsHevcOutput() {
        return (isRtspActive() && rtspHevc)
            || (isSrtActive() && srtFormat == 1)
            || (isRtmpActive() && rtmpFormat == 1)
            || (!flvClients.isEmpty() && flvFormat == 1);
    }

    /**
     * AV1 is checked only for RTMP and FLV; RTSP and SRT never count toward it.
     */
    public final boolean needsAv1Output() {
        return (isRtmpActive() && rtmpFormat == 2)
            || (!flvClients.isEmpty() && flvFormat == 2);
    }

    /**
     * The port preferences are stored as strings. A missing or non-numeric value gives 8554 for
     * RTSP and 8081 for HTTP.
     */
    public final int getRtspPort() {
        return AppUtils.parseIntOrDefault(8554, prefs.getString("RtspPort", "8554"));
    }

    public final int getHttpPort() {
        return AppUtils.parseIntOrDefault(8081, prefs.getString("Port", "8081"));
    }

    /**
     * Toggles the RTSP server. A running server is stopped and a task for its port is queued on
     * the UPnP executor; otherwise the server is started with the current credentials, size and
     * audio format. Session tracking is reset first either way, and the UI is notified at the end.
     */
    public final void startRtsp() {
        synchronized (rtspClients) { rtspClients.clear(); }
        sessionCount = 0;
        prepared = false;
        int rtspPort = getRtspPort();
        if(rtspStreamer.isRunning()) {
            upnpManager.executor.execute(new androidx.emoji2.text.j_2(rtspPort, 3, upnpManager));
            rtspStreamer.stopPublish();
        } else {
            Context ctx = contextRef.get();
            if(ctx != null) {
                // On success, startServer runs again; it now sees the RTSP server running and also
                // probes the RTSP port over UPnP. On failure a toast is shown.
                if (rtspStreamer.startPublish(serverName, username, password, rtspPort, videoWidth, videoHeight, audioSampleRate, audioChannelCount, rtspHevc)) {
                    startServer();
                } else {
                    Toast.makeText(ctx, R.string.rtsp_unable_start, Toast.LENGTH_LONG).show();
                }
            }
        }
        notifyUpdate();
    }

    /**
     * Handles one accepted socket: reads the request, answers a policy request, checks Basic
     * authentication, then routes by method and path. The streaming paths (/video, /live.flv,
     * /audio.opus and /snapshot.jpg) keep the socket open by adding it to a client list. The other
     * paths reply and close it. IOExceptions end the request silently.
     */
    @Override
    public final void handleConnection(Socket socket) {
        try {
            // No-delay sends small stream writes at once, and the ten-second read timeout stops a
            // silent client from blocking while the request is read.
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(10000);
            socket.setKeepAlive(true);
            final OutputStream os = socket.getOutputStream();
            final InputStream is = socket.getInputStream();
            final SocketRequestReader request = new SocketRequestReader(is);
            request.readRequest();

            if (request.policyRequest) {
                // Flash cross-domain policy request
                os.write(("<?xml version=\"1.0\" ?>\n" +
                    "<cross-domain-policy>\n" +
                    "    <site-control permitted-cross-domain-policies=\"master-only\" />\n" +
                    "    <allow-access-from domain=\"*\" to-ports=\"*\" />\n" +
                    "    <allow-http-request-headers-from domain=\"*\" headers=\"*\" />\n" +
                    "</cross-domain-policy>").getBytes());
                os.flush();
                socket.close();
                return;
            } else {
                final boolean requireUsername = !username.isEmpty() && !password.isEmpty();
                if (requireUsername) {
                    String authorization = request.getHeader("Authorization");
                    String str = username + ":" + password;
                    // The expected header is built in full; only the scheme name is compared
                    // ignoring case, the encoded credentials must match exactly.
                    // NO_WRAP keeps long credentials on one line, as clients send them.
                    String base64 = "Basic " + Base64.encodeToString(str.getBytes(), Base64.NO_WRAP);
                    if (authorization == null || !authorization.regionMatches(true, 0, base64, 0, 6) || !authorization.substring(6).equals(base64.substring(6))) {
                        // A failed check answers 401 with a Basic challenge and closes the socket
                        // before the path is looked at.
                        os.write(("HTTP/1.0 401 Authorization Required\r\nServer: IP Camera Server from " + deviceInfo() + "\r\n" +
                            "WWW-Authenticate: Basic realm=\"IP Camera Server from " + deviceInfo() + "\"\r\n\r\n").getBytes());
                        socket.close();
                        return;
                    }
                }
            }

            String str = request.path;
            // PUT is accepted only for /put_voice with an audio/m4a Content-Type and a
            // Content-Length. Any other PUT is closed without a reply.
            boolean put = request.method.equalsIgnoreCase("PUT");
            Reference<Context> ref = contextRef;
            if (put) {
                String contentLen = request.getHeader("Content-Length");
                String contentType = request.getHeader("Content-Type");
                if(contentLen == null || contentType == null || !contentType.equalsIgnoreCase("audio/m4a") || !str.equalsIgnoreCase("/put_voice")) {
                    socket.close();
                    return;
                }
                try {
                    int remaining = Integer.parseInt(contentLen);
                    Context context = ref.get();
                    // A body of 512 bytes or fewer, or a lost Context, gets the socket closed with
                    // no reply.
                    if(remaining > 512 && context != null) {
                        // The upload is saved in the cache directory under a name built from the
                        // current date and time, to the second.
                        String fileName = new SimpleDateFormat("yyyy-MM-dd.HH.mm.ss", Locale.US).format(new Date()) + ".m4a";
                        File file = new File(context.getCacheDir().getPath() + "/" + fileName);
                        FileOutputStream out = new FileOutputStream(file);
                        byte[] buf = new byte[4096];
                        // Copies until the declared length is used up or a read returns nothing. A
                        // body shorter than declared is kept as far as it arrived.
                        int len = request.read(buf);
                        while (len > 0) {
                            out.write(buf, 0, len);
                            remaining -= len;
                            if(remaining > 0) {
                                len = request.read(buf);
                            } else {
                                break;
                            }
                        }
                        out.close();
                        // The client gets OK and the socket is closed before playback starts, so
                        // the request does not wait for the audio.
                        String fin = "OK";
                        os.write(httpHeader(fin.getBytes().length, "text/plain").getBytes());
                        os.write(fin.getBytes());
                        os.flush();
                        socket.close();
                        // Any clip still held is released before the new player is created, so
                        // only one uploaded clip plays at a time.
                        if(mediaPlayer != null) {
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                        mediaPlayer = MediaPlayer.create(context, Uri.fromFile(file));
                        mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(this, file));
                        mediaPlayer.start();
                        return;
                    }
                    socket.close();
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            try {
                // From here on, only GET with a non-empty path is served.
                if(!request.method.equalsIgnoreCase("GET") || str == null || str.length() == 0) {
                    socket.close();
                    return;
                }
                String requestTarget = str;
                // Routing compares the lower-cased path, while requestTarget keeps the original
                // case for file names and for the exact /size check.
                String path = requestTarget.toLowerCase();
                // A bare / is routed by what the client accepts. application/ogg gets the Opus
                // stream; a browser (Accept containing text/html, or a User-Agent starting with
                // mozilla/) gets the main page; anything else gets the MJPEG stream.
                if (path.equals("/")) {
                    String accept = request.getHeader("Accept");
                    String ua = request.getHeader("User-Agent");
                    if ("application/ogg".equals(accept)) {
                        path = "/audio.opus";
                    } else {
                        boolean isBrowser = (accept != null && accept.contains("text/html"))
                            || (ua != null && ua.toLowerCase().startsWith("mozilla/"));
                        if (!isBrowser) {
                            path = "/video";
                        }
                    }
                }

                // /, /index and /main.html all fall through to the main page branch at the end.
                if (!path.equals("/") && !path.equals("/index") && !path.equals("/main.html")) {
                    boolean isVideo = path.equals("/video");
                    CopyOnWriteArrayList<ClientSession> mjpegClients = this.mjpegClients;
                    // The multipart header is written now and the socket joins mjpegClients
                    // without being closed; nothing more is written to it here.
                    if (isVideo) {
                        os.write((
                            "HTTP/1.0 200 OK\r\nServer: IP Camera Server from " + deviceInfo() + "\r\n" +
                            "Connection: close\r\nMax-Age: 0\r\nExpires: 0\r\n" +
                            "Cache-Control: no-cache, private\r\n" +
                            "Access-Control-Allow-Origin: *\r\n" +
                            "Date: " + httpDate() + "\r\n" +
                            "Pragma: no-cache\r\n" +
                            "Content-Type: multipart/x-mixed-replace; boundary=--BoundaryString\r\n\r\n").getBytes());
                        mjpegClients.add(new ClientSession(socket, request.getHeader("User-Agent")));
                        notifyUpdate();
                        return;
                    }

                    CopyOnWriteArrayList<ClientSession> flvClients = this.flvClients;
                    // An FLV viewer gets the HTTP header and the FLV file header at once. onSend
                    // then holds back media for it until a call with bl set, and writes the codec
                    // setup buffers before its first frame.
                    if (path.equals("/live.flv")) {
                        os.write((
                            "HTTP/1.1 200 OK\r\nServer: IP Camera Server from " + deviceInfo() + "\r\n" +
                            "Connection: Keep-Alive\r\n" +
                            "Access-Control-Allow-Origin: *\r\n" +
                            "Date: " + httpDate() + "\r\n" +
                            "Content-Type: video/x-flv\r\n\r\n").getBytes());
                        // The FLV header's flag depends on whether audio is available, which is
                        // when audioSampleRate times audioChannelCount is non-zero.
                        byte[] header = FlvPublisher.buildFlvHeader(audioSampleRate * audioChannelCount > 0);
                        os.write(header);
                        os.flush();
                        flvClients.add(new ClientSession(socket, request.getHeader("User-Agent")));
                        notifyUpdate();
                    } else if (path.equals("/audio.opus")) {
                        // Without an audio source, the Opus stream is refused with a 404.
                        if (audioSampleRate == 0 || audioChannelCount == 0) {
                            os.write(notFoundResponse().getBytes());
                            os.flush();
                            socket.close();
                            return;
                        }
                        os.write((
                            "HTTP/1.0 200 OK\r\nServer: IP Camera Server from " + deviceInfo() + "\r\n" +
                            "Connection: close\r\n" +
                            "Access-Control-Allow-Origin:*\r\n" +
                            "Expires: -1\r\nCache-Control: no-store, no-cache, must-revalidate, pre-check=0, post-check=0, max-age=0\r\n" +
                            "Pragma: no-cache\r\nContent-Type:application/ogg\r\n\r\n").getBytes());
                        opusClients.add(new ClientSession(socket, request.getHeader("User-Agent")));
                        notifyUpdate();
                    } else if (path.equals("/snapshot.jpg")) {
                        // The socket is queued in snapshotSockets and left open; nothing is
                        // written to it here.
                        snapshotSockets.add(socket);
                        notifyUpdate();
                    } else if (path.equals("/serverinfo")) {
                        String txt = buildServerInfo();
                        os.write(httpHeader(txt.getBytes().length, "text/plain").getBytes());
                        os.write(txt.getBytes());
                        os.flush();
                        socket.close();
                    } else if (path.equals("/getsnapshot")) {
                        // When the activity is gone the reply is empty: nothing is written before
                        // the socket closes.
                        ActionBarProvider provider = (ActionBarProvider) AppUtils.getWeakReferent(activityRef);
                        if (provider != null) {
                            String snapshotPath = ((BaseServerActivity)provider).startRecordingDefault();
                            snapshotPath = getString(R.string.snapshot) + " " + snapshotPath;
                            os.write(httpHeader(snapshotPath.getBytes().length, "text/plain").getBytes());
                            os.write(snapshotPath.getBytes());
                        }
                        os.flush();
                        socket.close();
                    } else if (path.equals("/get_motion_status")) {
                        String state = "";
                        ActionBarProvider provider = (ActionBarProvider) AppUtils.getWeakReferent(activityRef);
                        if (provider != null) {
                            state = Integer.toString(((BaseServerActivity)provider).getMotionStatus());
                        }
                        os.write(httpHeader(state.getBytes().length, "text/plain").getBytes());
                        os.write(state.getBytes());
                        os.flush();
                        socket.close();
                    } else if (path.equals("/toggle_motion")) {
                        // The toggle is posted to the main thread, and the request is answered at
                        // once with an empty body, so the reply does not report the new state.
                        handler.post(new ServerTask(this, 3));
                        String toggleState = "";
                        os.write(httpHeader(toggleState.getBytes().length, "text/plain").getBytes());
                        os.write(toggleState.getBytes());
                        os.flush();
                        socket.close();
                    } else if (path.equals("/light")) {
                        String reply = "";
                        // This command, like camera switching and size changes, is refused when
                        // MJPEG and FLV viewers together number more than one.
                        if (mjpegClients.size() + flvClients.size() > 1) {
                            reply = getString(R.string.more_than_one_client);
                        } else {
                            ActionBarProvider provider = (ActionBarProvider) AppUtils.getWeakReferent(activityRef);
                            if (provider != null) {
                                reply = ((BaseServerActivity)provider).requestFlashToggle();
                            }
                        }
                        os.write(httpHeader(reply.getBytes().length, "text/plain").getBytes());
                        os.write(reply.getBytes());
                        os.flush();
                        socket.close();
                    } else if (path.equals("/camswitch")) {
                        String reply = "";
                        if (mjpegClients.size() + flvClients.size() > 1) {
                            reply = getString(R.string.more_than_one_client);
                        } else {
                            ActionBarProvider provider = (ActionBarProvider) AppUtils.getWeakReferent(activityRef);
                            if (provider != null) {
                                reply = ((BaseServerActivity)provider).requestSwitchCamera();
                            }
                        }
                        os.write(httpHeader(reply.getBytes().length, "text/plain").getBytes());
                        os.write(reply.getBytes());
                        os.flush();
                        socket.close();
                    } else {
                        if (path.startsWith("/size")) {
                            String msg;
                            // The exact path /size returns the list of sizes, while /sizeN selects
                            // entry N.
                            if (requestTarget.equals("/size")) {
                                msg = buildSizeList();
                                os.write(httpHeader(msg.getBytes().length, "text/plain").getBytes());
                                os.write(msg.getBytes());
                                os.flush();
                                socket.close();
                                return;
                            }
                            if (mjpegClients.size() + flvClients.size() > 1) {
                                msg = getString(R.string.more_than_one_client);
                            } else {
                                try {
                                    // The text after /size is parsed as the index, so /size2 gives
                                    // 2. A non-numeric suffix fails to parse and answers
                                    // send_cmd_failed, and so does an upper-case /SIZE, which
                                    // leaves an empty suffix.
                                    int sizeIndex = Integer.parseInt(requestTarget.substring(5));
                                    ActionBarProvider provider = (ActionBarProvider) AppUtils.getWeakReferent(activityRef);
                                    msg = provider != null ? ((BaseServerActivity)provider).setClientCount(sizeIndex) : "";
                                } catch (Exception ex) {
                                    msg = getString(R.string.send_cmd_failed);
                                }
                            }
                            os.write(httpHeader(msg.getBytes().length, "text/plain").getBytes());
                            os.write(msg.getBytes());
                            os.flush();
                            socket.close();
                            return;
                        }
                        if (path.equals("/getarchives")) {
                            String archiveHtml = buildArchiveHtml();
                            os.write(httpHeader(archiveHtml.getBytes().length, "text/plain").getBytes());
                            os.write(archiveHtml.getBytes());
                            os.flush();
                            socket.close();
                        } else if (path.startsWith("/get/ipc_")) {
                            try {
                                serveFile(Uri.decode(requestTarget.substring(requestTarget.lastIndexOf("/"))), os, "image/jpeg", request);
                            } catch (Exception ex) {
                            } finally {
                                os.flush();
                                socket.close();
                            }
                        } else if (path.startsWith("/get/ips_")) {
                            try {
                                serveFile(Uri.decode(requestTarget.substring(requestTarget.lastIndexOf("/"))), os, "video/mp4", request);
                            } catch (Exception ex) {
                            } finally {
                                os.flush();
                                socket.close();
                            }
                        } else if (path.startsWith("/get/md/ips_")) {
                            try {
                                // Motion clips get /MD prepended, so /get/md/IPS_2.mp4 becomes
                                // /MD/IPS_2.mp4.
                                serveFile("/MD" + Uri.decode(requestTarget.substring(requestTarget.lastIndexOf("/"))), os, "video/mp4", request);
                            } catch (Exception ex) {
                            } finally {
                                os.flush();
                                socket.close();
                            }
                        } else if (path.startsWith("/media/")) {
                            try {
                                InputStream is2 = getAssetManager().open("www/VideoTemplete.html");
                                String filename = requestTarget.substring(requestTarget.lastIndexOf("/") + 1);
                                String filePath = requestTarget.replace("/media/", "/get/");
                                String index = AppUtils.readStreamToString(is2);
                                String tmpstr = index.replace("%%TITLE%%", htmlText(Uri.decode(filename)))
                                    .replace("%%VIDEOURL%%", htmlText(filePath))
                                    .replace("%%VIDEOURLENC%%", htmlText(filePath))
                                    .replace("%%SNAPSHOTLIST%%", getString(R.string.archives))
                                    .replace("%%CP%%", getFormattedString(R.string.cp, Calendar.getInstance().get(Calendar.YEAR)))
                                    .replace("%%APPURL%%", "https://play.google.com/store/apps/details?id=com.gallalio.android.WebCamPro")
                                    .replace("%%APP%%", getString(R.string.app_name));
                                os.write(httpHeader(tmpstr.getBytes().length, "text/html").getBytes());
                                os.write(tmpstr.getBytes());
                                os.flush();
                                socket.close();
                            } catch (Exception ex) {
                            } finally {
                                os.flush();
                                socket.close();
                            }
                        } else {
                            try {
                                // Any other path is looked up as a bundled asset under www:
                                // /js/app.js lists www/js and looks for app.js there. Only a name
                                // found in that listing with a known MIME type is served; anything
                                // else gets the 404 page.
                                int separatorPosition = requestTarget.lastIndexOf("/");
                                String folder = requestTarget.substring(0, separatorPosition);
                                String filename = requestTarget.substring(separatorPosition + 1);
                                String mime = null;
                                String[] files = getAssetManager().list("www" + folder);
                                if(files != null) {
                                    for (String file : files) {
                                        if (file.equals(filename)) {
                                            mime = getMimeType(file);
                                            break;
                                        }
                                    }
                                }
                                if(mime != null) {
                                    String assetPath = "www" + folder + "/" + filename;
                                    InputStream is2 = getAssetManager().open(assetPath);
                                    // Content-Length comes from available(), the number of bytes
                                    // the asset stream reports as readable without blocking.
                                    os.write(httpHeader(is2.available(), mime).getBytes());
                                    int n;
                                    byte[] buf = new byte[4096];
                                    for(n = is2.read(buf); n != -1; n = is2.read(buf)) {
                                        os.write(buf, 0, n);
                                        os.flush();
                                    }
                                } else {
                                    os.write(notFoundResponse().getBytes());
                                }
                            } catch (Exception ex) {
                            } finally {
                                os.flush();
                                socket.close();
                            }
                        }
                    }
                } else {
                    // The main page is built once, with localized strings and the server name, and
                    // reused afterwards.
                    if(TextUtils.isEmpty(cachedMainPage)) {
                        try {
                            Context ctx = contextRef.get();
                            if(ctx != null) {
                                cachedMainPage = AppUtils.readStreamToString(ctx.getAssets().open("www/main.html"))
                                    .replace("%%TITLE%%", serverName)
                                    .replace("%%SNAPSHOT%%", getString(R.string.snapshot))
                                    .replace("%%SNAPSHOTLIST%%", getString(R.string.archives))
                                    .replace("%%SVRINFO%%", getString(R.string.svr_info))
                                    .replace("%%SIZE%%", getString(R.string.size))
                                    .replace("%%ROTATE%%", getString(R.string.rotate))
                                    .replace("%%MOTIONDETECTION%%", getString(R.string.motion_detection))
                                    .replace("%%MOTIONDETECTIONON%%", getString(R.string.turn_on_motion_detection))
                                    .replace("%%MOTIONDETECTIONOFF%%", getString(R.string.turn_off_motion_detection))
                                    .replace("%%MOTIONDETECTIONPROMPT%%", getFormattedString(R.string.motion_detection_prompt, prefs.getInt("motion_timeout", 15)))
                                    .replace("%%LIGHT%%", getString(R.string.light))
                                    .replace("%%SWITCH%%", getString(R.string.cam_switch))
                                    .replace("%%CP%%", getFormattedString(R.string.cp, Calendar.getInstance().get(Calendar.YEAR)))
                                    .replace("%%APPURL%%", "https://play.google.com/store/apps/details?id=com.gallalio.android.WebCamPro")
                                    .replace("%%APP%%", getString(R.string.app_name));
                            }
                        } catch (IOException ex) {}
                    }
                    os.write(httpHeader(cachedMainPage.getBytes().length, "text/html").getBytes());
                    os.write(cachedMainPage.getBytes());
                    os.flush();
                    socket.close();
                }
            } catch (IOException ex) {

            }
        } catch (IOException ex2) {

        }
    }

    /**
     * RTSP reports each session as opened (bl true) or closed. Open sessions are stored by id with
     * their host and name and no socket, so they appear in the server-info page.
     */
    @Override
    public final void onConnection(int id, String host, String name, boolean bl) {
        synchronized (rtspClients) {
            if(bl) {
                rtspClients.put(id, new ClientSession(null, name, host));
            } else {
                rtspClients.remove(id);
            }
        }
    }

    /**
     * Called when the RTSP publisher is ready. It marks RTSP as prepared, informs the activity on
     * its UI thread, and re-arms prepareTimeoutTask for ten seconds, cancelling any pending run
     * first so only one is queued.
     */
    @Override
    public final void onPrepared() {
        prepared = true;
        ActionBarProvider provider = (ActionBarProvider) AppUtils.getWeakReferent(activityRef);
        if(provider != null) {
            boolean isPrepared = prepared;
            BaseServerActivity activity = (BaseServerActivity) provider;
            activity.runOnUiThread(new ServerStartTask(activity, isPrepared));
        }
        handler.removeCallbacks(prepareTimeoutTask);
        handler.postDelayed(prepareTimeoutTask, 10000L);
    }


    /**
     * Writes raw buffers to every HTTP FLV viewer. A viewer that has not yet received the setup
     * buffers is skipped until a call with bl set; it then gets sps and, when present, pps and vps
     * before the frame. A failed write closes that socket, and the viewer is dropped after the
     * loop.
     */
    @Override
    public final void onSend(ByteBuffer sps, ByteBuffer pps, ByteBuffer vps, ByteBuffer frame, boolean bl) {
        ArrayList<ClientSession> toRemove = failedClients;
        toRemove.clear();
        CopyOnWriteArrayList<ClientSession> clients = flvClients;
        for (ClientSession c : clients) {
            Socket client = c.socket;
            try {
                if(!c.ready) {
                    if(!bl) {
                        continue;
                    }
                    ((Buffer) sps).position(0);
                    OutputStream o = client.getOutputStream();
                    WritableByteChannel out = Channels.newChannel(o);
                    out.write(sps);
                    if(pps != null) {
                        ((Buffer) pps).position(0);
                        out.write(pps);
                    }
                    if(vps != null) {
                        ((Buffer) vps).position(0);
                        out.write(vps);
                    }
                    o.flush();
                    c.ready = true;
                }
                ((Buffer) frame).position(0);
                OutputStream o = client.getOutputStream();
                WritableByteChannel out = Channels.newChannel(o);
                out.write(frame);
                o.flush();
            } catch(IOException e) {
                toRemove.add(c);
                try { client.close(); } catch (IOException ignored) {}
            }
        }
        if (!toRemove.isEmpty()) {
            clients.removeAll(toRemove);
            notifyUpdate();
        }
    }

    /**
     * A count of zero also clears prepared, so isRtspActive turns false until onPrepared fires or
     * a new session opens.
     */
    @Override
    public final void onSessionCount(int count) {
        if(count == 0 ) prepared = false;
        sessionCount = count;
        notifyUpdate();
    }

    /**
     * Copies the session values under the lock, so callers can iterate without holding it. The
     * result comes out in ascending id order.
     */
    public final ArrayList<ClientSession> getRtspClients() {
        SparseArray<ClientSession> val = rtspClients;
        ArrayList<ClientSession> result;
        synchronized (val) {
            val = rtspClients;
            result = new ArrayList<>();
            int size = val.size();
            for (int i = 0; i < size; i++) {
                result.add(val.valueAt(i));
            }
        }
        return result;
    }

    /**
     * Returns an empty string once the Context is gone, and getFormattedString does the same.
     */
    public final String getString(int resid) {
        Context ctx = contextRef.get();
        if(ctx == null) return "";
        return ctx.getString(resid);
    }

    public final String getFormattedString(int resid, Object ...args) {
        Context ctx = contextRef.get();
        if(ctx == null) return "";
        return ctx.getString(resid, args);
    }

    public final AssetManager getAssetManager() {
        Context context = contextRef.get();
        if (context == null) return null;
        return context.getAssets();
    }

    /**
     * Dismisses the tracked dialog if it still exists and ignores any error from dismiss. It
     * always clears the reference, so the same dialog is not dismissed twice.
     */
    public final void dismissDialog() {
        Reference<DialogInterface> ref = dialogRef;
        if(ref != null) {
            try {
                DialogInterface dia = ref.get();
                if(dia != null) {
                    dia.dismiss();
                }
            } catch (Exception e) {} finally {
                dialogRef.clear();
            }
        }
    }

    /**
     * Configures H.264 output for the given size. It reads the key-frame interval, bitrate and
     * profile, tries the hardware encoder, and falls back to the software encoder when hardware is
     * off, cannot handle the size, or does not start.
     */
    public final void configureAvc(int width, int height) {
        int keyframeInterval = prefs.getInt("keyframe_interval", 2);
        String bitrate = prefs.getString("server_bitrate", "2");
        float bitrateMb = 2.0F;
        if (bitrate != null) {
            try {
                bitrateMb = Float.parseFloat(bitrate);
            } catch (Exception e) {}
        }
        // The preference is in megabits and is multiplied by 1024 twice: 2 gives 2097152 and 1.5
        // gives 1572864. A value that does not parse keeps 2.
        int bitRate = (int)(bitrateMb * 1024 * 1024);
        // Without the custom-bitrate switch the bitrate becomes -1, which is passed to the
        // encoders unchanged.
        if (!prefs.getBoolean("custom_server_bitrate", false)) bitRate = -1;

        hwEncoderEnabled = prefs.getBoolean("hw_encoder", true);
        int profile = AppUtils.parseIntOrDefault(0, prefs.getString("hw_encoder_profile", "0"));
        // Preference values 0, 1 and 2 map to profiles 1, 2 and 3. Any other value keeps the
        // previous hwEncoderProfile.
        if (profile == 0) {
            hwEncoderProfile = 1;
        } else if (profile == 1) {
            hwEncoderProfile = 2;
        } else if (profile == 2) {
            hwEncoderProfile = 3;
        }
        if (hwEncoderEnabled) {
            hwEncoderEnabled = VideoEncoder.supportsSize(width, height, "video/avc");
        }
        if(hwEncoderEnabled) {
            ActionBarProvider provider = (ActionBarProvider) AppUtils.getWeakReferent(activityRef);
            EGLContext sharedEGLContext = null;
            if(provider != null) {
                sharedEGLContext = ((BaseServerActivity)provider).getEglContext(width, height);
            }
            boolean useLegacy = prefs.getBoolean("hw_use_legacy_api", false);
            // The encoder is given the activity's EGL context for this size, or null when the
            // activity is gone.
            avcEncoder.prepare(sharedEGLContext, width, height, useLegacy, bitRate, keyframeInterval, hwEncoderProfile, avcCallback);
            avcEncoder.keyFrameCount = 10;
            // If prepare did not leave the hardware encoder running, it is released,
            // hwEncoderEnabled turns false, and the software encoder takes over.
            if (!avcEncoder.isRunning()) {
                avcEncoder.release();
                hwEncoderEnabled = false;
                h264Encoder.initEncoder(width, height, bitRate, keyframeInterval);
                h264Encoder.keyFrameCount = 10;
            }
        } else {
            h264Encoder.initEncoder(width, height, bitRate, keyframeInterval);
            h264Encoder.keyFrameCount = 10;
        }
    }

    /**
     * Prepares the hardware HEVC encoder with its own bitrate and key-frame preferences and
     * profile 0. Unlike configureAvc, it has no size check and no software fallback; updateFormats
     * moves outputs off HEVC when the size is unsupported.
     */
    public final void configureHevc(int width, int height) {
        ActionBarProvider provider = (ActionBarProvider) AppUtils.getWeakReferent(activityRef);
        EGLContext sharedEGLContext = null;
        if(provider != null) {
            sharedEGLContext = ((BaseServerActivity)provider).getEglContext(width, height);
        }

        int keyframeInterval = prefs.getInt("hevc_keyframe_interval", 2);
        String bitrate = prefs.getString("server_hevc_bitrate", "2");
        float bitrateMb = 2.0F;
        if (bitrate != null) {
            try {
                bitrateMb = Float.parseFloat(bitrate);
            } catch (Exception e) {}
        }
        int hwEncoderBitRate = (int)(bitrateMb * 1024 * 1024);
        if (!prefs.getBoolean("custom_server_hevc_bitrate", false)) hwEncoderBitRate = -1;

        boolean useLegacy = prefs.getBoolean("hw_use_legacy_api", false);
        hevcEncoder.prepare(sharedEGLContext, width, height, useLegacy, hwEncoderBitRate, keyframeInterval, 0, hevcCallback);
        hevcEncoder.keyFrameCount = 10;
    }

    /**
     * Follows the same steps as configureHevc, using the AV1 preferences and encoder.
     */
    public final void configureAv1(int width, int height) {
        ActionBarProvider provider = (ActionBarProvider) AppUtils.getWeakReferent(activityRef);
        EGLContext sharedEGLContext = null;
        if(provider != null) {
            sharedEGLContext = ((BaseServerActivity)provider).getEglContext(width, height);
        }

        int keyframeInterval = prefs.getInt("av1_keyframe_interval", 2);
        String bitrate = prefs.getString("server_av1_bitrate", "2");
        float bitrateMb = 2.0F;
        if (bitrate != null) {
            try {
                bitrateMb = Float.parseFloat(bitrate);
            } catch (Exception e) {}
        }
        int hwEncoderBitRate = (int)(bitrateMb * 1024 * 1024);
        if (!prefs.getBoolean("custom_server_av1_bitrate", false)) hwEncoderBitRate = -1;

        boolean useLegacy = prefs.getBoolean("hw_use_legacy_api", false);
        av1Encoder.prepare(sharedEGLContext, width, height, useLegacy, hwEncoderBitRate, keyframeInterval, 0, av1Callback);
        av1Encoder.keyFrameCount = 10;
    }

    /**
     * js, swf and xml are mapped directly; other extensions go through the platform MimeTypeMap,
     * and null means unknown. A name without a dot is taken whole as its extension.
     */
    public static String getMimeType(String url) {
        try {
            String extension = url.substring(url.lastIndexOf(".") + 1);
            if (extension.equals("js")) return "text/javascript";
            if (extension.equals("swf")) return "application/x-shockwave-flash";
            if (extension.equals("xml")) return "application/xml";
            MimeTypeMap mime;
            if((mime = MimeTypeMap.getSingleton()).hasExtension(extension)) {
                return mime.getMimeTypeFromExtension(extension);
            }
            return null;
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Identifies the device by model and API level, for the Server header and the 401 realm.
     */
    public static String deviceInfo() {
        return Build.MODEL + " level " + Build.VERSION.SDK_INT;
    }

    /**
     * Escapes HTML special characters, and passes null through as null.
     */
    private static String htmlText(String s) {
        return s == null ? null : TextUtils.htmlEncode(s);
    }

    public static String httpDate() {
        Date date = new Date(System.currentTimeMillis());
        return httpDateFormat.format(date);
    }

    /**
     * Counts only MJPEG and FLV viewers, the same pair that the light, camera-switch and size
     * commands check.
     */
    public final int getClientCount() {
        int count = mjpegClients.size();
        return count + flvClients.size();
    }

    /**
     * True while any RTMP or SRT publisher is still connecting.
     */
    public final boolean isAnyPublisherConnecting() {
        for (RTMPPublisher rtmpPublisher : rtmpPublishers) {
            if (rtmpPublisher.connecting) {
                return true;
            }
        }
        for (SRTPublisher srtPublisher : srtPublishers) {
            if (srtPublisher.connecting) {
                return true;
            }
        }
        return false;
    }

    public final boolean isPublishing() {
        return isRtmpActive() || isSrtActive();
    }

    // External URL of the HTTP server as mapped through UPnP, or "" when no mapping exists
    public final String getExternalUrl() {
        String externalIp = upnpManager.globalIp;
        if (!TextUtils.isEmpty(externalIp)) {
            int port = getHttpPort();
            // A mapped port of 0 or less counts as no mapping. For example, with HTTP port 8081
            // mapped to 18081, the URL ends in :18081.
            int mappedPort = upnpManager.portStates.get(port);
            if (mappedPort > 0) {
                return "http://" + externalIp + ":" + mappedPort;
            }
        }
        return "";
    }

    /**
     * Posts a ServerTask with code 5 to the main thread. The client-list and RTSP changes in this
     * class call it after they happen.
     */
    public final void notifyUpdate() {
        ServerTask runnable = new ServerTask(this, 5);
        handler.post(runnable);
    }

    /**
     * Posts a ServerRunnable carrying the silent flag to the main thread.
     */
    public final void scheduleDialogUpdate(boolean silent) {
        ServerRunnable runnable = new ServerRunnable(0, this, silent);
        handler.post(runnable);
    }

    /**
     * Uses the hostname preference after MainFragment.toLocalHostname converts it. The default
     * hostname is used when the preference is empty or converts to an empty string.
     */
    public static String getHostname(Context ctx) {
        SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(ctx);
        String str = prefs2.getString("hostname", "");
        String str2;
        if(TextUtils.isEmpty(str)) {
            str2 = MainFragment.getDefaultHostname(ctx);
        } else {
            str = MainFragment.toLocalHostname(str);
            if(TextUtils.isEmpty(str)) {
                str2 = MainFragment.getDefaultHostname(ctx);
            } else {
                str2 = str;
            }
        }
        return str2;
    }

    /**
     * Refreshes the network announcements for the HTTP server. On a hotspot or mobile data it only
     * calls switchCameraAction(false). Otherwise it reads the local addresses and queues mDNS work
     * for the first one; when upnp_on is set, it also queues UPnP probes for the HTTP port and, if
     * RTSP runs, the RTSP port. The activity's URL views are refreshed at the end in every case.
     */
    public final void startServer() {
        Context ctx = contextRef.get();
        if(ctx != null) {
            int port = getHttpPort();
            ActionBarProvider provider = (ActionBarProvider) AppUtils.getWeakReferent(activityRef);
            addresses = null;
            if (AppUtils.isWifiApEnabled(ctx)) {
                if (provider != null) {
                    ((BaseServerActivity)provider).switchCameraAction(false);
                }
            } else if (AppUtils.isOnMobileData(ctx)) {
                if (provider != null) {
                    ((BaseServerActivity)provider).switchCameraAction(false);
                }
            } else {
                addresses = AppUtils.getLocalAddresses(ctx);
                // The first address in the list stored under key 4 is used; an empty list gives an
                // empty address.
                List ips = (List)addresses.get(4);
                String ip = ips.isEmpty() ? "" : (String)ips.get(0);
                boolean islo = "127.0.0.1".endsWith(ip) || TextUtils.isEmpty(ip);
                if(!islo) {
                    RunnableTask task = new RunnableTask(this, ip, ctx, 0);
                    mdnsExecutor.execute(task);
                }
                if (prefs.getBoolean("upnp_on", true) && !islo) {
                    upnpManager.executor.execute(new PortProbeTask(upnpManager, port, ip, "IP Camera for Android HTTP"));
                    if(rtspStreamer.isRunning()) {
                        int rtspPort = getRtspPort();
                        upnpManager.executor.execute(new PortProbeTask(upnpManager, rtspPort, ip, "IP Camera for Android RTSP"));
                    }
                } else {
                    if (provider != null) {
                        ((BaseServerActivity)provider).switchCameraAction(false);
                    }
                }
            }
            if (provider != null) {
                ((BaseServerActivity)provider).updateUrlViews();
            }
        }
    }

    /**
     * Finds a saved file by relative name and serves it through serveRange. With a save folder
     * set, each slash-separated part is looked up in turn, and a missing part or a final directory
     * gives the 404 page. With scoped storage, the name is matched against MediaStore display
     * names, and when nothing matches, nothing is written.
     */
    public final void serveFile(String filename, OutputStream os, String mime, SocketRequestReader request) throws IOException {
        Context ctx = contextRef.get();
        if(ctx != null) {
            DocumentFile file = SettingsActivity.getSaveFolder(ctx);
            Uri scopedUri = null;
            long size = 0;
            if (file != null) {
                String arr[] = filename.split(File.separator);
                for (String part : arr) {
                    if (part == null || part.isEmpty()) {
                        continue;
                    }
                    file = file.findFile(part);
                    if (file == null || !file.exists()) {
                        os.write(notFoundResponse().getBytes());
                        return;
                    }
                }
                if (!file.isFile()) {
                    os.write(notFoundResponse().getBytes());
                    return;
                }
                scopedUri = file.getUri();
                size = file.length();
            } else if (AppUtils.requiresScopedStorage(ctx)) {
                // video/mp4 searches the video collection; any other type searches the image
                // collection.
                Uri collection = "video/mp4".equals(mime)
                    ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                ArrayList<MediaStoreItem> items = AppUtils.listVideoFiles(ctx, collection);
                for (MediaStoreItem item : items) {
                    // A name under /MD matches /MD/ followed by the display name. Any name also
                    // matches / followed by the display name.
                    if ((filename.startsWith("/MD") && filename.equals("/MD/" + item.displayName))
                            || filename.equals("/" + item.displayName)) {
                        scopedUri = item.uri;
                        size = item.size;
                        break;
                    }
                }
            }
            if (scopedUri != null) {
                InputStream ps = null;
                try {
                    ps = ctx.getContentResolver().openInputStream(scopedUri);
                    BufferedInputStream is = new BufferedInputStream(ps);
                    serveRange(is, size, os, mime, request);
                    is.close();
                } catch (Exception e) {
                    if (ps != null) ps.close();
                    os.write(notFoundResponse().getBytes());
                }
            }
        }
    }

    /**
     * Builds a 200 header with Connection: close and no caching. The given length and a blank line
     * end the header block, so the body must follow immediately.
     */
    public static String httpHeader(int conLen, String conType) {
        return StringUtils.appendIntAndString(
            new StringBuilder("HTTP/1.0 200 OK\r\nServer: IP Camera Server from " + deviceInfo() + "\r\n"
                + "Connection: close\r\nMax-Age: 0\r\nExpires: 0\r\nDate: " + httpDate() + "\r\n"
                + "Cache-Control: no-cache, private\r\nPragma: no-cache\r\n"
                + "Content-Type: " + conType + "\r\n"
                + "Content-Length: "), conLen, "\r\n\r\n");
    }

    /**
     * A weak handle on the dialog currently shown. Each dialog method replaces it, and
     * dismissDialog clears it.
     */
    public WeakReference<DialogInterface> dialogRef;
    /**
     * Read through AppUtils.getWeakReferent and cast to ActionBarProvider or BaseServerActivity.
     * Each use checks for null first.
     */
    public WeakReference activityRef;
    public WeakReference serviceRef;
    /**
     * Player for the last uploaded voice clip; it is released before a new clip starts.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Used as the RTSP stream name and as the main page title.
     */
    public String serverName = "";

    public final RetryReceiver retryReceiver = new RetryReceiver(this);

}
