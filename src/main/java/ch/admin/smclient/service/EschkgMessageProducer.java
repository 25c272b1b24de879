/*
 * Turns messages of the ESCHKG domain into Message objects from two kinds of input: zipped eCH
 * messages, which go to the shared MessageHandler, and plain XML files, whose envelope element
 * this class reads itself. For plain XML, parseMessage streams only up to the envelope, reads the
 * sender, receiver, date and usage from it, and generates a new message id. parseMessageToSend
 * wraps that result in a one-entry map keyed by recipient id. A received file must resolve to an
 * envelope. createEnvelopeFile writes an envelope from a Velocity template, and the static
 * createZipFile methods pack a file into a zip placed beside it.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.util.AbortParsingException;
import ch.admin.smclient.util.IdGenerator;
import ch.admin.smclient.util.StopEventHandler;
import ch.admin.smclient.util.TemplateMerger;
import ch.admin.smclient.util.ZipTool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.velocity.tools.generic.DateTool;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.ElementHandler;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.jboss.seam.Component;
import org.jboss.seam.log.Log;
import org.jboss.seam.log.Logging;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.xml.sax.SAXException;

public class EschkgMessageProducer implements MessageProducer {

    public static final String ORIGINAL_VAR_NAME = "originalFile";
    public static final String ORIGINAL_FILENAME_VAR_NAME = "eschkg-originalFileName";
    private Log log;

    public EschkgMessageProducer() {
        log = Logging.getLog(EschkgMessageProducer.class);
    }

    @Override
    public boolean canHandle(final String processName) {
        boolean result = false;
        if (DomainParameters.ESCHKG.getSendProcessName().equals(processName)) {
            result = true;
        }

        if (DomainParameters.ESCHKG.getReceiveProcessName().equals(processName)) {
            result = true;
        }
        return result;
    }

    @Override
    public Map<String, Message> parseMessageToSend(final File messageFile) throws IOException {

        // The choice rests on the extension alone: a .zip name (any case) is treated as an eCH
        // message, and anything else is parsed as plain XML.
        if (isEchMessage(messageFile)) {
            return getMessageHandler().parseMessageToSend(messageFile);
        }

        Message m = parseMessage(messageFile);
        // Only the plain XML path sets these types; the zip path returns whatever the handler set.
        m.setMessageType("10301");
        m.setSubMessageType("eschkg");

        Map<String, Message> result = new HashMap<String, Message>(1);
        // One file yields one recipient, so this map always holds exactly one entry.
        result.put(m.getRecipientId(), m);
        return result;
    }

    private boolean isEchMessage(final File messageFile) {
        return "zip".equalsIgnoreCase(FilenameUtils.getExtension(messageFile.getName()));
    }

    @Override
    public Message parseReceivedMessage(final File messageFile) throws IOException {

        File checkedFile = messageFile;
        if (isEchMessage(messageFile)) {
            // A zip is replaced by the location of its envelope file; other files are checked as
            // they are.
            checkedFile = MessageHandler.createEnvelopeFileLocation(messageFile);
        }

        // Both a derived envelope and a file passed in directly must pass ZipTool.isEnvelope,
        // otherwise the method fails with IOException.
        if (ZipTool.isEnvelope(checkedFile)) {
            Message result = getMessageHandler().parseEnvelope(checkedFile);
            result.setMessageLocation(messageFile);
            return result;
        } else {
            throw new IOException("Envelope expected");
        }
    }

    private MessageHandler getMessageHandler() {
        // Looked up by name in the Seam context on every call rather than cached; the cast fails
        // if that component has another type.
        return (MessageHandler) Component.getInstance("messageHandler");
    }

    private static SAXReader createReader() throws IOException {
        SAXReader reader = new SAXReader();
        try {
            // Turning off external entities and external DTD loading stops the reader from
            // fetching resources named inside the XML; a parser that lacks these features makes
            // the method fail with IOException.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            throw new IOException("could not configure the XML parser", e);
        }
        return reader;
    }

    Message parseMessage(final File xmlFile) throws IOException {
        Document doc = null;
        SAXReader reader = createReader();
        ElementHandler stopEventHandler = new StopEventHandler();
        // The handler fires once /document/envelope is complete and aborts parsing, so the rest of
        // a large file is never read; the path must match exactly, root element document included.
        reader.addHandler("/document/envelope", stopEventHandler);

        InputStream inputStream = null;
        try {
            inputStream = FileUtils.openInputStream(xmlFile);
            doc = reader.read(inputStream);
        } catch (DocumentException e) {
            //the stop handler aborts parsing once the envelope is read;
            //the partially parsed document comes with the abort exception
            Throwable cause = e.getNestedException();
            // Any cause other than the abort is a real parse failure.
            if (!(cause instanceof AbortParsingException)) {
                throw new IOException("could not parse the message", e);
            }

            log.debug(e.getMessage());
            // The partial document carried by the abort replaces the null that read left behind.
            doc = ((AbortParsingException) cause).getDocument();
        } finally {
            IOUtils.closeQuietly(inputStream);
        }

        Message result = new Message(xmlFile);

        // All four lookups sit under the envelope element with the ns prefix; each must be found,
        // since getText is called on it without a null check.
        String envlXPath = "//ns:envelope";
        Node senderIdNode =
            MessageParser.findNode(doc, envlXPath + "/ns:sender/ns:senderID");
        Node receiverIdNode =
            MessageParser.findNode(doc, envlXPath + "/ns:receiver/ns:receiverID");
        Node dateSentNode =
            MessageParser.findNode(doc, envlXPath + "/ns:sender/ns:dateSent");
        Node testNode =
            MessageParser.findNode(doc, envlXPath + "/ns:transactionInfo/ns:usage");

        result.setSenderId(StringUtils.strip(senderIdNode.getText()));
        result.setRecipientId(StringUtils.strip(receiverIdNode.getText()));
        // The id is generated rather than read from the document, so parsing the same file twice
        // gives two different ids.
        result.setMessageId(IdGenerator.generateId());

        DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();
        result.setMessageDate(parser.parseDateTime(StringUtils.strip(dateSentNode.getText())).toDate());

        result.setAction("1");
        // The usage text is stripped and compared case-sensitively: " test " gives true, while
        // "Test" or "prod" give false.
        result.setTestDeliveryFlag("test".equals(StringUtils.strip(testNode.getText())) ? "true" : "false");
        result.setParsedDocument(doc);

        return result;
    }

    public void createEnvelopeFile(final File envelopeFile, final Message message) throws Exception {
        // Fills the context the envelope template reads; a missing action falls back to 1 and a
        // missing date to the current time, while the ids are passed as they are, null included.
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("message", message);
        context.put("messageId", message.getMessageId());
        context.put("referenceMessageId", message.getReferenceMessageId());
        context.put("action", message.getAction() != null ? message.getAction() : "1");
        context.put("senderId", message.getSenderId());
        // The template receives the single recipient as a one-element array.
        context.put("recipientIds", new String[]{message.getRecipientId()});
        context.put("messageDate", message.getMessageDate() != null ? message.getMessageDate() : new Date());
        // DateTool lets the template format messageDate itself.
        context.put("date", new DateTool());

        String content = TemplateMerger.merge(context, "envelope-template.vm");
        // The merged template text is written to envelopeFile.
        MessageHandler.writeFile(envelopeFile, content);
    }

    /**
     * Zips file in its own directory
     * @param messageLocation file to zip
     * @return the created zip file
     * @throws IOException when the zip file cannot be created
     */
    public static File createZipFile(final File messageLocation) throws IOException {
        return createZipFile(messageLocation, messageLocation);
    }

    /**
     *
     * @param baseName the name and directory for the zip file; its extension is replaced by .zip
     * @param fileToZip the file to zip
     * @return the zip file
     * @throws IOException when the zip file cannot be created
     */
    public static File createZipFile(final File baseName, final File fileToZip) throws IOException {
        // Example: baseName /tmp/out/m1.xml gives /tmp/out/m1.zip. baseName needs a parent
        // directory, because getParentFile supplies both the zip location and the path passed to
        // ZipTool.
        final String name = FilenameUtils.removeExtension(baseName.getName()) + ".zip";
        final File dir = baseName.getParentFile();

        final File zipFile = new File(dir, name);

        List<File> filesInZip = new ArrayList<File>(1);
        filesInZip.add(fileToZip);
        ZipTool.createZipFile(zipFile, filesInZip, dir.getAbsolutePath());
        return zipFile;
    }

    @Override
    public boolean isProtocolReceipt(final Message message) {
        // Messages of this domain are never treated as protocol receipts.
        return false;
    }

}
