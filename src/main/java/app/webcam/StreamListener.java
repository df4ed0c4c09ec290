package app.webcam;

/**
 * The viewer that owns an Opus audio stream (AudioStreamHolder): it receives the decoded audio
 * the player thread hands on for recording.
 */
public interface StreamListener {
}
