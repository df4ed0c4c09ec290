/*
 * Immutable set of a profile's media, stream and snapshot URIs. The constructor takes media before
 * stream, which differs from the field order.
 */
package app.onvif;

public final class OnvifProfile {
    public final String streamUri;
    public final String mediaUri;
    public final String snapUri;

    /**
     * The profile name is not stored.
     */
    public OnvifProfile(String name, String mediaUri, String streamUri, String snapUri) {
        this.mediaUri = mediaUri;
        this.streamUri = streamUri;
        this.snapUri = snapUri;
    }
}
