package com.gallalio.android.WebCam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import igd.device.InternetGateway;
import onvif.device.OnvifCamera;
import standin.media.MediaStoreStandIn;
import standin.storage.ExternalStorageStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the launcher's and `am start`'s part. Starts the manifest's launcher activity, or
 * -Dlaunch.activity=CLASS with string extras -Dlaunch.extra.NAME=VALUE, runs the main looper for
 * -Dlaunch.seconds (default 5), then prints the top activity's visible texts and writes
 * target/launch.png. The manifest's permissions are granted and the phone's MediaStore and storage
 * documents stand-ins are registered first, and the router and ONVIF camera stand-ins are started on
 * 127.0.0.1 as the LAN's part.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String name = System.getProperty("launch.activity");
        if (name == null) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
            name = found.get(0).activityInfo.name;
        }
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("launch.extra.")) {
                intent.putExtra(key.substring("launch.extra.".length()), System.getProperty(key));
            }
        }
        // The manifest's permissions are granted, as `adb install -g` (or the user at the first
        // prompt) would have done.
        String[] permissions = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // The phone's MediaStore, where the app saves its pictures and recordings.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // The phone's storage documents provider, which answers for a save folder picked in the settings.
        ExternalStorageStandIn.register();
        // The LAN's part: the router, and an ONVIF camera to find, both on 127.0.0.1.
        InternetGateway gateway = behindRouter();
        OnvifCamera camera = new OnvifCamera();
        camera.start(0);
        camera.startDiscovery();
        System.out.println("== ONVIF camera " + camera.getDeviceServiceUrl() + " user " + camera.user + " password " + camera.password);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
        Activity activity = controller.get();
        long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("launch.seconds", "5"));
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + name + (activity.isFinishing() ? " (finishing)" : ""));
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Map.Entry<Integer, String[]> e : gateway.mappings.entrySet()) {
            System.out.println("== router maps " + gateway.externalIp + ":" + e.getKey() + " to "
                    + e.getValue()[0] + ":" + e.getValue()[1] + " (" + e.getValue()[2] + ")");
        }
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/launch.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot: " + png.getAbsolutePath());
        }
    }

    /**
     * Puts the phone on Wi-Fi behind a started router stand-in on 127.0.0.1, which also answers the
     * WAN address lookup (wan_ip_check_url).
     */
    static InternetGateway behindRouter() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        InternetGateway gateway = new InternetGateway();
        gateway.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("wan_ip_check_url", gateway.getIpCheckUrl()).commit();
        return gateway;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
