/*
 * Coded exception built from a code alone or a code with a message.
 */
package app.exception;

public final class MessageException extends CodedException {
    public MessageException(String code) { this.errorCode = code; }
    public MessageException(String code, String msg) { super(msg); this.errorCode = code; }
}
