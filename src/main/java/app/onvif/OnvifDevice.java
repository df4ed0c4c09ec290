package app.onvif;

/**
 * An ONVIF camera: its address "host:port", the login, and the screen that gets the replies.
 */
public final class OnvifDevice {
    public final String address;
    public final String user;
    public final String passwd;
    public ActivityListener listener;

    public OnvifDevice(String address, String user, String passwd) {
        this.address = address;
        this.user = user;
        this.passwd = passwd;
    }

    /**
     * The device management service every ONVIF camera answers on.
     */
    public final String getServiceUrl() {
        return "http://" + address + "/onvif/device_service";
    }
}
