/*
 * Reports that a PDF-A could not be created, under the key message.pdfa.creation.impossible, and
 * returns a fixed short text through HasAuditErrorMessage.
 */
package ch.admin.smclient.service.exceptions;

public class PDFANotPossibleException extends SmClientApplicationException implements HasAuditErrorMessage {

    private static final long serialVersionUID = -3428820443908042109L;

    private final String shortMessage;

    private PDFANotPossibleException(String message, Throwable cause, Object... params) {
        super(message, "message.pdfa.creation.impossible", cause, params);
        this.shortMessage = "Unable to create PDF-A";
    }

    public PDFANotPossibleException(String message, Object... params) {
        this(message, null, params);
    }

    public PDFANotPossibleException() {
        // The no-argument form uses the class name as the message and a null parameter array.
        this(PDFANotPossibleException.class.getName(), (Object[]) null);
    }

    @Override
    public String getShortMessage() {
        return this.shortMessage;
    }
}
