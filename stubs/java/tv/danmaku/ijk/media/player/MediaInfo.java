// Stand-in for ijkplayer's MediaInfo: the names of the decoders in use.
package tv.danmaku.ijk.media.player;

public class MediaInfo {
    public String mVideoDecoder;
    public String mVideoDecoderImpl;
    public String mAudioDecoder;
    public String mAudioDecoderImpl;
}
