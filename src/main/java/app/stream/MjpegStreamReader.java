/*
 * Reads a multipart video stream from the wrapped input, cuts it into parts at the boundary bytes
 * and hands each part's body to a decoder that draws onto a Surface made from the renderer
 * holder's SurfaceTexture. The first Content-Type header picks the path. H.264 parts are decoded
 * in place on the thread calling readFrames. JPEG parts are copied out and passed through
 * pendingFrames to a background thread, started by the constructor, which decodes them and returns
 * each array to the jpegFrames pool. Both paths report sizes through onSizeChanged, which resizes
 * the renderer and posts size and frame-rate messages to the attached StreamState's handler. close
 * stops and joins that thread before releasing the decoders and the surface.
 */
package app.stream;

import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Surface;

import app.video.encoder.DecoderCallback;
import app.video.encoder.HwH264Decoder;

import com.serenegiant.glutils.RendererHolder;
import com.gallalio.android.OpenH264.Decoder;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedList;

public final class MjpegStreamReader extends DataInputStream implements DecoderCallback, Runnable {

    public final byte[] boundary;
    public final int[] boundaryTable;
    public final byte[] headerEnd = "\r\n\r\n".getBytes();
    public final int[] headerEndTable = buildFailureTable(headerEnd);
    public final WeakReference<RendererHolder> holderRef;
    public final com.gallalio.android.LibJpeg.Decoder jpegDecoder = new com.gallalio.android.LibJpeg.Decoder();
    /**
     * Pool of JPEG arrays already decoded, at most four, which readFrames reuses when one has
     * exactly the length of a new frame.
     */
    public final LinkedList jpegFrames;
    /**
     * JPEG frames waiting for the decode thread; queueFrame keeps at most one here.
     */
    public final LinkedList pendingFrames;
    /**
     * Bytes read but not yet cut into parts; it starts at 1 MiB and grows as needed.
     */
    public final ByteArrayBuffer accumulator;
    public final Thread readerThread;

    public HwH264Decoder hwDecoder;

    public Decoder h264Decoder;

    public Surface surface;
    public WeakReference<StreamState> stateRef;
    public byte[] tempBuffer;
    public int videoWidth;
    public int videoHeight;
    public boolean useHwDecoder;
    public boolean isMjpeg;
    /**
     * Cleared by close; the decode thread's loop ends once it sees false.
     */
    public boolean running;
    /**
     * Offset in accumulator of the "\r\n\r\n" that ends the current part's headers, or -1 while it
     * has not been found.
     */
    public int markerStart;
    /**
     * Where the next boundary search resumes, so bytes already searched are not scanned again
     * after the next chunk; it is 0 after each part.
     */
    public int scanOffset;
    /**
     * Null until a Content-Type header has been seen; after that, its 4096-byte size is how much
     * readFrames reads per call.
     */
    public byte[] chunkBuffer;

    public MjpegStreamReader(InputStream stream, byte[] boundary, RendererHolder holder) {
        super(stream);
        jpegDecoder.nativeHandle = 0L;
        jpegDecoder.nativeBuffer = 0L;
        videoWidth = 0;
        videoHeight = 0;
        h264Decoder = null;
        hwDecoder = null;
        useHwDecoder = true;
        isMjpeg = true;
        running = true;
        jpegFrames = new LinkedList();
        pendingFrames = new LinkedList();
        accumulator = new ByteArrayBuffer();
        accumulator.count = 0;
        // ByteArrayBuffer allocates nothing itself, so its array is set here before any write.
        accumulator.buffer = new byte[1 << 20];
        markerStart = -1;
        scanOffset = 0;

        this.boundary = boundary;
        boundaryTable = buildFailureTable(boundary);

        holderRef = new WeakReference(holder);
        // The decode thread starts at once and waits in takeFrame until readFrames queues a frame
        // or close wakes it.
        readerThread = new Thread(this);
        readerThread.start();
    }

    // KMP failure table for the given pattern.
    public static int[] buildFailureTable(byte[] pat) {
        // tbl[k] is the length of the longest proper prefix of pat[0..k) that is also its suffix,
        // with -1 at index 0; for "\r\n\r\n" it is [-1, 0, 0, 1]. pat must not be empty, because
        // tbl[0] is written.
        int idx = 0;
        int sLen = pat.length;

        int[] tbl = new int[sLen];
        tbl[0] = -1;

        int i = -1;
        while (idx < sLen - 1) {
            if (i == -1 || pat[idx] == pat[i])
                tbl[++idx] = ++i;
            else
                i = tbl[i];
        }

        return tbl;
    }

