package app.onvif;

import java.util.ArrayList;

/**
 * The video encoder options of a camera profile, as read with GetVideoEncoderConfigurationOptions:
 * per encoder its resolutions (GridSize), its profiles and its frame rate range.
 */
public final class EncoderOptions {
    public final ArrayList mpeg4Resolutions = new ArrayList();
    public final ArrayList h264Profiles = new ArrayList();
    public final ArrayList mpeg4Profiles = new ArrayList();
    public final ArrayList h264Resolutions = new ArrayList();
    public final ArrayList jpegResolutions = new ArrayList();
    public int h264MinFrameRate;
    public int mpeg4MinFrameRate;
    public int mpeg4MaxFrameRate;
    public int h264MaxFrameRate;
    public int jpegMinFrameRate;
    public int jpegMaxFrameRate;
}
