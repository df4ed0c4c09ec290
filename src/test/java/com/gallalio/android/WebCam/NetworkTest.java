package com.gallalio.android.WebCam;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.gallalio.android.WebCam.Activities.ServerNgActivity;
import com.gallalio.android.WebCam.Activities.WebCamActivity;
import com.gallalio.android.WebCamPro.R;

import igd.device.InternetGateway;

import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.impl.JmDNSImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server's network jobs: UPnP port mapping through the IGD stand-in on 127.0.0.1, the mDNS
 * advertisement on loopback, refresh on network changes, and the start on boot.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private static final int PORT = 18712;
    private InternetGateway gateway;
    private ActivityController<ServerNgActivity> controller;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // The phone is on Wi-Fi behind the router stand-in, as under the start.
        gateway = Launch.behindRouter();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Port", String.valueOf(PORT)).commit();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        gateway.stop();
    }

    private ServerNgActivity start() {
        controller = Robolectric.buildActivity(ServerNgActivity.class).setup();
        return controller.get();
    }

    private static void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The items of the QR code list that the QR button opens. */
    private static String qrList(ServerNgActivity activity) {
        activity.findViewById(R.id.buttonQRCode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.append(list.getAdapter().getItem(i)).append('\n');
        return items.toString();
    }

    private void stop() {
        controller.pause().stop().destroy();
        controller = null;
    }

    @Test
    public void upnpMapsThePortAndStopRemovesIt() throws Exception {
        ServerNgActivity activity = start();
        // The licence refusal closes the screen once the looper runs; the server runs until stopped.
        await(() -> activity.server.upnpManager.portStates.size() > 0);
        assertEquals(PORT, activity.server.upnpManager.portStates.get(PORT));
        assertTrue(activity.server.upnpManager.globalIpMatches);
        assertEquals("18712", gateway.mappings.get(PORT)[1]);
        assertTrue(qrList(activity).contains(activity.getString(R.string.wan_url) + ": http://203.0.113.7:" + PORT + "\n"));
        stop();
        await(() -> gateway.mappings.isEmpty());
        assertTrue(gateway.mappings.isEmpty());
    }

    @Test
    public void refusedPortTriesTheNextAndNoGatewayIsUnable() throws Exception {
        gateway.refused.add(PORT);
        ServerNgActivity activity = start();
        await(() -> activity.server.upnpManager.portStates.size() > 0);
        assertEquals(PORT + 10, activity.server.upnpManager.portStates.get(PORT));
        assertEquals(String.valueOf(PORT), gateway.mappings.get(PORT + 10)[1]);
        assertTrue(qrList(activity).contains(": http://203.0.113.7:" + (PORT + 10) + "\n"));
        stop();

        gateway.stop();
        ServerNgActivity again = start();
        TextView wan = again.findViewById(R.id.textViewWan);
        await(() -> wan.getText().length() > 0);
        assertEquals(again.getString(R.string.upnp_unable), wan.getText().toString());
        assertEquals(0, again.server.upnpManager.portStates.size());
    }

    @Test
    public void mdnsAdvertisesTheHostNameAndStopWithdrawsIt() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("hostname", "Door Cam").commit();
        ServerNgActivity activity = start();
        await(() -> activity.server.jmdns != null);
        // The loopback interface carries no multicast here, so the advertisement is read from the
        // server's own responder: bound to 127.0.0.1, named after the host name setting.
        JmDNSImpl mdns = (JmDNSImpl) activity.server.jmdns;
        assertEquals(InetAddress.getLoopbackAddress(), mdns.getInetAddress());
        assertEquals("door-cam.local.", mdns.getHostName());
        ServiceInfo service = mdns.getServices().values().iterator().next();
        assertEquals("_http._tcp.local.", service.getType());
        assertEquals(activity.server.serverName, service.getName());
        assertEquals(PORT, service.getPort());
        assertEquals("door-cam.local.", service.getServer());
        stop();
        // Withdrawn, then the responder shut down (JmDNS reports a closed responder as canceled).
        await(mdns::isCanceled);
        assertTrue(mdns.getServices().isEmpty());
        assertTrue(mdns.isCanceled());
    }

    @Test
    public void networkChangeRefreshesAfterTheDebounce() throws Exception {
        ServerNgActivity activity = start();
        await(() -> activity.server.jmdns != null && activity.server.upnpManager.portStates.size() > 0);
        JmDNS first = activity.server.jmdns;
        gateway.mappings.clear();
        activity.server.upnpManager.portStates.clear();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        RuntimeEnvironment.getApplication().sendBroadcast(change);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        RuntimeEnvironment.getApplication().sendBroadcast(change);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Thread.sleep(300);
        // Repeated broadcasts give one refresh, 5 s after the last.
        assertSame(first, activity.server.jmdns);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> activity.server.jmdns != first && gateway.mappings.size() == 1);
        assertNotSame(first, activity.server.jmdns);
        assertEquals(PORT, activity.server.upnpManager.portStates.get(PORT));
        assertEquals(1, gateway.mappings.size());
    }

    @Test
    public void bootStartsTheCameraWhenChosen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Start_on_boot", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebCamActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(launch.getBooleanExtra("_from_boot_receiver", false));
        WebCamActivity list = Robolectric.buildActivity(WebCamActivity.class, launch).setup().get();
        Intent camera = shadowOf(list).getNextStartedActivity();
        assertEquals(ServerNgActivity.class.getName(), camera.getComponent().getClassName());
        controller = Robolectric.buildActivity(ServerNgActivity.class, camera).setup();
        assertTrue(controller.get().server.active);
    }
}
