/*
 * Authentication failure with an error code and message; the two-argument form passes no cause.
 */
package app.exception;

public final class AuthException extends CodedException {
    public AuthException(String errorCode, String message, Exception lastError) {
        super(errorCode, message, lastError);
    }

    public AuthException(String errorCode, String message) {
        super(errorCode, message, null);
    }
}
