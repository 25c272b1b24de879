/*
 * Reports a message locked by another user under the key message.locked.by.another.user; every
 * public constructor funnels into the private one taking message, cause and parameters.
 */
package ch.admin.smclient.service.exceptions;

public class MessageLockedException extends SmClientApplicationException {

    private static final long serialVersionUID = 2675202431745857192L;

    private String shortMessage = "message currently locked by another user.";

    private MessageLockedException(String message, Throwable cause, Object... params) {
        super(message, "message.locked.by.another.user", cause, params);
    }

    private MessageLockedException(String message, Throwable cause) {
        // The cast selects the varargs constructor and passes a null parameter array, not an empty
        // one.
        this(message, cause, (Object[])null);
    }

    public MessageLockedException(String message) {
        this(message, (Throwable)null);
    }

    public MessageLockedException(String message, Object...params) {
        this(message, null, params);
    }

    public String getShortMessage() {
        return this.shortMessage;
    }
}
