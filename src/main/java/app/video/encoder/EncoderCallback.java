package app.video.encoder;

/**
 * Hooks of the recorder. onPrepared is called by an encoder once its codec has started;
 * onComplete is called once a recording has been stopped and its file is closed, from the
 * recorder's own thread.
 */
public interface EncoderCallback {
    default void onPrepared() {
    }

    void onComplete();
}
