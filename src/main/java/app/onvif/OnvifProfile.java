package app.onvif;

public final class OnvifProfile {
    public final String second;
    public final String first;
    public final String third;

    /**
     * name is not stored. mediaUri goes to first, streamUri to second, snapUri to third.
     */
    public OnvifProfile(String name, String mediaUri, String streamUri, String snapUri) {
        this.first = mediaUri;
        this.second = streamUri;
        this.third = snapUri;
    }
}
