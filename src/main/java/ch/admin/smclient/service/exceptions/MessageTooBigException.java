/*
 * Signals that a message is too big to be printed; both public constructors end in the varargs
 * constructor, which fixes the bundle key and a short text for display.
 */
package ch.admin.smclient.service.exceptions;

/*
 * Thrown when a message is too big to be printed.
 */
public class MessageTooBigException extends SmClientApplicationException {

    private static final long serialVersionUID = -2338956979237410326L;

    private String shortMessage;

    private MessageTooBigException(String message, Throwable cause, Object... params) {
        super(message, "message.too.big.for.printing", cause, params);
        this.shortMessage = "message too big. pdf not generated.";
    }

    private MessageTooBigException(String message, Throwable cause) {
        // The cast passes a null params array instead of an array holding one null element.
        this(message, cause, (Object[]) null);
    }

    private MessageTooBigException(String message, String bundleKey, Throwable cause) {
        super(message, bundleKey, cause);
    }

    public MessageTooBigException(String message) {
        this(message, (Throwable) null);
    }

    public MessageTooBigException(String message, Object... params) {
        this(message, null, params);
    }

    public String getShortMessage() {
        return shortMessage;
    }
}
