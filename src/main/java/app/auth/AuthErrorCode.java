package app.auth;

/**
 * Error codes carried by app.exception.AuthException.
 */
public abstract class AuthErrorCode {
    public static final String DEVICE_CERTIFICATE_REQUEST_INVALID = "device_certificate_request_invalid";
}
