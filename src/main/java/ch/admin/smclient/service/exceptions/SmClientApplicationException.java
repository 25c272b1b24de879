/*
 * Checked base exception that carries a log message plus an optional bundle key and parameters for
 * a localized text; the two shorter constructors delegate to the four-argument one with a null
 * bundle key or null params.
 */
package ch.admin.smclient.service.exceptions;

import org.jboss.seam.annotations.ApplicationException;

/*
 * Base class of the SM client's application exceptions.
 */
@ApplicationException
public class SmClientApplicationException extends Exception {

    private static final long serialVersionUID = 7830050885492115411L;

    private String message;

    private String bundleKey;

    private Object[] params;

    public SmClientApplicationException(String message, Throwable cause) {
        this(message, null, cause);
    }

    public SmClientApplicationException(String message, String bundleKey, Throwable cause) {
        this(message, bundleKey, cause, (Object[]) null);
    }

    public SmClientApplicationException(String message, String bundleKey, Throwable cause,
            Object... params) {
        super(cause);
        this.message = message;
        // The cause is appended without a space, e.g. message "Save failed" with IOException("disk
        // full") gives "Save failed(java.io.IOException: disk full: disk full)".
        if (cause != null)
            this.message += "(" + cause + ": " + cause.getMessage() + ")";
        this.bundleKey = bundleKey;
        this.params = params;
    }

    /**
     * Returns the composed message instead of the one Throwable would derive from the cause.
     */
    @Override
    public String getMessage() {
        return message;
    }

    public String getBundleKey() {
        return bundleKey;
    }

    public void setParams(Object... params) {
        this.params = params;
    }

    public Object[] getParams() {
        return params;
    }

}
