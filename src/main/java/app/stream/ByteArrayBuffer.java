/*
 * An OutputStream that appends bytes to a public array and count, which callers read directly. No
 * constructor allocates the array, so callers must set it before the first write. reset keeps the
 * capacity, and close does nothing.
 */
package app.stream;

import java.io.OutputStream;
import java.util.Arrays;

public final class ByteArrayBuffer extends OutputStream {
    public byte[] buffer;
    public int count;

    @Override
    public synchronized void write(byte[] b, int off, int len) {
        // The (off + len) < 0 test catches int overflow of the sum.
        if ((off < 0) || (off > b.length) || (len < 0) ||
                ((off + len) > b.length) || ((off + len) < 0))
            throw new IndexOutOfBoundsException();
        if (len == 0)
            return;
        int newCount = count + len;
        // The array at least doubles when it grows: with 1048576 bytes and count 1048000, writing
        // 4096 gives newCount 1052096 and a new array of 2097152.
        if (newCount > buffer.length)
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length << 1, newCount));
        System.arraycopy(b, off, buffer, count, len);
        count = newCount;
    }

    @Override
    public synchronized void write(int b) {
        int newCount = count + 1;
        if (newCount > buffer.length)
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length << 1, newCount));
        buffer[count] = (byte) b;
        count = newCount;
    }

    public synchronized void reset() {
        count = 0;
    }

    public synchronized String toString() {
        return new String(buffer, 0, count);
    }

    public void close() {
    }

}
