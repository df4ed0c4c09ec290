/*
 * Static helpers for the app's activities: finding the device's IPv4 and IPv6 addresses, checking
 * the active network, building SRT and RTMP push URLs, showing small dialogs, managing recordings
 * through DocumentFile and MediaStore, writing EXIF tags, and checking package signing
 * certificates. The Wi-Fi interface name is read once at class load from the system property list.
 * It then steers getNetworkAddresses, which getLocalAddresses calls first with interface filtering
 * and then without. buildStreamUrl relies on isSrtUrl, isRtmpUrl and appendQueryParam, and both
 * EXIF writers pass GPS and time tags to writeLocationExif. The only mutable shared state is the
 * audio device name table, filled on the first describeAudioDevice call.
 */
package app.webcam;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioDeviceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import com.gallalio.android.WebCam.Activities.BaseServerActivity;
import com.gallalio.android.WebCam.Activities.SettingsActivity;
import com.gallalio.android.WebCam.Activities.WebCamActivity;
import com.gallalio.android.WebCamPro.R;
import com.gallalio.android.common.about.AboutActivity;

import app.webcam.listeners.LivePushItem;
import app.video.encoder.FrameSink;
import android.media.ExifInterface;

import androidx.core.view.ViewCompat;
import androidx.documentfile.provider.DocumentFile;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import insets.InsetsListener;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, and the class is abstract, so it is used only through its static methods
 * and never instantiated.
 */
public abstract class AppUtils {
    public static final String TAG = "IPCamera";
    /**
     * Name of the Wi-Fi interface taken from the system property list, or "wlan" when it cannot be
     * read; it is set once at class load and matched by name in getNetworkAddresses.
     */
    public static final String wifiInterface;
    static {
        String result = "wlan";
        try {
            // Matches getprop output lines of the form "[key]: [value]"; for a line
            // "[wifi.interface]: [wlan0]", group 1 is "wifi.interface" and group 2 is "wlan0".
            final Pattern pattern = Pattern.compile("\\[(.+)\\]: \\[(.+)\\]");
            // Runs the getprop command and reads its standard output line by line until the key is
            // found or the output ends.
            final Process process = Runtime.getRuntime().exec("getprop");
            final BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            while (line != null) {
                Matcher m = pattern.matcher(line);
                // find() is used rather than matches(), so text around the bracketed pair does not
                // stop a line from matching.
                if (m.find()) {
                    MatchResult mr = m.toMatchResult();
                    if (mr.group(1).equals("wifi.interface")) {
                        result = mr.group(2);
                        // Only the first matching line counts; the remaining output is not read.
                        break;
                    }
                }
                line = reader.readLine();
            }
            reader.close();
        } catch (final Exception e) {
            // fall back to the default interface name
        }
        // Assigned after the try block, so the final field gets a value even when the command
        // cannot be run or its output cannot be read.
        wifiInterface = result;
    }

    /**
     * Adds the usable addresses of one interface to result. Precondition: result must already hold
     * a list under key 4, because IPv4 addresses are added without a check. IPv6 addresses are
     * kept only when key 6 is present. Loopback and link-local addresses are skipped for both
     * families, as are addresses whose host string is null.
     */
    public static void collectAddresses(final SparseArray<List<String>> result, final NetworkInterface ni) {
        for (Enumeration<InetAddress> addresses = ni.getInetAddresses(); addresses.hasMoreElements(); ) {
            final InetAddress addr = addresses.nextElement();
            if (addr.isLoopbackAddress() || addr.isLinkLocalAddress()) continue;
            String str = addr.getHostAddress();
            if (str == null) continue;
            if (addr instanceof Inet4Address) {
                result.get(4).add(str);
            } else if (addr instanceof Inet6Address && result.indexOfKey(6) >= 0) {
                // IPv6 addresses that are IPv4-compatible, site-local or the any-local address are
                // dropped, so only globally routable IPv6 addresses reach the list.
                if (!((Inet6Address) addr).isIPv4CompatibleAddress()
                        && !((Inet6Address) addr).isSiteLocalAddress()
                        && !((Inet6Address) addr).isAnyLocalAddress()) {
                    // Strips the scope suffix after '%', so "2001:db8::1%wlan0" is stored as
                    // "2001:db8::1".
                    final int pos = str.indexOf('%');
                    result.get(6).add(pos >= 0 ? str.substring(0, pos) : str);
                }
            }
        }
    }

