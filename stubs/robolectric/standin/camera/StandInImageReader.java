// Stand-in for the camera's output into an ImageReader (part of the camera stand-in, see
// CameraStandIn): keeps the reader's listener and hands it the stand-in camera's frames as
// YUV_420_888 images.
package standin.camera;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(ImageReader.class)
public class StandInImageReader {
    @RealObject
    private ImageReader reader;
    private Surface surface;
    private ImageReader.OnImageAvailableListener listener;
    private Handler handler;
    private volatile Object session;
    private volatile StandInImage latest;
    private int open;
    private byte[][] planes;
    private long stamp = -1;

    @Implementation
    protected Surface getSurface() {
        if (surface == null) {
            surface = new Surface(new SurfaceTexture(0));
            CameraStandIn.READERS.put(surface, this);
        }
        return surface;
    }

    @Implementation
    protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler;
    }

    @Implementation
    protected synchronized Image acquireLatestImage() {
        return acquireNextImage();
    }

    @Implementation
    protected synchronized Image acquireNextImage() {
        StandInImage image = latest;
        latest = null;
        if (image == null || open >= reader.getMaxImages()) {
            return null;
        }
        open++;
        return image;
    }

    @Implementation
    protected void close() {
        session = null;
        if (surface != null) {
            CameraStandIn.READERS.remove(surface);
        }
    }

    synchronized void released() {
        open--;
    }

    static void stopFrames(Object session) {
        for (StandInImageReader reader : CameraStandIn.READERS.values()) {
            if (reader.session == session) {
                reader.session = null;
            }
        }
    }

    void startFrames(Object owner, long interval) {
        session = owner;
        Thread thread = new Thread(() -> {
            while (session == owner) {
                deliver();
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "camera-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private void deliver() {
        int width = reader.getWidth(), height = reader.getHeight();
        if (CameraStandIn.pictureStamp() != stamp) {
            stamp = CameraStandIn.pictureStamp();
            planes = CameraStandIn.picture(width, height);
        }
        latest = new StandInImage(this, width, height, planes);
        ImageReader.OnImageAvailableListener l = listener;
        if (l == null) {
            return;
        }
        if (handler != null) {
            handler.post(() -> l.onImageAvailable(reader));
        } else {
            l.onImageAvailable(reader);
        }
    }

    /** One YUV_420_888 frame with planar (pixel stride 1) chroma. */
    static final class StandInImage extends Image {
        private final StandInImageReader owner;
        private final int width, height;
        private final Plane[] planes = new Plane[3];
        private final long timestamp = System.nanoTime();

        StandInImage(StandInImageReader owner, int width, int height, byte[][] data) {
            this.owner = owner;
            this.width = width;
            this.height = height;
            for (int i = 0; i < 3; i++) {
                final ByteBuffer buffer = ByteBuffer.allocateDirect(data[i].length);
                buffer.put(data[i]).flip();
                final int stride = i == 0 ? width : width / 2;
                planes[i] = new Plane() {
                    @Override
                    public int getRowStride() {
                        return stride;
                    }

                    @Override
                    public int getPixelStride() {
                        return 1;
                    }

                    @Override
                    public ByteBuffer getBuffer() {
                        return buffer;
                    }
                };
            }
            mIsImageValid = true;
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
            if (mIsImageValid) {
                mIsImageValid = false;
                owner.released();
            }
        }
    }
}
