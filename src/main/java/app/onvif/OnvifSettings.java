package app.onvif;

/**
 * Current video encoder configuration of a camera profile, as read with
 * GetVideoEncoderConfiguration; configuration is its XML, sent back changed.
 */
public final class OnvifSettings {
    public String token;
    public String encoding;
    public GridSize resolution;
    public String h264Profile;
    public String mpeg4Profile;
    public int frameRate;
    public int bitrate;
    public String configuration;
}
