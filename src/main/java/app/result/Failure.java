package app.result;

import java.io.Serializable;

/**
 * The failed outcome of a result value: it carries the exception.
 */
public final class Failure implements Serializable {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }
}