    // KMP search for marker in hay[start, hLen); returns the match start or -1.
    public static int indexOfMarker(byte[] hay, int hLen, int start, byte[] marker, int[] table) {
        // match counts the marker bytes matched so far. On a mismatch it falls back through the
        // table, so idx never moves back. A match still partial at hLen gives -1, which is why
        // readFrames resumes from scanOffset.
        int pLen = marker.length;
        int idx = start;
        int match = 0;

        while (idx < hLen && match < pLen) {
            if (match == -1 || hay[idx] == marker[match]) {
                idx++;
                match++;
            } else {
                match = table[match];
            }
        }

        // Example: searching "ab\r\n\r\nX" for "\r\n\r\n" stops with idx 6 and match 4, so it
        // returns 2.
        return match == pLen ? idx - match : -1;
    }

    /**
     * Keeps only the newest frame waiting. If the decode thread has not taken the previous one,
     * that one goes to the pool undecoded, so a slow decoder drops frames rather than falling
     * behind.
     */
    public final void queueFrame(byte[] data) {
        synchronized (pendingFrames) {
            pendingFrames.addLast(data);
            if (pendingFrames.size() > 1)
                addJpegFrame((byte[]) pendingFrames.removeFirst());
            pendingFrames.notify();
        }
    }

    public final void clearPending() {
        synchronized (pendingFrames) {
            pendingFrames.clear();
        }
    }

    public final void clearJpegQueue() {
        synchronized (jpegFrames) {
            jpegFrames.clear();
        }
    }

