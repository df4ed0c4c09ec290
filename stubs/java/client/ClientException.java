// Stand-in for the OneDrive SDK ClientException (OneDrive SDK, not served): a failed OneDrive request or sign-in.
package client;

public class ClientException extends RuntimeException {
    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
