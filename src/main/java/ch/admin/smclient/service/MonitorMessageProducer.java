/*
 * Routes monitoring-domain messages to other producers, which it gets from MessageParserFactory by
 * receive process name, and does no parsing of its own. Both parse methods first try the
 * standard-domain producer, and on any exception they retry the same file with the eCH-0058 v4
 * producer. isProtocolReceipt picks one of those two producers by message type, and canHandle
 * accepts either monitoring process name.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Message;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * {@link MessageProducer} for monitoring messages ({@link DomainParameters#MONITORING}).
 * Parsing is delegated to the producer of the standard domain; if that fails,
 * the eCH-0058 v4 producer is used instead.
 */
public class MonitorMessageProducer implements MessageProducer {

    private static final DomainParameters MYDOMAIN = DomainParameters.MONITORING;

    @Override
    public Map<String, Message> parseMessageToSend(final File messageFile) throws IOException {
        // The factory lookup is also inside the try, so a failure to get the standard producer
        // triggers the fallback too. An exception thrown by the fallback producer itself goes to
        // the caller.
        try {
            final MessageProducer delegate = MessageParserFactory.getInstance(DomainParameters.STANDARD
                    .getReceiveProcessName());
            return delegate.parseMessageToSend(messageFile);
        } catch (Exception e) {
            final MessageProducer delegate = MessageParserFactory.getInstance(DomainParameters.ECH0058V4
                    .getReceiveProcessName());
            return delegate.parseMessageToSend(messageFile);
        }
    }

    @Override
    public Message parseReceivedMessage(final File messageFile) throws IOException {
        try {
            final MessageProducer delegate = MessageParserFactory.getInstance(DomainParameters.STANDARD
                    .getReceiveProcessName());
            return delegate.parseReceivedMessage(messageFile);
        } catch (Exception e) {
            final MessageProducer delegate = MessageParserFactory.getInstance(DomainParameters.ECH0058V4
                    .getReceiveProcessName());
            return delegate.parseReceivedMessage(messageFile);
        }
    }

    @Override
    public boolean canHandle(final String processName) {
        // The result is true when processName equals the monitoring send or receive name. A null
        // name gives false, because equals is called on the configured name and not on the
        // argument.
        boolean result = false;
        if (MYDOMAIN.getSendProcessName().equals(processName)) {
            result = true;
        }
        if (MYDOMAIN.getReceiveProcessName().equals(processName)) {
            result = true;
        }
        return result;
    }

    @Override
    public boolean isProtocolReceipt(final Message message) {
        MessageProducer delegate = null;
        // Comparing from the literal means a null message type does not throw, and such messages
        // go to the standard producer.
        if ("2991".equals(message.getMessageType())) {
            // message type 2991 is checked by the eCH-0058 v4 producer
            delegate = MessageParserFactory.getInstance(DomainParameters.ECH0058V4.getReceiveProcessName());
        } else {
            delegate = MessageParserFactory.getInstance(DomainParameters.STANDARD.getReceiveProcessName());
        }
        return delegate.isProtocolReceipt(message);
    }

}
