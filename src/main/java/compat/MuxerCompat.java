package compat;

import android.content.Context;
import android.media.MediaMuxer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * Before API 26 MediaMuxer only takes a path, so the open descriptor is reached through
 * /proc/self/fd.
 */
public final class MuxerCompat {
    public static MediaMuxer createMuxer(Context context, FileDescriptor fd) throws IOException {
        int fdNumber;
        try {
            Field field = FileDescriptor.class.getDeclaredField("descriptor");
            field.setAccessible(true);
            fdNumber = field.getInt(fd);
        } catch (Exception e) {
            throw new IOException(e);
        }
        return new MediaMuxer("/proc/self/fd/" + fdNumber, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }
}
