// Stand-in for the phone's codec list (its hardware can't be had under Robolectric): the phone's
// H.264 encoder, up to 1920x1080, buffer or surface input, is listed from boot, ahead of any codec a
// test adds; Robolectric's own list resets between tests, this entry does not.
package standin.media;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

@Implements(MediaCodecList.class)
public class StandInCodecList extends ShadowMediaCodecList {
    static final String AVC_ENCODER = "standin.avc.encoder";

    @Implementation
    protected static int native_getCodecCount() {
        return ShadowMediaCodecList.native_getCodecCount() + 1;
    }

    @Implementation
    protected static MediaCodecInfo getNewCodecInfoAt(int index) {
        if (index > 0) {
            return ShadowMediaCodecList.getNewCodecInfoAt(index - 1);
        }
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel4;
        return MediaCodecInfoBuilder.newBuilder().setName(AVC_ENCODER).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build();
    }
}
