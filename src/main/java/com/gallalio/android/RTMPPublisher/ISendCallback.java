/*
 * Registered with FlvPublisher's native side through setSendCallback; it takes three header
 * buffers and a frame.
 */
package com.gallalio.android.RTMPPublisher;

import java.nio.ByteBuffer;

public interface ISendCallback {
    void onSend(ByteBuffer header1, ByteBuffer header2, ByteBuffer header3, ByteBuffer frame, boolean withHeader);
}
