// Stand-in for the OneDrive SDK authentication exception (OneDrive SDK, not served): sign-in failed.
package errors;

import client.ClientException;

public class AuthenticationException extends ClientException {
    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
