package app.onvif;

/**
 * Screen that receives the outcome of an ONVIF request: the camera's stream found at login opens
 * the stream dialog; the login dialog is where a failed login is edited.
 */
public interface ActivityListener {
    void showStreamDialog(int index, String title, String url, String user, String passwd, String onvif);

    void showOnvifLoginDialog(String host, String port, String user, String passwd, boolean withScan);
}
