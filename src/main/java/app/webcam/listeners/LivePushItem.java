package app.webcam.listeners;

/**
 * One push target of the push address list; each field is stored under the JSON key in its
 * comment. Numeric SRT fields of 0 or less mean unset.
 */
public final class LivePushItem {
    /** "title" */
    public String title = "";
    /** "rtmp_url": the full URL built from the fields below. */
    public String rtmpUrl = "";
    /** "rtmp_server" */
    public String rtmpServer = "";
    /** "rtmp_stream_key" */
    public String rtmpStreamKey = "";
    /** "srt_mode_key" */
    public String srtModeKey = "";
    /** "srt_latency_key" */
    public long srtLatency = -1L;
    /** "srt_lossmaxttl_key" */
    public int srtLossMaxTtl = 0;
    /** "srt_maxbw_key" */
    public long srtMaxBw = -1L;
    /** "srt_oheadbw_key" */
    public int srtOheadBw = -1;
    /** "srt_pbkeylen_key" */
    public int srtKeyLength = -1;
    /** "srt_passphrase_key" */
    public String srtPassphrase = "";
}
