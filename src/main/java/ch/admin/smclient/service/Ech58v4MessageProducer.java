/*
 * Turns eCH-0058 v4 zip files into Message objects for that domain's send and receive processes,
 * and hands the parsing itself to the shared MessageHandler. Outgoing zips become one message per
 * recipient, and all of them get one freshly generated id. Incoming zips are read through their
 * envelope file, and the zip's own path is stored as the message location. isProtocolReceipt
 * depends on that stored location: it reparses the zip through parseMessageToSend and copies the
 * document and test flag from it onto the received message.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.util.IdGenerator;
import ch.admin.smclient.util.ServicesUtil;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.jboss.seam.log.Log;
import org.jboss.seam.log.Logging;

public class Ech58v4MessageProducer implements MessageProducer {

    private MessageHandler messageHandler;
    private Log log;

    public Ech58v4MessageProducer() {
        messageHandler = new MessageHandler();
        log = Logging.getLog(getClass());
    }

    @Override
    public Map<String, Message> parseMessageToSend(final File messageFile) throws IOException {
        // Opening the zip first makes a file that is not a zip fail with IOException before any
        // parsing starts; the finally block closes it on every path.
        ZipFile zip = new ZipFile(messageFile);
        Map<String, Message> result = null;
        try {
            zip.getEntries();
            Document parsedMessage =
                MessageParser.parseMessageFromZipFile(messageFile,
                                                      StatusCode.MessageType.MESSAGE_XML_NAME);

            // The handler builds the per-recipient map; setGeneratedMessageId then overwrites
            // every id in it, so any id the handler assigned survives only in the log.
            Map<String, Message> messageObject = getMessageHandler().createMessageObject(messageFile, parsedMessage);

            setGeneratedMessageId(messageObject);

            result = messageObject;

            if (result == null) {
                log.debug("-----ZIP FILE ({0}) IS EMPTY----", messageFile);
            }
        } finally {
            ZipFile.closeQuietly(zip);
        }
        return result;
    }

    private void setGeneratedMessageId(final Map<String, Message> messageObject) {
        // all messages created from one file (one per recipient) share the same generated id
        String generatedId = IdGenerator.generateId();
        Iterator<Message> iterator = messageObject.values().iterator();
        while (iterator.hasNext()) {
            Message message = iterator.next();
            // Logged before the overwrite, so each log line pairs the new id with the id the
            // handler had set.
            log.info("Generated id: {0} for message with internal id {1}",
                     generatedId, message.getMessageId());
            message.setMessageId(generatedId);
        }

    }

    @Override
    public Message parseReceivedMessage(final File messageFile) throws IOException {
        File checkedFile = messageFile;

        // Only a name ending in .zip (any case) is redirected to its envelope file; any other file
        // goes to parseEnvelope unchanged.
        if (FilenameUtils.getExtension(messageFile.getName()).equalsIgnoreCase("zip")) {
            checkedFile = MessageHandler.createEnvelopeFileLocation(messageFile);
        }

        Message result = getMessageHandler().parseEnvelope(checkedFile);
        // The location is the original file, not the envelope, so isProtocolReceipt can later
        // reopen the zip from it.
        result.setMessageLocation(messageFile);
        return result;
    }

    private MessageHandler getMessageHandler() {
        // Passes the field and the component name to ServicesUtil, which decides which handler
        // instance is used.
        return ServicesUtil.getComponent(messageHandler, "messageHandler");
    }

    @Override
    public boolean canHandle(final String processName) {
        boolean result = false;
        // A name matching either this domain's send process or its receive process selects this
        // producer.
        if (DomainParameters.ECH0058V4.getSendProcessName().equals(processName)) {
            result = true;
        }

        if (DomainParameters.ECH0058V4.getReceiveProcessName().equals(processName)) {
            result = true;
        }
        return result;
    }

    @Override
    public boolean isProtocolReceipt(final Message message) {
        // Without a parsed document no message class can be read, so the message is never a
        // receipt.
        if (message.getParsedDocument() != null) {
            try {
                String messageClass = MessageParser.getMessageClass(message.getParsedDocument());
                if (StringUtils.containsAny(messageClass, "023")) {
                    final File messageLocation = message.getMessageLocation();
                    // Reparsing the zip generates a new id on its copies; only the first copy's
                    // action, document and test flag are used, and the id of message itself stays
                    // unchanged.
                    Map<String, Message> messagesFromZip = parseMessageToSend(messageLocation);
                    Iterator<Message> iterator = messagesFromZip.values().iterator();
                    if (iterator.hasNext()) {
                        Message messageFromZip = iterator.next();
                        boolean isProtocolReceipt =
                            StringUtils.containsAny(messageFromZip.getAction(),
                                                                                         MessageHandler.PROTOCOL_RECEIPT_ACTION_CHARS);
                        if (!isProtocolReceipt
                                &&
                                (messageFromZip.getParsedDocument() != null)) {
                            //NOTE: if this is not a protocol receipt we set
                            //additional data extracted from the zip file
                            //(parsed document and test delivery flag)
                            message.setParsedDocument(messageFromZip.getParsedDocument());
                            message.setTestDeliveryFlag(messageFromZip.getTestDeliveryFlag());
                        }
                        // An empty map from the zip, a failed class check or an IOException all
                        // end in false below.
                        return isProtocolReceipt;
                    }
                }
            } catch (IOException e) {
                log.debug("error getting message class for {0}", message.getMessageLocation());
            }
            return false;
        } else {
            return false;
        }
    }

}
