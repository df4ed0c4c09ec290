/*
 * Runs one of several IpCameraServer jobs chosen by action: calling notifyUpdate, shutting down
 * mDNS, reporting the server as not prepared, or starting motion detection. It can also push the
 * current JPEG frame to waiting HTTP clients, or reset key frame counts and stop unused encoders.
 * The push job shares the server's frameBuffer, jpegLength and client lists, and clears its
 * running flag on every exit.
 */
package app.webcam;

import com.gallalio.android.OggOpus.Codec;
import com.gallalio.android.WebCam.Activities.BaseServerActivity;

import app.webcam.listeners.ServerStartTask;

import javax.jmdns.JmDNS;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.Iterator;

public final class ServerTask implements Runnable {
    /**
     * 0 calls notifyUpdate, 1 shuts down mDNS, 2 reports not prepared, 3 starts motion detection,
     * 4 pushes the frame, and any other value resets the encoders.
     */
    public final int action;
    public final IpCameraServer server;

    public ServerTask(IpCameraServer ipCameraServer, int action) {
        this.action = action;
        this.server = ipCameraServer;
    }

    @Override
    public final void run() {
        ActionBarProvider listener;
        switch (this.action) {
            case 0:
                this.server.notifyUpdate();
                return;
            case 1:
                IpCameraServer ipCameraServer = this.server;
                try {
                    JmDNS jmdns = ipCameraServer.jmdns;
                    if (jmdns != null) {
                        // Services are unregistered before the close. An IOException from either
                        // call is ignored.
                        jmdns.unregisterAllServices();
                        ipCameraServer.jmdns.close();
                        return;
                    }
                    return;
                } catch (IOException unused) {
                    return;
                }
            case 2:
                this.server.prepared = false;
                listener = (ActionBarProvider) AppUtils.getWeakReferent(this.server.activityRef);
                if (listener != null) {
                    // z reads the value just set to false, and ServerStartTask receives it on the
                    // UI thread.
                    boolean z = this.server.prepared;
                    BaseServerActivity baseServerActivity = (BaseServerActivity) listener;
                    baseServerActivity.runOnUiThread(new ServerStartTask(baseServerActivity, z));
                    return;
                }
                return;
            case 3:
                listener = (ActionBarProvider) AppUtils.getWeakReferent(this.server.activityRef);
                if (listener != null) {
                    BaseServerActivity baseServerActivity2 = (BaseServerActivity) listener;
                    // Motion detection starts only if it is not already running and storage
                    // permission is held.
                    if (!baseServerActivity2.motionDetecting && baseServerActivity2.hasStoragePermission()) {
                        baseServerActivity2.toggleMotionDetection(true);
                        return;
                    }
                    return;
                }
                return;
            case 4:
                try {
                    IpCameraServer ipCameraServer2 = this.server;
                    // A jpegLength of zero means no frame is ready: nothing is sent, but running is
                    // still cleared.
                    if (ipCameraServer2.jpegLength > 0) {
                        // pendingClients is reused as the list of MJPEG clients whose write
                        // failed. Clearing it first drops the failures from an earlier push.
                        ipCameraServer2.pendingClients.clear();
                        Iterator it = ipCameraServer2.mjpegClients.iterator();
                        while (it.hasNext()) {
                            ClientSession clientSession = (ClientSession) it.next();
                            Socket socket = clientSession.socket;
                            try {
                                OutputStream outputStream = socket.getOutputStream();
                                // Each part is the boundary line, the Content-type and
                                // Content-Length headers, a blank line, jpegLength bytes of JPEG,
                                // then a blank line. For example, a 12,345-byte frame gets
                                // Content-Length: 12345.
                                outputStream.write(("--BoundaryString\r\nContent-type: image/jpeg\r\nContent-Length: " + ipCameraServer2.jpegLength + "\r\n\r\n").getBytes());
                                WritableByteChannel newChannel = Channels.newChannel(outputStream);
                                // Position and limit are reset for every client because the
                                // channel write leaves the position at the limit. Without the
                                // reset, the next client would get no image bytes.
                                ipCameraServer2.frameBuffer.position(0);
                                ipCameraServer2.frameBuffer.limit(ipCameraServer2.jpegLength);
                                newChannel.write(ipCameraServer2.frameBuffer);
                                outputStream.write("\r\n\r\n".getBytes());
                            } catch (IOException unused2) {
                                // A failed client is closed here. All failed clients are removed
                                // after the loop in one removeAll, followed by a single
                                // notifyUpdate.
                                ipCameraServer2.pendingClients.add(clientSession);
                                try { socket.close(); } catch (IOException ignored) {}
                            }
                        }
                        if (!ipCameraServer2.pendingClients.isEmpty()) {
                            ipCameraServer2.mjpegClients.removeAll(ipCameraServer2.pendingClients);
                            ipCameraServer2.notifyUpdate();
                        }
                        Iterator it2 = ipCameraServer2.snapshotSockets.iterator();
                        while (it2.hasNext()) {
                            Socket socket2 = (Socket) it2.next();
                            try {
                                OutputStream outputStream2 = socket2.getOutputStream();
                                // Each snapshot socket gets a complete HTTP response carrying the
                                // frame, then is closed.
                                outputStream2.write(IpCameraServer.httpHeader(ipCameraServer2.jpegLength, "image/jpeg").getBytes());
                                WritableByteChannel newChannel2 = Channels.newChannel(outputStream2);
                                ipCameraServer2.frameBuffer.position(0);
                                ipCameraServer2.frameBuffer.limit(ipCameraServer2.jpegLength);
                                newChannel2.write(ipCameraServer2.frameBuffer);
                                outputStream2.flush();
                                outputStream2.close();
                                socket2.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                try { socket2.close(); } catch (IOException ignored) {}
                            }
                        }
                        // Every snapshot socket is dropped after one attempt, whether its write
                        // succeeded or not.
                        ipCameraServer2.snapshotSockets.clear();
                        return;
                    }
                    return;
                } catch (Exception unused3) {
                    return;
                } finally {
                    this.server.running = false;
                }
            default:
                IpCameraServer ipCameraServer3 = this.server;
                ipCameraServer3.avcEncoder.keyFrameCount = 10;
                ipCameraServer3.h264Encoder.keyFrameCount = 10;
                ipCameraServer3.hevcEncoder.keyFrameCount = 10;
                ipCameraServer3.av1Encoder.keyFrameCount = 10;
                listener = (ActionBarProvider) AppUtils.getWeakReferent(ipCameraServer3.activityRef);
                if (listener != null) {
                    ((BaseServerActivity) listener).handler.sendEmptyMessage(0);
                }
                // Each encoder is stopped only when hasAudioClients, needsH264Output or
                // needsHevcOutput reports that its output is no longer needed.
                if (!ipCameraServer3.hasAudioClients()) {
                    ipCameraServer3.adtsEncoder.stop();
                }
                if (!ipCameraServer3.needsH264Output()) {
                    ipCameraServer3.stopAvcEncoder();
                }
                if (!ipCameraServer3.needsHevcOutput()) {
                    ipCameraServer3.stopHevcEncoder();
                }
                if (ipCameraServer3.opusClients.isEmpty()) {
                    Codec codec = ipCameraServer3.opusCodec;
                    // release is called only when nativeHandle is nonzero and no Opus client
                    // remains.
                    if (codec.nativeHandle != 0) {
                        codec.release();
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
