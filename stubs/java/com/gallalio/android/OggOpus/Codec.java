// Stand-in for the Java half of the app's Ogg/Opus JNI codec (native library not available): a
// real Ogg stream (OpusHead/OpusTags header pages, one page per audio packet, CRC, granule
// positions), but the packets carry the 16-bit PCM itself instead of Opus data. Its own decode
// reads such a stream back, so server and viewer work end to end.
package com.gallalio.android.OggOpus;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Codec {
    public long nativeHandle;
    private int channels;
    private int sampleRate;
    private int serial;
    private int pageSequence;
    private long granule;
    private byte[] header;
    private byte[] pending = new byte[0];

    /** Sets up the encoder and its stream header. */
    public final synchronized void init(int channelCount, int sampleRate) {
        this.channels = channelCount;
        this.sampleRate = sampleRate;
        this.serial = (int) System.nanoTime();
        this.pageSequence = 0;
        this.granule = 0;
        final ByteBuffer head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
        head.put("OpusHead".getBytes()).put((byte) 1).put((byte) channelCount).putShort((short) 0)
                .putInt(sampleRate).putShort((short) 0).put((byte) 0);
        final byte[] tags = concat("OpusTags".getBytes(), le32(8), "IPCamera".getBytes(), le32(0));
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        writePage(out, head.array(), 2, 0);
        writePage(out, tags, 0, 0);
        header = out.toByteArray();
        nativeHandle = 1L;
    }

    /** Sets up the decoder; the stream's header pages give the rate and channel count. */
    public final synchronized void init() {
        pending = new byte[0];
        nativeHandle = 1L;
    }

    /** The header pages; every new listener gets them first. */
    public final synchronized ByteBuffer getHeader() {
        return ByteBuffer.wrap(header == null ? new byte[0] : header);
    }

    /** One page for length bytes of PCM from pcm's position; null before init. */
    public final synchronized ByteBuffer encode(ByteBuffer pcm, int length) {
        if (nativeHandle == 0L || length <= 0) return null;
        final int size = Math.min(Math.min(length, pcm.remaining()), 255 * 255 - 1);
        final byte[] packet = new byte[size];
        pcm.duplicate().get(packet);
        granule += size / (2L * Math.max(1, channels));
        final ByteArrayOutputStream out = new ByteArrayOutputStream(size + 300);
        writePage(out, packet, 0, granule);
        return ByteBuffer.wrap(out.toByteArray());
    }

    /**
     * Takes any piece of the stream; returns the PCM of the pages it completed, or null. The
     * header pages set the sample rate and channel count.
     */
    public final synchronized ByteBuffer decode(byte[] data) {
        pending = concat(pending, data);
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        int offset = 0;
        while (true) {
            final int start = indexOf(pending, offset);
            if (start < 0 || pending.length - start < 27) break;
            final int segments = pending[start + 26] & 0xff;
            if (pending.length - start < 27 + segments) break;
            int bodySize = 0;
            for (int i = 0; i < segments; i++) bodySize += pending[start + 27 + i] & 0xff;
            final int body = start + 27 + segments;
            if (pending.length - body < bodySize) break;
            if (bodySize >= 19 && startsWith(pending, body, "OpusHead")) {
                channels = pending[body + 9] & 0xff;
                sampleRate = ByteBuffer.wrap(pending, body + 12, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                nativeHandle = 1L;
            } else if (!startsWith(pending, body, "OpusTags")) {
                pcm.write(pending, body, bodySize);
            }
            offset = body + bodySize;
        }
        final byte[] rest = new byte[pending.length - offset];
        System.arraycopy(pending, offset, rest, 0, rest.length);
        pending = rest;
        if (pcm.size() == 0) return null;
        final ByteBuffer out = ByteBuffer.allocateDirect(pcm.size());
        out.put(pcm.toByteArray()).position(0);
        return out;
    }

    public final int getSampleRate() {
        return sampleRate;
    }

    public final int getChannelCount() {
        return channels;
    }

    public final synchronized void release() {
        nativeHandle = 0L;
        header = null;
        pending = new byte[0];
    }

    private void writePage(ByteArrayOutputStream out, byte[] packet, int headerType, long granulePos) {
        final int segments = packet.length / 255 + 1;
        final byte[] page = new byte[27 + segments + packet.length];
        final ByteBuffer b = ByteBuffer.wrap(page).order(ByteOrder.LITTLE_ENDIAN);
        b.put("OggS".getBytes()).put((byte) 0).put((byte) headerType).putLong(granulePos)
                .putInt(serial).putInt(pageSequence++).putInt(0).put((byte) segments);
        for (int i = 0; i < segments - 1; i++) b.put((byte) 255);
        b.put((byte) (packet.length % 255));
        b.put(packet);
        final int crc = crc(page);
        page[22] = (byte) crc;
        page[23] = (byte) (crc >>> 8);
        page[24] = (byte) (crc >>> 16);
        page[25] = (byte) (crc >>> 24);
        out.write(page, 0, page.length);
    }

    private static final int[] CRC_TABLE = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int r = i << 24;
            for (int j = 0; j < 8; j++) r = (r & 0x80000000) != 0 ? (r << 1) ^ 0x04c11db7 : r << 1;
            CRC_TABLE[i] = r;
        }
    }

    private static int crc(byte[] data) {
        int crc = 0;
        for (byte value : data) crc = (crc << 8) ^ CRC_TABLE[((crc >>> 24) ^ value) & 0xff];
        return crc;
    }

    private static int indexOf(byte[] data, int from) {
        for (int i = from; i + 4 <= data.length; i++) {
            if (data[i] == 'O' && data[i + 1] == 'g' && data[i + 2] == 'g' && data[i + 3] == 'S') return i;
        }
        return -1;
    }

    private static boolean startsWith(byte[] data, int offset, String text) {
        if (data.length - offset < text.length()) return false;
        for (int i = 0; i < text.length(); i++) if (data[offset + i] != text.charAt(i)) return false;
        return true;
    }

    private static byte[] le32(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    private static byte[] concat(byte[]... parts) {
        int size = 0;
        for (byte[] part : parts) size += part.length;
        final byte[] out = new byte[size];
        int pos = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, out, pos, part.length);
            pos += part.length;
        }
        return out;
    }
}
