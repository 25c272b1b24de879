/*
 * Commons BeanUtils converter that turns a value's string form into a java.util.Date by trying
 * four Joda ISO formatters in turn.
 */
package ch.admin.smclient.util;

import java.util.Date;

import org.apache.commons.beanutils.converters.AbstractConverter;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * convert values to dates using different joda ISO patterns
 */
public class JodaISODateTimeFormatConverter extends AbstractConverter {

    @SuppressWarnings({"unchecked"})

    private DateTimeFormatter[] formatters;

    {
        // Order matters: the first formatter that parses wins, and the general dateTimeParser is
        // tried last.
        formatters = new DateTimeFormatter[4];
        formatters[0] = ISODateTimeFormat.dateHourMinuteSecond();
        formatters[1] = ISODateTimeFormat.dateTime();
        formatters[2] = ISODateTimeFormat.dateHourMinuteSecondMillis();
        formatters[3] = ISODateTimeFormat.dateTimeParser();
    }

    @Override
    protected Object convertToType(Class type, Object value) throws Throwable {
        // A parse failure from one formatter, including a NullPointerException from a null value,
        // is caught and the next one is tried.
        for (DateTimeFormatter formatter : formatters) {
            try {
                DateTime dateTime = formatter.parseDateTime(value.toString());
                return dateTime.toDate();
            } catch (Exception e) {
                // try the next one
            }
        }
        // Reached only when no formatter accepted the string.
        return null;
    }

    @Override
    protected Class getDefaultType() {
        return Date.class;
    }

}
