// Stand-in for ijkplayer's IjkMediaPlayer (FFmpeg-based player, native library not available):
// it has no decoder. prepareAsync checks that the source answers (HTTP status with the login, or a
// TCP connect for other schemes) and then reports through OnErrorListener what it found: an HTTP
// 401 as FFmpeg's AVERROR_HTTP_UNAUTHORIZED, an unreachable source as an I/O error, and a reachable
// one as unsupported, since nothing here can decode it.
package tv.danmaku.ijk.media.player;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_SWS = 3;
    public static final int OPT_CATEGORY_PLAYER = 4;
    public static final int IJK_LOG_SILENT = 8;
    /** FFmpeg AVERROR_HTTP_UNAUTHORIZED. */
    public static final int AVERROR_HTTP_UNAUTHORIZED = -825242872;
    /** FFmpeg AVERROR(EIO). */
    public static final int AVERROR_EIO = -5;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String dataSource;
    private Surface surface;
    private boolean prepared;
    private boolean playing;
    private boolean released;
    private int videoWidth;
    private int videoHeight;
    private IAudioCallback audioCallback;
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;
    private OnInfoListener onInfoListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;

    public static void loadLibrariesOnce(Object libLoader) {
    }

    public static void native_profileBegin(String libName) {
    }

    public static void native_setLogLevel(int level) {
    }

    public void setLogEnabled(boolean enabled) {
    }

    public void setOption(int category, String name, String value) {
    }

    public void setOption(int category, String name, long value) {
    }

    public void _setAudioCallback(IAudioCallback callback) {
        audioCallback = callback;
    }

    /**
     * Records the played stream into fd; -1 stops. Without a stream there is nothing to record.
     */
    public int _recordToFd(int fd, String format, String name) {
        return fd < 0 ? 0 : -1;
    }

    public boolean _canRecordToMp4() {
        return false;
    }

    public void setDataSource(String path) throws IOException {
        if (path == null) throw new IOException("no data source");
        dataSource = path;
    }

    public void setDisplay(SurfaceHolder holder) {
        surface = holder != null ? holder.getSurface() : null;
    }

    @Override
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void prepareAsync() {
        if (dataSource == null) throw new IllegalStateException("no data source");
        final String source = dataSource;
        new Thread(() -> {
            final int extra = probe(source);
            handler.post(() -> {
                if (released || !source.equals(dataSource)) return;
                if (onErrorListener != null) {
                    onErrorListener.onError(this, extra == 0 ? MEDIA_ERROR_UNSUPPORTED : MEDIA_ERROR_UNKNOWN, extra);
                }
            });
        }, "IjkMediaPlayer-prepare").start();
    }

    /**
     * 0 when the source answers, otherwise the FFmpeg error code of the failure.
     */
    private static int probe(String source) {
        try {
            Uri uri = Uri.parse(source);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
            if (scheme.equals("http") || scheme.equals("https")) {
                HttpURLConnection conn = (HttpURLConnection) new URL(source).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                String userInfo = uri.getUserInfo();
                if (userInfo != null) {
                    conn.setRequestProperty("Authorization", "Basic "
                            + Base64.encodeToString(Uri.decode(userInfo).getBytes(), Base64.NO_WRAP));
                }
                int code = conn.getResponseCode();
                conn.disconnect();
                if (code == HttpURLConnection.HTTP_UNAUTHORIZED) return AVERROR_HTTP_UNAUTHORIZED;
                return code < 400 ? 0 : AVERROR_EIO;
            }
            if (scheme.equals("file") || scheme.isEmpty()) {
                return new java.io.File(uri.getPath() != null ? uri.getPath() : source).canRead() ? 0 : AVERROR_EIO;
            }
            int port = uri.getPort();
            if (port <= 0) port = scheme.startsWith("rtmp") ? 1935 : scheme.equals("rtsp") ? 554 : 80;
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(uri.getHost(), port), 5000);
            }
            return 0;
        } catch (Exception e) {
            return AVERROR_EIO;
        }
    }

    @Override
    public void start() {
        if (prepared) playing = true;
    }

    public void pause() {
        playing = false;
    }

    public void stop() {
        playing = false;
    }

    public void reset() {
        playing = false;
        prepared = false;
        dataSource = null;
        videoWidth = 0;
        videoHeight = 0;
    }

    public void release() {
        reset();
        released = true;
        audioCallback = null;
        surface = null;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isPlayable() {
        return prepared;
    }

    public long getDuration() {
        return 0;
    }

    public long getCurrentPosition() {
        return 0;
    }

    public void seekTo(long msec) {
    }

    /**
     * Frames output per second; nothing is decoded here, so none are.
     */
    public float getVideoOutputFramesPerSecond() {
        return 0f;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public int getVideoHeight() {
        return videoHeight;
    }

    public MediaInfo getMediaInfo() {
        MediaInfo info = new MediaInfo();
        info.mVideoDecoder = "none";
        info.mVideoDecoderImpl = "none";
        info.mAudioDecoder = "none";
        info.mAudioDecoderImpl = "none";
        return info;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onVideoSizeChangedListener = listener;
    }
}