    @Override
    public final void close() throws IOException {
        // Closing the wrapped stream, clearing running and then waking the monitors lets the
        // decode thread leave takeFrame's wait and see running as false.
        super.close();
        running = false;
        synchronized (pendingFrames) {
            pendingFrames.notifyAll();
        }
        synchronized (jpegFrames) {
            jpegFrames.notifyAll();
        }
        try {
            // The join comes before the cleanup below, so the decode thread is no longer using the
            // JPEG decoder or the pooled arrays when they are released and cleared.
            readerThread.join();
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
        clearPending();
        clearJpegQueue();
        if (h264Decoder != null)
            h264Decoder.release();
        h264Decoder = null;
        if (hwDecoder != null)
            hwDecoder.releaseCodec();
        hwDecoder = null;
        jpegDecoder.release();
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    public final void decodeH264(byte[] buf, int off, int len) {
        if (useHwDecoder) {
            // The hardware decoder is made on the first H.264 part with 640x480 defaults; flexible
            // YUV is turned on from API level 22.
            if (hwDecoder == null) {
                hwDecoder = new HwH264Decoder();
                hwDecoder.useFlexibleYuv = Build.VERSION.SDK_INT >= 22;
                hwDecoder.started = false;
                hwDecoder.configured = false;
                hwDecoder.width = 640;
                hwDecoder.height = 480;
                hwDecoder.stride = 640;
                hwDecoder.sliceHeight =  480;
            }
            boolean initialized;
            synchronized (hwDecoder) {
                initialized = hwDecoder.started;
            }
            // Until the decoder is started, the known size is cleared so that the next
            // onSizeChanged call resizes the renderer. It is marked started only when a
            // StreamState is attached and a surface can be made, and this reader is held only
            // weakly as its listener. Otherwise setup is tried again on the next part, and the
            // part still goes to decode.
            if (!initialized) {
                videoHeight = 0;
                videoWidth = 0;
                if (stateRef != null && stateRef.get() != null) {
                    Surface surface = createSurface();
                    if (surface != null) {
                        hwDecoder.started = true;
                        hwDecoder.codec = null;
                        hwDecoder.format = null;
                        hwDecoder.listener = new WeakReference<>(this);
                        hwDecoder.outputSurface = surface;
                    }
                }
            }
            hwDecoder.decode(buf, off, len);
        } else {
            // Software fallback: open is retried on each part while nativeHandle stays 0L, and a
            // size is reported only when decode returns true.
            if (h264Decoder == null) {
                h264Decoder = new Decoder();
                h264Decoder.nativeHandle = 0L;
            }
            if (h264Decoder.nativeHandle == 0L) {
                Surface surface = createSurface();
                if (surface != null)
                    h264Decoder.open(surface);
            }
            if (h264Decoder.decode(buf, off, len))
                onSizeChanged(h264Decoder.getWidth(), h264Decoder.getHeight());
        }
    }

    public final Surface createSurface() {
        // Any previous surface is released first, so this reader owns at most one Surface, which
        // close releases. Returns null when the holder has been collected or has no SurfaceTexture
        // yet.
        if (surface != null) {
            surface.release();
            surface = null;
        }
        Surface usedSurface = null;
        RendererHolder holder = holderRef.get();
        if (holder != null) {
            SurfaceTexture surfaceTexture = holder.getSurfaceTexture();
            if (surfaceTexture != null) {
                usedSurface = new Surface(surfaceTexture);
                surface = usedSurface;
            }
        }
        return usedSurface;
    }

    /**
     * Posts what 0 with an empty text and the current size; it sends nothing when no StreamState
     * is attached.
     */
    public final void sendStatusMessage() {
        if (stateRef != null && stateRef.get() != null) {
            StreamState streamState = stateRef.get();
            Message message = new Message();
            message.obj = "";
            message.arg1 = streamState.width;
            message.arg2 = streamState.height;
            message.what = 0;
            streamState.handler.sendMessage(message);
        }
    }

    public final void onSizeChanged(int w, int h) {
        // The renderer is resized only when the size changes, but the frame count below advances
        // on every call.
        if (videoWidth != w || videoHeight != h) {
            videoWidth = w;
            videoHeight = h;
            RendererHolder holder = holderRef.get();
            if (holder != null) {
                holder.resize(w, h);
            }
        }
        if (stateRef != null && stateRef.get() != null) {
            StreamState streamState = stateRef.get();
            boolean hw = useHwDecoder;
            Handler handler = streamState.handler;
            // what 2 carries the new size in arg1 and arg2 and is sent only when it differs from
            // the state's size.
            if (streamState.width != w || streamState.height != h) {
                streamState.width = w;
                streamState.height = h;
                Message message = new Message();
                message.arg1 = w;
                message.arg2 = h;
                message.what = 2;
                handler.sendMessage(message);
            }
            streamState.frameCount++;
            long now = System.currentTimeMillis();
            // Once at least 1000 ms have passed since lastFpsTime, the count is posted and
            // restarted. For example, 24 calls in that span give "24FPS MJPEG", or "24FPS H.264
            // HW" or "H.264 SW" depending on the decoder in use. This reads streamState.reader, so
            // it must be set.
            if (now - streamState.lastFpsTime >= 1000L) {
                streamState.lastFpsTime = now;
                String dec;
                if (streamState.reader.isMjpeg) {
                    dec = "MJPEG";
                } else if (hw) {
                    dec = "H.264 HW";
                } else {
                    dec = "H.264 SW";
                }
                String status = String.format("%dFPS " + dec, streamState.frameCount);
                Message msg = new Message();
                msg.obj = status;
                msg.arg1 = w;
                msg.arg2 = h;
                msg.what = 1;
                handler.sendMessage(msg);
                streamState.frameCount = 0;
            }
        }
    }

    public void readFrames() throws IOException {
        // A null chunkBuffer means no Content-Type has been found yet. Lines without content-type
        // are skipped, and if a blank line or end of input comes first, the call returns and the
        // next call goes on reading lines.
        if (chunkBuffer == null) {
            // The part headers are read from this stream itself, a byte at a time, so none of the
            // bytes after them is read ahead and lost to readFully.
            String line = readLine();

            while (!TextUtils.isEmpty(line)) {
                if (!line.toLowerCase().contains("content-type")) {
                    line = readLine();
                    continue;
                }
                // Any type other than video/h264 is taken as JPEG and opens the JPEG decoder on a
                // new surface; if no surface can be made, the call fails with IOException.
                if (line.toLowerCase().contains("video/h264")) {
                    isMjpeg = false;
                } else {
                    Surface surface = createSurface();
                    if (surface == null)
                        throw new IOException();
                    jpegDecoder.open(surface);
                }
                // The type line's own line end goes back in front of the part's bytes, so a blank
                // line right after it is still found as the end of the part headers.
                accumulator.write("\r\n".getBytes());

                chunkBuffer = new byte[4096];
                break;
            }

            if (chunkBuffer == null)
                return;
        }

        // readFully blocks until a whole 4096-byte chunk has arrived and throws EOFException at
        // end of input.
        readFully(chunkBuffer);
        accumulator.write(chunkBuffer);
        // accBuf and accLen are read after the write, because the write may replace the array.
        byte[] accBuf = accumulator.buffer;
        int accLen = accumulator.count;

        // The header end is searched from 0 only while it has not been found; after that, later
        // chunks keep its offset.
        if (markerStart == -1) {
            markerStart = indexOfMarker(accBuf, accLen, 0, headerEnd, headerEndTable);
        }

        while (markerStart >= 0) {
            // The boundary is searched from the header end, or from scanOffset if that is later.
            int nextMarker = indexOfMarker(accBuf, accLen, Math.max(scanOffset, markerStart), boundary, boundaryTable);
            // This points boundary.length bytes before the end, which is far enough back to catch
            // a boundary cut by the chunk edge. With accLen 8192 and a 20-byte boundary, the next
            // search starts at 8172.
            scanOffset = accLen - boundary.length;

            if (nextMarker == -1)
                break;

            // The body starts after the four bytes of "\r\n\r\n" and ends where the boundary
            // begins; an empty body is skipped.
            markerStart += 4;
            int frameLen = nextMarker - markerStart;

            if (frameLen > 0) {
                if (isMjpeg) {
                    byte[] frameData = null;
                    // A pooled array is reused only if it has the exact frame length, because the
                    // decode thread passes frame.length to the decoder as the data size.
                    synchronized (jpegFrames) {
                        Iterator it = jpegFrames.iterator();
                        while (it.hasNext()) {
                            byte[] candidate = (byte[]) it.next();
                            if (candidate.length == frameLen) {
                                jpegFrames.remove(candidate);
                                frameData = candidate;
                                break;
                            }
                        }
                    }
                    if (frameData == null)
                        frameData = new byte[frameLen];
                    System.arraycopy(accBuf, markerStart, frameData, 0, frameLen);
                    queueFrame(frameData);
                } else {
                    // H.264 is decoded on this thread straight from the accumulator, before the
                    // bytes are moved below.
                    decodeH264(accBuf, markerStart, frameLen);
                }
            }

            // Bytes after the boundary belong to the next part. They are moved to the front of the
            // accumulator through tempBuffer, which only ever grows, and the header end is
            // searched again, so a chunk holding several parts yields all of them in this loop.
            int nextStart = nextMarker + boundary.length;
            markerStart = -1;
            scanOffset = 0;
            int remaining = accLen - nextStart;

            if (remaining > 0) {
                if (tempBuffer == null || tempBuffer.length < remaining) {
                    tempBuffer = new byte[remaining];
                }
                System.arraycopy(accBuf, nextStart, tempBuffer, 0, remaining);
                accumulator.reset();
                accumulator.write(tempBuffer, 0, remaining);
                accBuf = accumulator.buffer;
                accLen = accumulator.count;
                markerStart = indexOfMarker(accBuf, accLen, 0, headerEnd, headerEndTable);
            } else {
                accumulator.reset();
            }
        }
    }

    /**
     * Returns an array to the pool and drops the oldest, so at most four are kept.
     */
    public final void addJpegFrame(byte[] buf) {
        synchronized (jpegFrames) {
            jpegFrames.addLast(buf);
            if (jpegFrames.size() > 4)
                jpegFrames.removeFirst();
        }
    }

    /**
     * Waits at most once and returns null after waking, so the caller checks running again;
     * close's notifyAll relies on this to end the decode thread.
     */
    public final byte[] takeFrame() throws InterruptedException {
        byte[] frame = null;
        synchronized (pendingFrames) {
            if (pendingFrames.isEmpty()) {
                pendingFrames.wait();
            } else {
                frame = (byte[]) pendingFrames.removeFirst();
            }
        }
        return frame;
    }

    @Override
    public void run() {
        // Any exception, including an interrupt, ends the thread without a report, and the JPEG
        // decoder is released either way.
        com.gallalio.android.LibJpeg.Decoder decoder = jpegDecoder;
        try {
            while (running) {
                byte[] frame = takeFrame();
                if (frame != null) {
                    if (decoder.decode(frame, frame.length)) {
                        onSizeChanged(decoder.getWidth(), decoder.getHeight());
                    }
                    // Each decoded array goes back to the pool for readFrames to refill.
                    addJpegFrame(frame);
                }
            }
        } catch (Exception exc) {
            return;
        } finally {
            decoder.release();
        }
    }
}
