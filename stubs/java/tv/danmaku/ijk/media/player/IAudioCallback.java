// Stand-in for ijkplayer's IAudioCallback (custom fork): receives the decoded PCM audio.
package tv.danmaku.ijk.media.player;

import java.nio.ByteBuffer;

public interface IAudioCallback {
    void onAudio(ByteBuffer buffer, int sampleRate, int channels);
}
