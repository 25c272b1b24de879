package ch.admin.smclient.service.exceptions;

/**
 * Gives the short reason text an exception reports, as PDFANotPossibleException does.
 */
public interface HasAuditErrorMessage {

    /**
     * short textual representation of this message, preferably
     * the error reason
     * @return the short message string
     */
    public abstract String getShortMessage();
}
