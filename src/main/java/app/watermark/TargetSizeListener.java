/*
 * Once ImageDecoder has read an image's header, passes the fixed target width and height to
 * WatermarkOverlay.scaleDecodeSize, together with the decoder and the image info. This happens
 * before any pixels are decoded.
 */
package app.watermark;

import android.graphics.ImageDecoder;

public final class TargetSizeListener implements ImageDecoder.OnHeaderDecodedListener {
    public final int width, height;

    public TargetSizeListener(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public final void onHeaderDecoded(ImageDecoder imageDecoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        WatermarkOverlay.scaleDecodeSize(width, height, imageDecoder, info);
    }
}
