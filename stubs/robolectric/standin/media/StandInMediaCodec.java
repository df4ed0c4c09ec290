// Stand-in for the phone's H.264 encoder (its hardware can't be had under Robolectric): the codec
// created by the listed name or as the default "video/avc" encoder copies each input buffer through
// to its output, with buffers that hold one I420 frame of its largest size. Other codecs are
// Robolectric's.
package standin.media;

import android.media.MediaCodec;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class StandInMediaCodec extends ShadowMediaCodec {
    private static final int FRAME_SIZE = 1920 * 1080 * 3 / 2;

    @Implementation
    @Override
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        // Robolectric clears its codecs after every test, so the encoder is put back for each one.
        if ((nameIsType && encoder && MediaFormat.MIMETYPE_VIDEO_AVC.equals(name)) || StandInCodecList.AVC_ENCODER.equals(name)) {
            addEncoder(name, new CodecConfig(FRAME_SIZE, FRAME_SIZE, (in, out) -> out.put(in)));
        }
        super.__constructor__(name, nameIsType, encoder);
    }
}
