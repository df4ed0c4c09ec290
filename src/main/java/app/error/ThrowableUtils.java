package app.error;

import app.result.Failure;

import java.io.Serializable;

public abstract class ThrowableUtils implements Serializable {

    // Returns the wrapped exception of a failure value, or null for anything else.
    public static Throwable extractThrowable(Object obj) {
        if (obj instanceof Failure) {
            return ((Failure) obj).exception;
        }
        return null;
    }
}
