/*
 * Exception carrying only a message, passed with null to the superclass.
 */
package ch.admin.smclient.service.exceptions;

public class MissingFopXsltException extends SmClientApplicationException {

    public MissingFopXsltException(String message) {
        super(message, null);
    }
}
