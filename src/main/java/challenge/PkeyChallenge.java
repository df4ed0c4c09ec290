package challenge;

/**
 * The answer to a PKeyAuth challenge: where to send it and the Authorization header to send.
 */
public final class PkeyChallenge {
    public String submitUrl;
    public String authHeader;
}
