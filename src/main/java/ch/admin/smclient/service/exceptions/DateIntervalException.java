/*
 * Signals an end date earlier than a start date, carrying the message key
 * error.audit.end.before.start.
 */
package ch.admin.smclient.service.exceptions;

import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;

public class DateIntervalException extends SmClientApplicationException {

    private static final long serialVersionUID = -1963336519458809279L;

    private DateIntervalException(String message, Throwable cause) {
        super(message, "error.audit.end.before.start", cause);
    }

    public DateIntervalException(Date fromDate, Date toDate, Throwable cause) {
        this(String.format("End-date '%s' is before start-date '%s'", toDate, fromDate), cause);
        // The plain message uses Date.toString, while the parameters hold both dates, from then
        // to, formatted as dd.MM.yyyy.
        String datePattern = "dd.MM.yyyy";
        String from = DateFormatUtils.format(fromDate, datePattern);
        String to = DateFormatUtils.format(toDate, datePattern);

        this.setParams(from, to);
    }
}
