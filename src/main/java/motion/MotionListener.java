package motion;

/**
 * Receives, on the UI thread, each motion the detector reports.
 */
public interface MotionListener {
    void onMotionDetected();
}
