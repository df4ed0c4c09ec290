package gateway;

/**
 * A UPnP gateway could not be reached or answered with a fault.
 */
public class GatewayException extends Exception {
    public GatewayException(String message, Throwable cause) {
        super(message, cause);
    }
}
