package locking;

/**
 * A named lock could not be taken in time.
 */
public class LockTimeoutException extends Exception {
}
