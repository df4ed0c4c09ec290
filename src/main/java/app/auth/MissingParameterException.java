package app.auth;

/**
 * A required parameter of a sign-in challenge is missing; the message is its name.
 */
public class MissingParameterException extends IllegalArgumentException {
    public MissingParameterException(String parameterName) {
        super(parameterName);
    }
}