    /**
     * Returns "TYPE NAME: product" or, from Android P when the device reports an address, "TYPE
     * NAME: product@address". A null device gives "UNKNOWN". The name table is built on the first
     * call and reused afterwards.
     */
    public static String describeAudioDevice(final AudioDeviceInfo info) {
        if (info == null) return "UNKNOWN";
        if (audioDeviceNames == null) {
            audioDeviceNames = new SparseArray<>();
            audioDeviceNames.append(AudioDeviceInfo.TYPE_AUX_LINE, "AUX LINE");
            audioDeviceNames.append(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "BLUETOOTH A2DP");
            audioDeviceNames.append(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "BLUETOOTH SCO");
            audioDeviceNames.append(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, "BUILTIN EARPIECE");
            audioDeviceNames.append(AudioDeviceInfo.TYPE_BUILTIN_MIC, "BUILTIN MIC");
            audioDeviceNames.append(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "BUILTIN SPEAKER");
            audioDeviceNames.append(AudioDeviceInfo.TYPE_DOCK, "DOCK");
            audioDeviceNames.append(AudioDeviceInfo.TYPE_FM, "FM");
            audioDeviceNames.append(AudioDeviceInfo.TYPE_FM_TUNER, "FM TUNER");
            audioDeviceNames.append(AudioDeviceInfo.TYPE_HDMI, "HDMI");
            audioDeviceNames.append(AudioDeviceInfo.TYPE_HDMI_ARC, "HDMI ARC");
            audioDeviceNames.append(AudioDeviceInfo.TYPE_IP, "IP");
            audioDeviceNames.append(AudioDeviceInfo.TYPE_LINE_ANALOG, "LINE ANALOG");
            audioDeviceNames.append(AudioDeviceInfo.TYPE_LINE_DIGITAL, "LINE DIGITAL");
            audioDeviceNames.append(AudioDeviceInfo.TYPE_TELEPHONY, "TELEPHONY");
            audioDeviceNames.append(AudioDeviceInfo.TYPE_TV_TUNER, "TV TUNER");
            audioDeviceNames.append(AudioDeviceInfo.TYPE_UNKNOWN, "UNKNOWN");
            audioDeviceNames.append(AudioDeviceInfo.TYPE_USB_ACCESSORY, "USB ACCESSORY");
            audioDeviceNames.append(AudioDeviceInfo.TYPE_USB_DEVICE, "USB DEVICE");
            audioDeviceNames.append(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, "WIRED HEADPHONES");
            audioDeviceNames.append(AudioDeviceInfo.TYPE_WIRED_HEADSET, "WIRED HEADSET");
            // These type constants are registered only on the API levels that define them: P for
            // the first three and R for the safe speaker.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                audioDeviceNames.append(AudioDeviceInfo.TYPE_BUS, "BUS");
                audioDeviceNames.append(AudioDeviceInfo.TYPE_HEARING_AID, "HEARING AID");
                audioDeviceNames.append(AudioDeviceInfo.TYPE_USB_HEADSET, "USB HEADSET");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    audioDeviceNames.append(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE, "BUILTIN SPEAKER SAFE");
                }
            }
        }
        final StringBuilder sb = new StringBuilder();
        sb.append(audioDeviceNames.get(info.getType())).append(": ");
        // getAddress is called only from P; on earlier versions the empty string makes the result
        // use the product name alone.
        final String addr = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getAddress() : "";
        sb.append(TextUtils.isEmpty(addr)
                ? info.getProductName().toString()
                : info.getProductName() + "@" + addr);
        return sb.toString();
    }
    /**
     * Cache mapping AudioDeviceInfo type constants to display names. It stays null until
     * describeAudioDevice first fills it.
     */
    public static SparseArray<String> audioDeviceNames;

    /**
     * Returns a SparseArray that always holds key 4 (IPv4) and key 6 (IPv6), each list possibly
     * empty. Interfaces that are down, loopback, point-to-point or virtual are skipped. With
     * filter_interface set, only interfaces named like the Wi-Fi interface, containing "wlan", or
     * starting with "eth" are scanned.
     */
    public static SparseArray<List<String>> getNetworkAddresses(final boolean filter_interface) {
        final SparseArray<List<String>> result = new SparseArray<List<String>>();
        result.append(4, new ArrayList<String>());
        result.append(6, new ArrayList<String>());

        try {
            final Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            while (nis.hasMoreElements()) {
                final NetworkInterface ni = nis.nextElement();
                if (!ni.isUp()
                        || ni.isLoopback()
                        || ni.isPointToPoint()
                        || ni.isVirtual())
                    continue;
                // The name test is case-insensitive: "wlan0" and "eth0" pass, while "rmnet0" is
                // skipped unless it contains wifiInterface. An interface with an empty name is not
                // filtered out and is scanned.
                if (filter_interface) {
                    final String name = ni.getName();
                    if (!TextUtils.isEmpty(name)) {
                        final String name_lowercase = name.toLowerCase();
                        if (!name_lowercase.contains(wifiInterface.toLowerCase())
                                && !name_lowercase.contains("wlan")
                                && !name_lowercase.startsWith("eth"))
                            continue;
                    }
                }
                collectAddresses(result, ni);
            }
        } catch (final Exception e) {
            // return what has been collected so far
        }
        return result;
    }

    public static SparseArray<List<String>> getLocalAddresses(final Context context) {
        SparseArray<List<String>> result = getNetworkAddresses(true);
        if (result.get(4).isEmpty()) {
            result = getNetworkAddresses(false);
            if (result.get(4).isEmpty()) {
                result.get(4).add("127.0.0.1");
            }
        } else if (!isOnMobileData(context)) {
            result.get(4).add(IpCameraServer.getHostname(context));
        }
        return result;
    }

    /**
     * Returns true only when the active network is cellular. From M this means its capabilities
     * report cellular transport without Wi-Fi or Ethernet, and Wi-Fi or Ethernet wins when both
     * are reported. Before M it means the legacy type is TYPE_MOBILE. No connectivity service, no
     * active network or no capabilities gives false.
     */
    public static boolean isOnMobileData(final Context context) {
        boolean result = false;
        final ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            final NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                // From M the transport is read from the capabilities of the active network. The
                // legacy NetworkInfo must still be non-null to reach this branch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    NetworkCapabilities c = cm.getNetworkCapabilities(cm.getActiveNetwork());
                    if (c != null) {
                        if (c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                || c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                            result = false;
                        } else if (c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            result = true;
                        }
                    } else {
                        result = false;
                    }
                } else {
                    result = activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
                }
            }
        }
        return result;
    }

    /**
     * With a null context, Build.VERSION.RELEASE takes the place of the app version name in the
     * agent string; the device model always ends it.
     */
    public static String getUserAgent(final Context context) {
        return "IP Camera for Android" + " (exampledev) "
                + (context == null ? Build.VERSION.RELEASE : AboutActivity.getVersionName(context))
                + " " + Build.MODEL;
    }

    /**
     * Returns the first non-loopback, non-link-local IPv4 address on any up, non-loopback,
     * non-point-to-point, non-virtual interface. Failing that, it returns the first global IPv6
     * address under the same interface rules, and otherwise null, including when enumeration
     * throws. Unlike getNetworkAddresses, interface names are not filtered, so enumeration order
     * decides which address wins.
     */
    public static InetAddress getLocalInetAddress() {
        // find a suitable IPv4 address
        try {
            final Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            while (nis.hasMoreElements()) {
                final NetworkInterface ni = nis.nextElement();
                if (!ni.isUp()
                        || ni.isLoopback()
                        || ni.isPointToPoint()
                        || ni.isVirtual())
                    continue;
                for (Enumeration<InetAddress> addresses = ni.getInetAddresses(); addresses.hasMoreElements();) {
                    final InetAddress addr = addresses.nextElement();
                    if (!addr.isLoopbackAddress()
                            && (addr instanceof Inet4Address)
                            && !addr.isLinkLocalAddress()) {
                        return addr;
                    }
                }
            }
            // otherwise fall back to a global IPv6 address
            final Enumeration<NetworkInterface> nis2 = NetworkInterface.getNetworkInterfaces();
            while (nis2.hasMoreElements()) {
                final NetworkInterface ni = nis2.nextElement();
                if (!ni.isUp()
                        || ni.isLoopback()
                        || ni.isPointToPoint()
                        || ni.isVirtual())
                    continue;
                for (Enumeration<InetAddress> addresses = ni.getInetAddresses(); addresses.hasMoreElements();) {
                    final InetAddress addr = addresses.nextElement();
                    if (!addr.isLoopbackAddress()
                            && (addr instanceof Inet6Address)) {
                        final Inet6Address a6 = (Inet6Address)addr;
                        if (!a6.isLinkLocalAddress()
                                && !a6.isIPv4CompatibleAddress()
                                && !a6.isSiteLocalAddress()
                                && !a6.isAnyLocalAddress()) {
                            return addr;
                        }
                    }
                }
            }
        } catch (final Exception e) {
            // no usable address
        }

        return null;
    }

    public static String appendQueryParam(String url, final String k, final String v) {
        final String query_param = k + "=";
        if (url.toLowerCase().contains(query_param)) return url;
        StringBuilder sb = new StringBuilder(url);
        if (url.contains("?")) {
            if (!url.endsWith("?")) {
                sb.append("&");
            }
        } else {
            sb.append("?");
        }
        sb.append(query_param).append(v);
        return sb.toString();
    }

    public static String buildStreamUrl(final LivePushItem item) {
        // A full SRT or RTMP url in item.rtmpUrl takes priority over the server url combined with the
        // stream key.
        if (AppUtils.isStreamUrl(item.rtmpUrl)) return item.rtmpUrl;
        // For SRT the server URL is used as the base, and each set option is added as a query
        // parameter. Default or unset values are left out: mode "caller", key length 16, and
        // numbers of zero or below. Because appendQueryParam skips keys already in the URL, a
        // parameter typed into the server URL wins over the item's field.
        if (AppUtils.isSrtUrl(item.rtmpServer)) {
            String url = item.rtmpServer;
            if (!TextUtils.isEmpty(item.rtmpStreamKey)) {
                url = appendQueryParam(url, "streamid", item.rtmpStreamKey);
            }
            if (!TextUtils.isEmpty(item.srtModeKey) && !"caller".equals(item.srtModeKey)) {
                url = appendQueryParam(url, "mode", item.srtModeKey);
            }
            if (item.srtLatency > 0) {
                // The stored latency is multiplied by 1000 before it is written, so srtLatency 200
                // becomes latency=200000.
                url = appendQueryParam(url, "latency", Long.toString(item.srtLatency * 1000));
            }
            if (item.srtLossMaxTtl > 0) {
                url = appendQueryParam(url, "lossmaxttl", Integer.toString(item.srtLossMaxTtl));
            }
            if (item.srtMaxBw > 0) {
                url = appendQueryParam(url, "maxbw", Long.toString(item.srtMaxBw));
            }
            if (item.srtOheadBw > 0) {
                url = appendQueryParam(url, "oheadbw", Integer.toString(item.srtOheadBw));
            }
            if (item.srtKeyLength > 0 && item.srtKeyLength != 16) {
                url = appendQueryParam(url, "pbkeylen", Integer.toString(item.srtKeyLength));
            }
            if (!TextUtils.isEmpty(item.srtPassphrase)) {
                url = appendQueryParam(url, "passphrase", item.srtPassphrase);
            }
            return url;
        } else if (AppUtils.isRtmpUrl(item.rtmpServer)) {
            if (TextUtils.isEmpty(item.rtmpStreamKey)) return item.rtmpServer;
            String name = item.rtmpStreamKey;
            final StringBuilder sb = new StringBuilder(item.rtmpServer);
            final int idxQuestion = item.rtmpServer.indexOf('?');
            if (idxQuestion < 0) {
                if (!item.rtmpServer.endsWith("/")) sb.append("/");
                // A leading '/' on the key is dropped only in this branch, so the server's
                // trailing slash and the key's leading slash do not double up.
                sb.append(name.startsWith("/") ? name.substring(1) : name);
            } else if (idxQuestion > 0 && item.rtmpServer.charAt(idxQuestion - 1) == '/') {
                sb.insert(idxQuestion, name);
            } else {
                sb.insert(idxQuestion, "/" + name);
            }
            return sb.toString();
        }
        // Any other scheme, or a null server, is returned unchanged without the stream key.
        return item.rtmpServer;
    }

    /**
     * Asks the media scanner, by broadcast, to index the document's URI; a null file does nothing.
     */
    public static void scanMediaFile(final Context context, final DocumentFile file) {
        if (file == null) return;
        final Uri uri = file.getUri();
        final Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * From M this checks whether the active network has Wi-Fi transport. Before M it checks
     * whether the Wi-Fi network is connected, even when it is not the active one. In every other
     * case it returns false.
     */
    public static boolean isWifiConnected(final BaseServerActivity activity) {
        final ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NetworkCapabilities c = cm.getNetworkCapabilities(cm.getActiveNetwork());
                if (c != null) {
                    return (c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
                }
            } else {
                final NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (netInfo != null) {
                    return netInfo.isConnected();
                }
            }
        }
        return false;
    }

    public static boolean isStreamUrl(final String url) {
        return isSrtUrl(url) || isRtmpUrl(url);
    }


    public static boolean isSrtUrl(final String url) {
        return url != null && url.toLowerCase().startsWith("srt://");
    }

    public static boolean isRtmpUrl(final String url) {
        if (url == null) return false;
        if (url.length() < 10) return false;
        final String url_lowercase = url.toLowerCase();
        if (!url_lowercase.startsWith("rtm")) return false;
        if (url_lowercase.startsWith("rtmp://")) return true;
        if (url_lowercase.startsWith("rtmpt://")) return true;
        if (url_lowercase.startsWith("rtmps://")) return true;
        if (url_lowercase.startsWith("rtmpe://")) return true;
        if (url_lowercase.startsWith("rtmfp://")) return true;
        if (url_lowercase.startsWith("rtmpte://")) return true;
        if (url_lowercase.startsWith("rtmpts://")) return true;
        return false;
    }

    /**
     * Reads the hotspot state through WifiManager's getWifiApState method and its
     * WIFI_AP_STATE_ENABLED constant, both found by reflection. If either lookup or the call
     * fails, the stack trace is logged and false is returned.
     */
    public static boolean isWifiApEnabled(final Context context) {
        boolean res = false;
        try {
            final WifiManager wifi = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                final Method localMethod = wifi.getClass()
                        .getDeclaredMethod("getWifiApState", new Class[] { });
                final int WIFI_AP_STATE_ENABLED = wifi.getClass()
                        .getDeclaredField("WIFI_AP_STATE_ENABLED").getInt(wifi);
                res = ((int)localMethod.invoke(wifi, new Object[] {})) == WIFI_AP_STATE_ENABLED;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Yes/no dialog built from the require_barmaker message. Only the positive button gets a
     * listener, created with the given context; the negative button just dismisses the dialog.
     */
    public static void showRequireBarmakerDialog(final Context context) {
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(R.string.require_barmaker)
                .setPositiveButton(android.R.string.yes, new androidx.preference.g_2(7, context))
                .setNegativeButton(android.R.string.no, null)
                .create();
        dialog.show();
    }

    /**
     * Packs title, url, user and password into one JSON object and shows it as a QR code in a
     * dialog titled with the url. A "back" button appears only when listener is non-null. If JSON
     * building fails, the QR code holds the plain url.
     */
    public static void showShareDialog(final Context context,
                                       final String title, final String url,
                                       final String user, final String passwd, final androidx.preference.g_2 listener) {
        String content = url;
        try {
            final JSONObject info = new JSONObject();
            info.put("title", title);
            info.put("url", url);
            info.put("user", user);
            info.put("password", passwd);
            content = info.toString();
        } catch (JSONException ignored) {
            // share the plain url instead
        }
        final Context theme_context = new ContextThemeWrapper(context,
                androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
        final View layout = LayoutInflater.from(theme_context).inflate(R.layout.dialog_share, null);
        final ImageView iv = layout.findViewById(R.id.imageQR);
        Bitmap res = null;
        try {
            // Re-reading the UTF-8 bytes as ISO-8859-1 gives one char per byte, so a writer
            // encoding in ISO-8859-1 puts exactly the UTF-8 bytes into the code. Sizes of 0 leave
            // the writer at the smallest matrix the content needs.
            final BitMatrix result = new QRCodeWriter().encode(new String(content.getBytes(StandardCharsets.UTF_8),
                            StandardCharsets.ISO_8859_1), BarcodeFormat.QR_CODE, 0, 0);
            final int w = result.getWidth();
            final int h = result.getHeight();
            final int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                final int offset = y * w;
                for (int x = 0; x < w; x++) {
                    // A set module becomes a black pixel and a clear one a white one.
                    pixels[offset + x] = result.get(x, y) ? Color.BLACK: Color.WHITE;
                }
            }
            // RGB_565 is enough because every pixel is pure black or white. If encoding fails, res
            // stays null and the image view is shown empty.
            res = Bitmap.createBitmap(pixels, w, h,
                    Bitmap.Config.RGB_565);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        iv.setImageBitmap(res);
        final AlertDialog.Builder builder = new AlertDialog.Builder(theme_context)
                .setTitle(url)
                .setPositiveButton(android.R.string.ok, null)
                .setView(layout);
        if (listener != null) {
            builder.setNegativeButton(R.string.back, listener);
        }
        builder.create().show();
    }

    /**
     * Asks FrameSink whether the encoder supports width x height. If not, it shows an error dialog
     * and returns false, and callers should not start recording at that size.
     */
    public static boolean checkResolution(final AppCompatActivity activity, final int width, final int height) {
        if (!FrameSink.isSupported(activity, width, height)) {
            final AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.record_error_resolution_too_big)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.show();
            return false;
        }
        return true;
    }

    public static boolean uriExists(final Context context, final Uri uri) {
        // The URI is read as a document tree URI; a null URI gives false without touching the
        // content resolver.
        return uri != null && DocumentFile.fromTreeUri(context, uri).exists();
    }

    public static boolean requiresScopedStorage(final Context context) {
        // Scoped storage applies only when the device runs Q or later and the app also targets Q
        // or later; either alone gives false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q;
    }

    /**
     * Deletes .mp4 files from the folder to keep within a size budget, always keeping at least
     * one. The amount to free is the larger of (total .mp4 size minus totalFileSize) and
     * freeSpaceToCheck, or freeSpaceToCheck alone when totalFileSize is 0 or less. Example: three
     * 100-byte files with a 250 limit need 50 freed, so one file is deleted. With a 400 limit, the
     * need is max(-100, 0) = 0 and nothing is deleted.
     */
    public static void trimOldVideos(final DocumentFile rootDocumentFile,
                                     final long totalFileSize, final long freeSpaceToCheck) {
        // remove old video files
        if (rootDocumentFile != null
                && (totalFileSize > 0
                || freeSpaceToCheck > 0)) {
            final DocumentFile[] childs = rootDocumentFile.listFiles();
            // Exits early when the folder has fewer than two entries; files other than .mp4 are
            // never counted or deleted.
            if (childs.length < 2) return;
            long maxFileSize = totalFileSize;
            final ArrayList<DocumentFile> videofiles = new ArrayList<>();
            for (DocumentFile c: childs) {
                final String name = c.getName();
                if (name != null && name.toLowerCase().endsWith(".mp4")) {
                    videofiles.add(c);
                }
            }
            if (videofiles.size() < 2) return;
            if (maxFileSize > 0) {
                long totalSize = 0;
                for (DocumentFile current: videofiles) {
                    totalSize += current.length();
                }
                maxFileSize = Math.max(totalSize - maxFileSize, freeSpaceToCheck);
            } else {
                maxFileSize = freeSpaceToCheck;
            }

            if (maxFileSize > 0) {
                Collections.sort(videofiles, new androidx.viewpager2.widget.a_2(4));
                // The newest recording, last in this order, is kept.
                videofiles.remove(videofiles.size() - 1);
                // Each file's length is subtracted whether or not its delete succeeds, and the
                // loop stops once the amount to free reaches zero or below.
                for (DocumentFile video: videofiles) {
                    Log.d("Remove", video.getName() + " ");
                    maxFileSize -= video.length();
                    video.delete();
                    if (maxFileSize <= 0) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reads the stream to its end and decodes all bytes as UTF-8; the stream is not closed here.
     */
    public static String readStreamToString(final InputStream in) throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        copyStream(in, bos);
        return bos.toString("UTF-8");
    }

    /**
     * Copies in 8 KiB chunks until read returns -1; neither stream is flushed or closed, so the
     * caller keeps ownership of both.
     */
    public static void copyStream(final InputStream in, final OutputStream out) throws IOException {
        final byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
    }

    /**
     * Inserts a MediaStore image row named filename under DCIM/IPCamera on the primary external
     * volume and returns its URI for writing. Any exception, or an insert that returns null, gives
     * null.
     */
    public static Uri createImageUri(final AppCompatActivity activity, final String filename) {
        Uri uri = null;
        try {
            final Context context = activity.getApplicationContext();
            final ContentResolver resolver = context.getContentResolver();
            final Uri contentUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            final ContentValues newImage = new ContentValues();
            newImage.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/IPCamera");
            newImage.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
            uri = resolver.insert(contentUri, newImage);
        } catch (Exception e) {
            // returns null
        }
        return uri;
    }

    /**
     * Like createImageUri, but for video under the caller's relative path. The row is created with
     * IS_PENDING set to 1, so MediaStore treats it as pending until that column is set back to 0
     * through the resolver.
     */
    public static Uri createVideoUri(final AppCompatActivity activity, final String filename, final String relative_path) {
        Uri uri = null;
        try {
            final Context context = activity.getApplicationContext();
            final ContentResolver resolver = context.getContentResolver();
            final Uri contentUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            final ContentValues newImage = new ContentValues();
            newImage.put(MediaStore.Video.Media.RELATIVE_PATH, relative_path);
            newImage.put(MediaStore.Video.Media.DISPLAY_NAME, filename);
            newImage.put(MediaStore.Video.Media.IS_PENDING, 1);
            uri = resolver.insert(contentUri, newImage);
        } catch (Exception e) {
            // returns null
        }
        return uri;
    }

    /**
     * Sets the private mShowing field declared on the dialog's direct superclass. Only that one
     * superclass is searched, so if the field is declared elsewhere the lookup throws and the
     * stack trace is logged.
     */
    public static void setDialogShowing(final DialogInterface dialog, final boolean b) {
        try {
            Class<?> clazz = dialog.getClass().getSuperclass();
            if (clazz != null) {
                Field field = clazz.getDeclaredField("mShowing");
                field.setAccessible(true);
                field.set(dialog, b);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Note the argument order: the default comes first. "12" gives 12, while null, "abc", " 12"
     * (parseInt does not trim) or an out-of-range number give defValue.
     */
    public static int parseIntOrDefault(final int defValue, final String value) {
        int result = defValue;
        if (value != null) {
            try {
                result = Integer.parseInt(value);
            } catch (final Exception ignored) {
                // keep the default value
            }
        }
        return result;
    }

    /**
     * A toolbar with the action bar title appearance in white, padded clear of the system bars.
     */
    public static Toolbar createToolbar(final AppCompatActivity activity) {
        final Toolbar toolbar = new Toolbar(activity, null);
        toolbar.setTitleTextAppearance(activity, androidx.appcompat.R.style.TextAppearance_AppCompat_Widget_ActionBar_Title);
        toolbar.setTitleTextColor(ColorStateList.valueOf(Color.WHITE));
        toolbar.setTouchscreenBlocksFocus(false);
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, new InsetsListener(14));
        return toolbar;
    }

    /**
     * Returns null both for a null reference and for one whose referent has been cleared.
     */
    public static Object getWeakReferent(final WeakReference<?> weakReference) {
        return weakReference != null ? weakReference.get() : null;
    }

    /**
     * Returns the stored SD card tree URI only when "save_to_sdcard" is on and a persisted
     * permission for it exists, taking read and write permission on it again. When the permission
     * is missing, a toast is shown and null is returned. When the setting is off, null is returned
     * silently.
     */
    public static Uri getSdcardUri(final AppCompatActivity activity) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (prefs.getBoolean("save_to_sdcard", false)) {
            final String sdcard_path_uri = prefs.getString("sdcard_path_uri", "");
            if (com.gallalio.android.WebCam.PrefFragment.MainFragment.hasPersistedSdcardPermission(activity, sdcard_path_uri)) {
                final Uri uri = Uri.parse(sdcard_path_uri);
                activity.getContentResolver().takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                return uri;
            } else {
                Toast.makeText(activity,
                        R.string.sdcard_path_summary,
                        Toast.LENGTH_LONG).show();
            }
        }

        return null;
    }

    public static boolean isVideoFile(final String filename) {
        try {
            // The extension is the text after the last dot, lowercased. A name without a dot is
            // taken whole, since lastIndexOf gives -1 and the substring starts at 0. A null name
            // throws inside the try and yields false.
            final String extension = filename.substring(filename.lastIndexOf(".") + 1).toLowerCase();
            // These fixed answers come before the MIME lookup; "h264" is always reported as not a
            // video file.
            switch (extension) {
                case  "ts" : return true;
                case  "flv" : return true;
                case  "h264" : return false;
                case  "m3u8" : return true;
                case  "rmvb" : return true;
            }
            // Otherwise the platform MIME map decides. Audio types count as well, so "clip.MP4"
            // and "song.mp3" both give true, and an unknown extension gives false.
            MimeTypeMap map = MimeTypeMap.getSingleton();
            if (map.hasExtension(extension)) {
                String res = map.getMimeTypeFromExtension(extension);
                if (res == null) return false;
                res = res.toLowerCase();
                return res.contains("video")
                        || res.contains("audio")
                        || res.contains("realmedia")
                        || res.contains("realaudio");
            }
        } catch (Exception ignored) {}
        return false;
    }

    public static String addUserInfoToUrl(final String url, final String user, final String password) {
        URI uri = URI.create(url);
        if (user != null && password != null && !user.isEmpty() && !password.isEmpty()
                && TextUtils.isEmpty(uri.getUserInfo())) {
            final int p = url.indexOf("://");
            if (p != -1) {
                StringBuilder sb = new StringBuilder(url);
                // The credentials are inserted just after "://", percent-encoded.
                sb.insert(p + 3, Uri.encode(user) + ":" + Uri.encode(password) + "@");
                return sb.toString();
            }
        }
        return url;
    }

    /**
     * info2 null gives false, while info1 must not be null. Before P the device ids are compared;
     * from P the objects are compared with equals.
     */
    public static boolean isSameAudioDevice(final AudioDeviceInfo info1, final AudioDeviceInfo info2) {
        if (info2 == null) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return info1.getId() == info2.getId();
        } else {
            return info1.equals(info2);
        }
    }

    /**
     * Writes tags to the image at a file path. GPS and time tags are added only when location is
     * non-null, and Model is written when the build reports one. Any failure is logged and nothing
     * is returned.
     */
    public static void writeExifToFile(final String filename, final Location location) {
        final String deviceModel = Build.MODEL;
        try {
            final ExifInterface exif_writer = new ExifInterface(filename);
            if (location != null) {
                writeLocationExif(exif_writer, location);
            }
            if (deviceModel != null) {
                exif_writer.setAttribute("Model", deviceModel);
            }
            exif_writer.saveAttributes();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as writeExifToFile, but opens the content URI for read and write and also sets Software
     * to the app name. A null descriptor writes nothing, and try-with-resources closes the
     * descriptor after saving.
     */
    public static void writeExifToUri(final Context context, final Uri uri, final Location location) {
        final String deviceModel = Build.MODEL;
        try {
            try (ParcelFileDescriptor parcelFileDescriptor =
                         context.getContentResolver().openFileDescriptor(uri, "rw")) {
                if (parcelFileDescriptor == null) return;
                final ExifInterface exif_writer = new ExifInterface(parcelFileDescriptor.getFileDescriptor());
                if (location != null) {
                    writeLocationExif(exif_writer, location);
                }
                if (deviceModel != null) {
                    exif_writer.setAttribute("Model", deviceModel);
                }
                exif_writer.setAttribute("Software", context.getString(R.string.app_name));
                exif_writer.saveAttributes();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets DateTime and the GPS date and time stamps from the current device clock in the default
     * time zone, not from the fix time. It then writes latitude and longitude as degree, minute
     * and seconds-times-1000 rationals, with the hemisphere in the Ref tags.
     */
    public static void writeLocationExif(final ExifInterface exif_writer, final Location location) {
        final Locale locale = Locale.US;
        final DateFormat dateTimeFormatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", locale);
        final DateFormat dateFormatter = new SimpleDateFormat("yyyy:MM:dd", locale);
        final DateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss", locale);
        Date now = new Date();
        exif_writer.setAttribute("DateTime", dateTimeFormatter.format(now));
        exif_writer.setAttribute("GPSDateStamp", dateFormatter.format(now));
        exif_writer.setAttribute("GPSTimeStamp", timeFormatter.format(now));

        // degrees, minutes and seconds (seconds scaled by 1000)
        final double lat = Math.abs(location.getLatitude());
        // The parts are taken from the absolute value, so -12.5 gives deg 12 and min 30. The sign
        // goes into the Ref tag alone.
        final double deg1 = Math.floor(lat);
        final double min1 = Math.floor((lat - deg1) * 60);
        // The seconds part stays a double, so its text has a decimal part. Example: 48.8584 gives
        // 48 deg, floor(51.504) = 51 min, and (48.8584 - 48.85) * 3600000 ≈ 30240, that is about
        // 30.24 s.
        final double sec1 = (lat - (deg1 + min1 / 60)) * (60 * 60 * 1000);
        final double lon = Math.abs(location.getLongitude());
        final double deg2 = Math.floor(lon);
        final double min2 = Math.floor((lon - deg2) * 60);
        final double sec2 = (lon - (deg2 + min2 / 60)) * (60 * 60 * 1000);

        exif_writer.setAttribute("GPSLatitude", (long) deg1 + "/1," + (long) min1 + "/1," + sec1 + "/1000");
        exif_writer.setAttribute("GPSLongitude",(long) deg2 + "/1," + (long) min2 + "/1," + sec2 + "/1000");
        // The test is strictly greater than zero, so a latitude of exactly 0 is tagged "S" and a
        // longitude of 0 is tagged "W".
        if (location.getLatitude() > 0) {
            exif_writer.setAttribute("GPSLatitudeRef", "N");
        } else {
            exif_writer.setAttribute("GPSLatitudeRef", "S");
        }

        if (location.getLongitude() > 0) {
            exif_writer.setAttribute("GPSLongitudeRef", "E");
        } else {
            exif_writer.setAttribute("GPSLongitudeRef", "W");
        }
    }

    /**
     * Tries both a DocumentFile delete and a content resolver delete on the same URI; the second
     * runs whatever the first did. Exceptions from either step, including those caused by a null
     * file, are swallowed.
     */
    public static void deleteMediaFile(final Context context, final DocumentFile file) {
        try {
            file.delete();
        } catch (Exception ignored) {
            // also try removing it from the media store
        }
        try {
            context.getContentResolver().delete(file.getUri(), null,null);
        } catch (Exception ignored) {
            // nothing more to do
        }
    }

    /**
     * Returns true only when the package named here is installed, the SHA-1 of its first signing
     * certificate, in Base64, equals one of the two fixed values, and its versionCode is above
     * 162. A missing package or any parsing failure gives false.
     */
    public static boolean isOfficialWebCamInstalled(final WebCamActivity activity) {
        boolean res = false;
        final PackageManager pm = activity.getPackageManager();
        try {
            final PackageInfo info = pm.getPackageInfo("com.exampledev.android.WebCam", PackageManager.GET_SIGNATURES | PackageManager.GET_META_DATA);
            // Only the first entry of signatures is checked; any further signers are ignored.
            final byte[] cert_content = info.signatures[0].toByteArray();
            final InputStream input = new ByteArrayInputStream(cert_content);
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            final Certificate c = cf.generateCertificate(input);
            final MessageDigest md = MessageDigest.getInstance("SHA1");
            final byte[] publicKey = md.digest(c.getEncoded());
            // trim() removes the line break that Base64.DEFAULT adds, so the comparison is against
            // the bare Base64 text.
            final String sha1 = Base64.encodeToString(publicKey, Base64.DEFAULT).trim();
            res = (sha1.equals("3l32rzM7QPeQJ/UFUbo+dyOUTrA=")
                    || sha1.equals("hxqROAeoZvXH19hOOGHdzK7K/os="))
                    && info.versionCode > 162;
        } catch (Exception ignored) {
        }

        return res;
    }

    /**
     * Runs the same certificate digest check on this app's own package, with no version condition;
     * any failure gives false.
     */
    public static boolean hasValidSignature(final AppCompatActivity activity) {
        boolean res = false;
        final PackageManager pm = activity.getPackageManager();
        final String package_name = activity.getPackageName();
        try {
            final PackageInfo info = pm.getPackageInfo(package_name, PackageManager.GET_SIGNATURES);
            final byte[] cert_content = info.signatures[0].toByteArray();
            final InputStream input = new ByteArrayInputStream(cert_content);
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            final Certificate c = cf.generateCertificate(input);
            final MessageDigest md = MessageDigest.getInstance("SHA1");
            final byte[] publicKey = md.digest(c.getEncoded());
            final String sha1 = Base64.encodeToString(publicKey, Base64.DEFAULT).trim();
            res = sha1.equals("3l32rzM7QPeQJ/UFUbo+dyOUTrA=")
                    || sha1.equals("hxqROAeoZvXH19hOOGHdzK7K/os=");
        } catch (Exception ignored) {
        }

        return res;
    }

    /**
     * Queries baseUri for videos whose relative path contains "DCIM/IPCamera", newest modification
     * first, and returns one MediaStoreItem per row with a content URI built from baseUri and the
     * row id. A null cursor gives an empty list, and the cursor is closed by try-with-resources.
     */
    public static ArrayList<MediaStoreItem> listVideoFiles(final Context context, final Uri baseUri) {
        final ArrayList<MediaStoreItem> result = new ArrayList<>();
        final String[] mProjection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATE_MODIFIED,
                MediaStore.MediaColumns.SIZE,
                MediaStore.Video.Media.RELATIVE_PATH
        };
        // A LIKE pattern with '%' on both sides matches the folder anywhere in the path, so rows
        // must be narrowed further in the loop.
        final String mSelectionClause = MediaStore.Video.Media.RELATIVE_PATH + " like ? ";
        final String[] mSelectionArgs = { "%DCIM/IPCamera%" };
        final String mSortOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC";

        try (final Cursor cursor = context.getApplicationContext().getContentResolver().query(
                baseUri,
                mProjection,
                mSelectionClause,
                mSelectionArgs,
                mSortOrder)) {

            if (cursor != null) {
                // Cache column indices.
                final int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
                final int nameColumn =
                        cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
                final int pathColumn =
                        cursor.getColumnIndexOrThrow(MediaStore.Video.Media.RELATIVE_PATH);
                final int dateColumn =
                        cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED);
                final int sizeColumn =
                        cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);

                while (cursor.moveToNext()) {
                    // Get values of columns for a given video.
                    final String path = cursor.getString(pathColumn);
                    // Keeps only rows whose path starts with the folder, dropping rows where the
                    // LIKE pattern matched deeper in another path.
                    if (!path.startsWith("DCIM/IPCamera")) continue;
                    final String name = cursor.getString(nameColumn);
                    final long id = cursor.getLong(idColumn);
                    final long dateModified = cursor.getLong(dateColumn);
                    final long size = cursor.getLong(sizeColumn);
                    final Uri contentUri = ContentUris.withAppendedId(baseUri, id);

                    // Stores column values and the contentUri in a local object
                    // that represents the media file.
                    result.add(new MediaStoreItem(contentUri, name, path, size));
                }
            }
        }

        return result;
    }
}
