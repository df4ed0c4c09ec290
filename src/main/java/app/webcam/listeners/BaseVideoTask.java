/*
 * Runs one of three jobs for a video activity, chosen by action. Action 0 replaces the mDNS
 * browser for HTTP services with a new one bound to the local address. Action 1 releases the
 * player, queues a task with action 2 on act.executor to shut discovery down, and drops the wake
 * lock. Any other value only shuts discovery down. The activity's serviceDiscoverer and
 * discoveryListener are the state shared between these jobs.
 */
package app.webcam.listeners;

import com.gallalio.android.WebCam.Activities.BaseVideoActivity;
import javax.jmdns.JmDNS;
import app.webcam.AppUtils;

import java.net.InetAddress;

public final class BaseVideoTask implements Runnable {
    public final int action;
    public final BaseVideoActivity activity;

    public BaseVideoTask(BaseVideoActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        final BaseVideoActivity act = activity;
        final ServiceDiscoveryListener discoveryListener = act.discoveryListener;
        switch (action) {
            case 0:
                try {
                    JmDNS discoverer = act.serviceDiscoverer;
                    if (discoverer != null) {
                        discoverer.removeServiceListener("_http._tcp.local.", discoveryListener);
                        act.serviceDiscoverer.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This is a separate try, so a failure while closing the old browser still lets a
                // new one be created.
                try {
                    InetAddress localAddress = AppUtils.getLocalInetAddress();
                    act.serviceDiscoverer = JmDNS.create(localAddress, null);
                    act.serviceDiscoverer.addServiceListener("_http._tcp.local.", discoveryListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                act.releasePlayer();
                // Shutting discovery down runs later as its own task on the executor, after the
                // player has been released here.
                act.executor.execute(new BaseVideoTask(act, 2));
                // isHeld guards release, which throws on a reference-counted lock that is not
                // held.
                if (act.wakeLock.isHeld()) {
                    act.wakeLock.release();
                }
                break;
            default:
                try {
                    JmDNS discoverer = act.serviceDiscoverer;
                    if (discoverer != null) {
                        discoverer.removeServiceListener("_http._tcp.local.", discoveryListener);
                        act.serviceDiscoverer.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
