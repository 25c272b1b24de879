package ch.admin.smclient.service.exceptions;

/**
 * Defines Fop exception of I/O type.
 */
public class FopIoException extends SmClientApplicationException {

    private static final long serialVersionUID = 2862282565417338249L;

    /**
     * 
     * Initializes a new instance of the {@link FopIoException} class.
     * 
     * @param message
     *            The message which contains the details of the exception.
     * @param cause
     *            The cause of the exception. This parameter can be <code>null</code>
     */
    public FopIoException(String message, Throwable cause) {
        // With a non-null cause, the base class appends the cause's text to the message.
        super(message, cause);
    }
}
