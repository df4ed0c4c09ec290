/*
 * Base for checked exceptions that carry a public error code beside the message. getMessage
 * reports an empty message as null, so callers need test only for null.
 */
package app.exception;

import android.text.TextUtils;

public abstract class CodedException extends Exception {
    public String errorCode;
    public CodedException() {}
    public CodedException(String msg) { super(msg); }
    public CodedException(String errorCode, String msg, Exception lastError) {
        super(msg, lastError);
        this.errorCode = errorCode;
    }
    @Override
    public final String getMessage() {
        return !TextUtils.isEmpty(super.getMessage()) ? super.getMessage() : null;
    }
}
