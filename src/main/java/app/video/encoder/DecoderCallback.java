package app.video.encoder;

/**
 * Listener of HwH264Decoder: a failed codec setup, and the size of each decoded picture.
 */
public interface DecoderCallback {
    void sendStatusMessage();

    void onSizeChanged(int width, int height);
}
