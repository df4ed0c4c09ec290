/*
 * Routes one encoded video frame to the outputs of IpCameraServer, chosen by mode. Mode 0 passes
 * everything to the server's Annex B handler. Mode 1 handles HEVC: SRT receives the Annex B bytes,
 * and so does RTSP when no repacking is needed. Otherwise FLV clients, RTMP publishers and RTSP
 * get a length-prefixed copy made once in the server's shared hevcBuffer. Any other mode handles
 * AV1 frames, sent unchanged to FLV and RTMP, with format code 1 marking HEVC output and 2 marking
 * AV1 output.
 */
package app.webcam;

import com.gallalio.android.RTMPPublisher.RTMPPublisher;
import com.gallalio.android.RTMPPublisher.SRTPublisher;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FrameDispatcher {
    /**
     * 0 selects the Annex B handler, 1 selects HEVC, and any other value selects AV1.
     */
    public final int mode;
    public final IpCameraServer server;

    public FrameDispatcher(IpCameraServer ipCameraServer, int mode) {
        this.mode = mode;
        this.server = ipCameraServer;
    }

    public final void dispatchFrame(ByteBuffer data, int size, ByteBuffer config, int configSize, boolean isKeyFrame, int width, int height, long timestamp) {
        boolean sendRtmp;
        switch (this.mode) {
            case 0:
                this.server.onAnnexBDispatch(data, size, config, configSize, isKeyFrame, width, height, timestamp);
                return;
            case 1:
                IpCameraServer ipCameraServer = this.server;
                CopyOnWriteArrayList flvClients = ipCameraServer.flvClients;
                // In this mode a null buffer, or a size of zero or less, sends nothing.
                if (data != null && size > 0) {
                    if (ipCameraServer.srtFormat == 1 && ipCameraServer.isSrtActive()) {
                        Iterator it = ipCameraServer.srtPublishers.iterator();
                        while (it.hasNext()) {
                            ((SRTPublisher) it.next()).sendVideoPacket(data, size, timestamp, isKeyFrame);
                        }
                    }
                    if (ipCameraServer.isRtmpActive() && ipCameraServer.rtmpFormat == 1) {
                        sendRtmp = true;
                    } else {
                        sendRtmp = false;
                    }
                    // When neither FLV HEVC clients nor RTMP need the converted copy, conversion
                    // is skipped. RTSP, if it wants HEVC, then gets the Annex B packet directly.
                    if ((flvClients.isEmpty() || ipCameraServer.flvFormat != 1) && !sendRtmp) {
                        if (ipCameraServer.isRtspActive() && ipCameraServer.rtspHevc) {
                            ipCameraServer.rtspStreamer.sendHevcPacket(data, size, timestamp, isKeyFrame);
                            return;
                        }
                        return;
                    }
                    ByteBuffer byteBuffer = ipCameraServer.hevcBuffer;
                    // The buffer is allocated at twice the frame size and reused while it is large
                    // enough. A 40,000-byte frame on a null or 60,000-byte buffer allocates 80,000
                    // bytes, and a later 30,000-byte frame reuses that buffer.
                    if (byteBuffer == null || byteBuffer.capacity() < size * 2) {
                        ipCameraServer.hevcBuffer = ByteBuffer.allocateDirect(size * 2);
                    }
                    // avccSize is the length of the converted data in hevcBuffer, and every later
                    // send in this branch reads that many bytes from it.
                    int avccSize = RTMPPublisher.nativeAnnexToAVCC(data, size, ipCameraServer.hevcBuffer);
                    if (ipCameraServer.flvFormat == 1) {
                        if (!flvClients.isEmpty()) {
                            // Each key frame restarts the FLV stream with the config, the
                            // dimensions and the server's audio sample rate and channel count. A
                            // client that joined since the last key frame gets them at the next
                            // one.
                            if (isKeyFrame) {
                                ipCameraServer.flvSink.startHevcStream(config, configSize, width, height, ipCameraServer.audioSampleRate, ipCameraServer.audioChannelCount);
                            }
                            ipCameraServer.flvSink.sendHevcPacket(ipCameraServer.hevcBuffer, avccSize, timestamp, isKeyFrame);
                        } else {
                            // With no FLV clients the sink is reset. This line is reached only
                            // when RTMP is also sending.
                            ipCameraServer.flvSink.reset();
                        }
                    }
                    if (sendRtmp) {
                        Iterator it2 = ipCameraServer.rtmpPublishers.iterator();
                        while (it2.hasNext()) {
                            RTMPPublisher publisher = (RTMPPublisher) it2.next();
                            if (isKeyFrame) {
                                publisher.startHevcStream(config, configSize, width, height, ipCameraServer.audioSampleRate, ipCameraServer.audioChannelCount);
                            }
                            publisher.sendHevcPacket(ipCameraServer.hevcBuffer, avccSize, timestamp, isKeyFrame);
                        }
                    }
                    // Here RTSP gets the converted packet through sendHevcHvccPacket, not the
                    // Annex B form used in the skip path above.
                    if (ipCameraServer.isRtspActive() && ipCameraServer.rtspHevc) {
                        ipCameraServer.rtspStreamer.sendHevcHvccPacket(ipCameraServer.hevcBuffer, avccSize, timestamp, isKeyFrame);
                        return;
                    }
                    return;
                }
                return;
            default:
                // AV1 frames are not repacked, and null or non-positive sizes send nothing.
                if (data != null && size > 0) {
                    IpCameraServer ipCameraServer2 = this.server;
                    // This follows the same rule as the HEVC branch. No FLV clients resets the
                    // sink, and every key frame restarts FLV and each RTMP publisher with the
                    // config.
                    if (ipCameraServer2.flvFormat == 2) {
                        if (!ipCameraServer2.flvClients.isEmpty()) {
                            if (isKeyFrame) {
                                ipCameraServer2.flvSink.startAv1Stream(config, configSize, width, height, ipCameraServer2.audioSampleRate, ipCameraServer2.audioChannelCount);
                            }
                            ipCameraServer2.flvSink.sendAv1Packet(data, size, timestamp, isKeyFrame);
                        } else {
                            ipCameraServer2.flvSink.reset();
                        }
                    }
                    if (ipCameraServer2.rtmpFormat == 2 && ipCameraServer2.isRtmpActive()) {
                        Iterator it3 = ipCameraServer2.rtmpPublishers.iterator();
                        while (it3.hasNext()) {
                            RTMPPublisher publisher2 = (RTMPPublisher) it3.next();
                            if (isKeyFrame) {
                                publisher2.startAv1Stream(config, configSize, width, height, ipCameraServer2.audioSampleRate, ipCameraServer2.audioChannelCount);
                            }
                            publisher2.sendAv1Packet(data, size, timestamp, isKeyFrame);
                        }
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
