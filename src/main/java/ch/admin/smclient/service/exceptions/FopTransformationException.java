package ch.admin.smclient.service.exceptions;

/**
 * Defines general transformation exceptions that occur during the generation process.
 */
public class FopTransformationException extends SmClientApplicationException {

	private static final long serialVersionUID = -5048187085397807780L;

	/**
	 * 
	 * Initializes a new instance of the {@link FopTransformationException} class.
	 * 
	 * @param message
	 *            The message which contains the details of the exception.
	 * @param cause
	 *            The cause of the exception. This parameter can be <code>null</code>
	 */
	public FopTransformationException(String message, Throwable cause) {
		// The bundle key stays null, so only the message describes the failure.
		super(message, cause);
	}
}
