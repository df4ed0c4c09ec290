/*
 * Shrinks an image while its header is decoded so that it fits within 300×300 pixels and keeps its
 * aspect ratio. Images that already fit are decoded at full size.
 */
package com.gallalio.android.WebCam.PrefFragment;

import android.util.Size;

public final class ThumbnailSizeListener implements android.graphics.ImageDecoder.OnHeaderDecodedListener {
    @Override
    public final void onHeaderDecoded(android.graphics.ImageDecoder imageDecoder, android.graphics.ImageDecoder.ImageInfo imageInfo, android.graphics.ImageDecoder.Source source) {
        int maxSize = 300;
        Size decodeImageSize = imageInfo.getSize();
        if (decodeImageSize.getWidth() <= maxSize && decodeImageSize.getHeight() <= maxSize) return;
        if (decodeImageSize.getWidth() > decodeImageSize.getHeight()) {
            // Integer division rounds down. For example, 1200×800 gives 800*300/1200 = 200, so the
            // target is 300×200. A square image takes the else branch: 500×500 becomes 300×300.
            int newHeight = decodeImageSize.getHeight() * maxSize / decodeImageSize.getWidth();
            imageDecoder.setTargetSize(maxSize, newHeight);
        } else {
            int newWidth = decodeImageSize.getWidth() * maxSize / decodeImageSize.getHeight();
            imageDecoder.setTargetSize(newWidth, maxSize);
        }
    }
}
