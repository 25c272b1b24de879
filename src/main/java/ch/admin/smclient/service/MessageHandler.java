/*
 * Turns message zip files and XML documents into Message beans, and builds envelope, header, error
 * and protocol-receipt files from them. Parsing goes through MessageParser; fillMessageObject then
 * copies each child element of a start node onto a Message as a bean property of the same name,
 * and createMessageObject splits one parsed message into one copy per recipientId. Output files
 * come from merging templates through TemplateMerger with a context map, written as UTF-8 and
 * packed with ZipTool. Temporary header and error files are deleted through
 * transactionalFileResource once they are in the zip. Process names other than the standard send
 * process are handed to a MessageProducer from MessageParserFactory.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Pair;
import ch.admin.smclient.util.IdGenerator;
import ch.admin.smclient.util.JodaISODateTimeFormatConverter;
import ch.admin.smclient.util.TemplateMerger;
import ch.admin.smclient.util.ZipTool;
import ch.admin.smclient.util.file.TransactionalFileResource;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.velocity.tools.generic.DateTool;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Name("messageHandler")
@Scope(ScopeType.APPLICATION)
@AutoCreate
public class MessageHandler implements MessageProducer {

    private static final Logger log = LoggerFactory.getLogger(MessageHandler.class);

    /**
     * isProtocolReceipt treats any action that contains one of these characters as a receipt.
     * createProtocolReceipt picks "9" for a success and "8" for an error when no explicit action
     * is given.
     */
    public static final char[] PROTOCOL_RECEIPT_ACTION_CHARS = new char[]{'8', '9'};

    public static final String SEDEX_ID_SEDEX_SERVER = "0-sedex-0";

    public static final String ENVELOPE_TEMPLATE = "envelope-template.vm";

    /**
     * Used as is for the standard domain or no domain; any other domain gets its name plus "-" in
     * front of it.
     */
    private static final String PROTOCOL_RECEIPT_TEMPLATE = "messageprotocol-receipt-tempate.vm";

    /**
     * Static, so every instance shares one converter registry; each constructor call registers the
     * Date converter on it again.
     */
    private static BeanUtilsBean beanUtils = new BeanUtilsBean();

    @In
    ProductVersion productVersion;

    @In
    TransactionalFileResource transactionalFileResource;

    public MessageHandler() {
        // Registering the converter for Date lets setProperty in fillMessageObject turn element
        // text into Date-typed bean properties such as messageDate instead of failing on the
        // conversion.
        JodaISODateTimeFormatConverter converter = new JodaISODateTimeFormatConverter();
        beanUtils.getConvertUtils().register(converter, Date.class);
    }

    // strips a leading "sedex://" from participant ids
    public static String handleParticipantId(String participantId) {
        String sedexPrefix = "sedex://";
        // StringUtils.startsWith is null-safe, so null comes back unchanged. Once the prefix is
        // found, StringUtils.replace removes every occurrence of it, not only the leading one.
        if (StringUtils.startsWith(participantId, sedexPrefix)) {
            participantId = StringUtils.replace(participantId, sedexPrefix, "");
        }
        return participantId;
    }

    /**
     * Builds the envelope path in the same directory as the message. The extension is removed, and
     * the first DATA_FILE_PREFIX.length() characters are cut only when the base name is longer
     * than that prefix; whether they actually match it is not checked. ENVL_FILE_PREFIX and ".xml"
     * are then added.
     */
    public static File createEnvelopeFileLocation(File message) {
        String messageName = message.getName();
        String fileName = FilenameUtils.removeExtension(messageName);
        if (fileName.length() > ZipTool.DATA_FILE_PREFIX.length()) {
            fileName = fileName.substring(ZipTool.DATA_FILE_PREFIX.length());
        }
        String name = ZipTool.ENVL_FILE_PREFIX + fileName + ".xml";
        return new File(message.getParentFile(), name);
    }

    /**
     * Parses the envelope file and returns the trimmed text of its first namespaced messageClass
     * element.
     */
    public static String getMessageClass(File sedexEnvl) throws IOException {
        Document envl = MessageParser.parseMessage(sedexEnvl);
        Node messageClassNode = MessageParser.findNode(envl, "//ns:messageClass");
        return StringUtils.trim(messageClassNode.getText());
    }

    @Override
    public boolean canHandle(String processName) {
        // True for either the standard send or the standard receive process name; any other name,
        // including null, gives false.
        boolean result = false;
        if (DomainParameters.STANDARD.getSendProcessName().equals(processName)) {
            result = true;
        }
        if (DomainParameters.STANDARD.getReceiveProcessName().equals(processName)) {
            result = true;
        }
        return result;
    }

    @Override
    public Map<String, Message> parseMessageToSend(File messageFile) throws IOException {
        // Delegates with the standard send process name, so the message is always parsed locally
        // from the message.xml entry of the zip.
        return parseMessageToSend(messageFile, DomainParameters.STANDARD.getSendProcessName());
    }

    @Override
    public boolean isProtocolReceipt(Message message) {
        // containsAny matches anywhere in the string, so "19" counts as a receipt as well as "9";
        // a null action gives false.
        return StringUtils.containsAny(message.getAction(), PROTOCOL_RECEIPT_ACTION_CHARS);
    }

    /**
     * Adds a header.xml to the message zip and writes an envelope beside it; returns the pair
     * (envelope, zip).
     */
    public Pair<File, File> createSedexMessage(File message) throws IOException {
        try {
            Document parsedMessage = MessageParser.parseMessageFromZipFile(message,
                    StatusCode.MessageType.MESSAGE_XML_NAME);
            File dir = message.getParentFile();

            // The header is written next to the zip and must exist before addFilesToZip copies it
            // in. Only after that is it deleted, so the zip is left as the only holder of the
            // header.
            File headerXml = createHeaderXml(dir, parsedMessage);
            File sedexMessage = ZipTool.addFilesToZip(message, true, new File[]{headerXml});
            transactionalFileResource.delete(headerXml);

            // The envelope is built from the same parsed message.xml, so its ids, sender and
            // recipients match the header just added.
            File sedexHeader = createEnvelopeFileLocation(message);
            createEnvelopeFile(sedexHeader, parsedMessage);
            return new Pair<File, File>(sedexHeader, sedexMessage);
        } catch (Exception e) {
            // Any failure in the steps above, including template or zip errors, comes out as one
            // IOException with the original cause kept.
            throw new IOException("could not create the sedex message", e);
        }
    }

    public Message parseReceipt(File messageFile) throws IOException {
        Document parsedMessage = MessageParser.parseMessage(messageFile);
        // The receipt's own messageId is copied into referenceMessageId by
        // createMessageFromReceipt.
        return createMessageFromReceipt(messageFile, parsedMessage);
    }

    /**
     * The container file only supplies the file name and folder of the resulting Message; the
     * content comes from the stream.
     */
    public Message parseReceipt(InputStream is, File container) throws IOException {
        Document parsedMessage = MessageParser.parseMessage(is);
        return createMessageFromReceipt(container, parsedMessage);
    }

    public Message parseEnvelope(File messageFile) throws IOException {
        Document parsedMessage = MessageParser.parseMessage(messageFile);
        Message message = new Message();
        message.setParsedDocument(parsedMessage);
        Element rootNode = parsedMessage.getRootElement();
        // Fills from the root element instead of the header node. Passing null for the recipient
        // list means recipientId elements are not collected.
        fillMessageObject(rootNode, message, null);
        return message;
    }

    public Map<String, Message> parseMessageToSend(File messageFile, String processName) throws IOException {
        // A null process name is handled like the standard send process: message.xml is read
        // straight from the zip. Any other name goes to the producer that MessageParserFactory
        // returns for it.
        if (DomainParameters.STANDARD.getSendProcessName().equals(processName) || processName == null) {
            return parseMessage(messageFile, StatusCode.MessageType.MESSAGE_XML_NAME);
        } else {
            MessageProducer producer = MessageParserFactory.getInstance(processName);
            return producer.parseMessageToSend(messageFile);
        }
    }

    public Document parseMessageToDocument(File messageFile, boolean withContentNode) throws IOException {
        return MessageParser.parseMessageFromZipFile(messageFile, StatusCode.MessageType.MESSAGE_XML_NAME,
                withContentNode);
    }

    /**
     * First tries the process's received-message parser. If that throws IOException, it falls back
     * to parsing the file as a message to send and takes the first map value. Returns null when
     * both attempts fail; runtime exceptions are not caught.
     */
    public Message parseMessage(File message, String processName) {
        Message messageObject = null;
        MessageProducer parser = MessageParserFactory.getInstance(processName);
        try {
            messageObject = parser.parseReceivedMessage(message);
        } catch (IOException e) {
            try {
                log.debug("parseReceivedMessage - error while parsing {}", message, e);
                Map<String, Message> messagesToSend = parseMessageToSend(message, processName);

                if (!messagesToSend.isEmpty()) {
                    messageObject = messagesToSend.values().iterator().next();
                }
            } catch (IOException ex) {
                log.info("parseMessageToSend - error while parsing {}", message, ex);
            }
        }
        return messageObject;
    }

    @Override
    public Message parseReceivedMessage(File messageFile) throws IOException {
        // Reads the header.xml entry of the zip instead of message.xml.
        Map<String, Message> parsed = parseMessage(messageFile, StatusCode.MessageType.HEADER_XML_NAME);
        if (parsed.isEmpty()) {
            log.info("i-0101 | Can't parse message File {}. No recipients defined)", messageFile);
            throw new IOException("i-0101 | Can't parse message File");
        }
        // The map is a HashMap, so when there are several recipients, which copy comes first is
        // unspecified.
        return parsed.values().iterator().next();
    }

    public Message parseReceivedMessage(File messageFile, String processName) throws IOException {
        if (DomainParameters.STANDARD.getSendProcessName().equals(processName) || processName == null) {
            // createMessageObject always puts at least one entry into the map, either one per
            // recipient or one under the null key, so next() has a value here.
            Map<String, Message> parsed = parseMessage(messageFile, StatusCode.MessageType.HEADER_XML_NAME);
            return parsed.values().iterator().next();
        } else {
            MessageProducer producer = MessageParserFactory.getInstance(processName);
            return producer.parseReceivedMessage(messageFile);
        }
    }

    public Pair<List<String>, Message> createMessageObject(Document parsedMessage) throws IOException {
        List<String> recipients = new ArrayList<String>();
        Message message = new Message();
        message.setParsedDocument(parsedMessage);

        Element headerNode = MessageParser.findHeaderNode(parsedMessage);
        fillMessageObject(headerNode, message, recipients);
        return new Pair<List<String>, Message>(recipients, message);
    }

    /**
     * source is a directory holding a message.xml. The receipt uses action "11", the fixed success
     * text and noHeader true, so no header.xml goes into the receipt zip.
     */
    public ProtocolReceipt createReceipt(String sedexId, File source) throws Exception {
        File messageLocation = new File(source, StatusCode.MessageType.MESSAGE_XML_NAME.getFileName());

        Document parsedMessage = MessageParser.parseMessage(messageLocation);
        Message message = createSingleMessageObject(messageLocation, parsedMessage);
        File tmpDir = ZipTool.createTempDir("message");

        return createProtocolReceipt(tmpDir, message, StatusCode.NO_ERROR, "11",
                "Update successfull for: " + sedexId, sedexId, true, null);
    }

    /**
     * Even though the status is NO_ERROR, the given text becomes the receipt's errorText. noHeader
     * is false and domain null, so a header.xml is included.
     */
    public ProtocolReceipt createReceipt(Message message, String senderId, String errorText) throws Exception {
        File tmpDir = ZipTool.createTempDir("message");

        return createProtocolReceipt(tmpDir, message, StatusCode.NO_ERROR, "11",
                errorText, senderId, false, null);
    }


    public ProtocolReceipt createProtocolReceipt(File tmpDir, Message message, StatusCode status,
                                                 String senderId) throws Exception {
        return createProtocolReceipt(tmpDir, message, status, null, null, senderId, false, null);
    }

    public ProtocolReceipt createProtocolReceipt(String sedexId, File tmpDir, Message message, StatusCode status,
                                                 Domain domain) throws Exception {
        return createProtocolReceipt(tmpDir, message, status, null, null, sedexId, false, domain);
    }

    public boolean isHeaderNeeded(boolean noHeader, Domain domain) {
        // Example: noHeader false with domain null gives true; noHeader false with a domain named
        // like ECH0058V4 gives false; noHeader true always gives false.
        return !noHeader && (domain == null || !DomainParameters.ECH0058V4.getName().equals(domain.getName()));
    }

    /**
     * Each context value is taken from envlParams when it holds a non-null value under the same
     * key, otherwise from the parsed message. A null envlParams means all defaults apply.
     */
    public void createEnvelopeFile(File envelopeFile, Document parsedMessage, Map<String, Object> envlParams)
            throws Exception {

        Pair<List<String>, Message> result = createMessageObject(parsedMessage);
        Message message = result.getSecond();
        Map<String, Object> context = new HashMap<String, Object>();
        putDefaultValue(context, "message", envlParams, message);
        putDefaultValue(context, "messageId", envlParams, message.getMessageId());
        putDefaultValue(context, "referenceMessageId", envlParams, message.getReferenceMessageId());
        Node actionNode = MessageParser.findNode(parsedMessage, "//ns:action");
        // Without an action element the envelope gets action "0".
        putDefaultValue(context, "action", envlParams, actionNode != null ? actionNode.getStringValue() : "0");
        putDefaultValue(context, "senderId", envlParams, message.getSenderId());
        putDefaultValue(context, "recipientIds", envlParams, result.getFirst());
        // Without a messageDate, the current time is used so the template always has a date.
        putDefaultValue(context, "messageDate", envlParams,
                message.getMessageDate() != null ? message.getMessageDate() : new Date());
        context.put("date", new DateTool());

        String content = TemplateMerger.merge(context, ENVELOPE_TEMPLATE);
        writeFile(envelopeFile, content);
    }

    public void createEnvelopeFile(File envelopeFile, Document parsedMessage) throws Exception {
        createEnvelopeFile(envelopeFile, parsedMessage, null);
    }

    /**
     * Writes a standalone header.xml built from a copy of the header node, leaving the parsed
     * document unchanged.
     */
    public File createHeaderXml(File location, Document parsedMessage) throws IOException {
        Element node = MessageParser.findHeaderNode(parsedMessage).createCopy();
        List<Namespace> additionalNamespaces = parsedMessage.getRootElement().additionalNamespaces();
        Attribute minorVersion = parsedMessage.getRootElement().attribute("minorVersion");
        // The root's minorVersion is copied onto the header when present and non-blank; otherwise
        // "3" is written.
        if (minorVersion != null && StringUtils.isNotBlank(minorVersion.getValue())) {
            node.addAttribute("minorVersion", minorVersion.getValue());
        } else {
            node.addAttribute("minorVersion", "3");
        }
        File headerXml = new File(location, StatusCode.MessageType.HEADER_XML_NAME.getFileName());
        OutputStream stream = new BufferedOutputStream(new FileOutputStream(headerXml));
        XMLWriter writer = null;
        try {
            OutputFormat of = new OutputFormat();
            of.setEncoding("UTF-8");
            writer = new XMLWriter(stream, of);
            // The copy is detached and given the root's additional namespace declarations, so
            // prefixes declared only on the original root still resolve in the new document.
            node.detach();
            for (Namespace ns : additionalNamespaces) {
                node.add(ns);
            }
            Document document = DocumentFactory.getInstance().createDocument(node);
            writer.write(document);
        } finally {
            IOUtils.closeQuietly(stream);
            if (writer != null) {
                writer.close();
            }
        }
        return headerXml;
    }

    public void createErrorXml(Message message, StatusCode status, String errorMessage) throws Exception {
        createErrorXml(message, status, errorMessage, message, "", null);
    }

    public void createErrorXml(Message message, ValidationResult validationResult, String errorMessage)
            throws Exception {
        createErrorXml(message, validationResult, errorMessage, "");
    }

    public void createErrorXml(Message message, ValidationResult validationResult, String errorMessage, String suffix)
            throws Exception {
        createErrorXml(message, validationResult, errorMessage, message, suffix, null);
    }

    public void createErrorXml(Message message, StatusCode status, String errorMessage, Message internalMessage,
                               String suffix, List<File> errorFiles) throws Exception {
        // NO_ERROR becomes an empty ValidationResult; any other status becomes an error result
        // carrying that status.
        createErrorXml(message, status == StatusCode.NO_ERROR ? ValidationResult.noError() : ValidationResult
                .error(status), errorMessage, internalMessage, suffix, errorFiles);
    }

    /**
     * Writes an error XML into the message's folder, then either zips it into the message or hands
     * it to the caller through errorFiles.
     */
    public void createErrorXml(Message message, ValidationResult validationResult, String errorMessage,
                               Message internalMessage, String suffix, List<File> errorFiles) throws Exception {
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("date", new DateTool());
        context.put("status", validationResult.getStatusCode());
        context.put("message", internalMessage);

        StringBuilder errors = new StringBuilder();
        // The error text is the status message, then each validation error XML-escaped, then
        // errorMessage if it is non-null, each followed by a line separator.
        errors.append(validationResult.getStatusCode().getMessage()).append(IOUtils.LINE_SEPARATOR);
        for (String error : validationResult.getErrors()) {
            errors.append(StringEscapeUtils.escapeXml(error)).append(IOUtils.LINE_SEPARATOR);
        }
        errors.append(errorMessage != null ? errorMessage + IOUtils.LINE_SEPARATOR : "");
        context.put("errorMessage", errors.toString());
        context.put("recipientId", message.getRecipientId());
        String content = TemplateMerger.merge(context, "error.vm");

        // The suffix goes into the file name, so several error files for one folder can coexist.
        File errorXml = new File(message.getFolder(), StatusCode.MessageType.ERROR_XML_NAME.getFileName(suffix));
        FileOutputStream fos = new FileOutputStream(errorXml);
        try {
            IOUtils.write(content, fos, "UTF-8");
        } finally {
            IOUtils.closeQuietly(fos);
        }
        // With no errorFiles list, the file is added to the message zip when the message location
        // is a zip; otherwise only a log line is written. In both cases the file is then deleted.
        // With a list, the file is kept and the caller takes over handling it.
        if (errorFiles == null) {
            if (ZipTool.isZipFile(message.getMessageLocation())) {
                ZipTool.addFilesToZip(message.getMessageLocation(), true, new File[]{errorXml});
            } else {
                log.info("i-121 | failing message {} because of error '{}'", message.getMessageId(), errors);
            }
            transactionalFileResource.delete(errorXml);
        } else {
            errorFiles.add(errorXml);
        }
    }

    /**
     * Parses a plain XML file directly, not an entry of a zip.
     */
    public Document parseMessageXmlToDocument(File messageFile, boolean showMessageFileds) throws IOException {
        return MessageParser.parseMessage(messageFile);
    }

    public Document parseMessageXmlToDocument(InputStream is, boolean showMessageFileds) throws IOException {
        return MessageParser.parseMessage(is);
    }

    /**
     * Overwrites the file with the content as UTF-8. The stream is always closed; write errors
     * still propagate.
     */
    static void writeFile(File file, String content) throws IOException {
        OutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
        try {
            IOUtils.write(content, stream, "UTF-8");
        } finally {
            IOUtils.closeQuietly(stream);
        }
    }

    /**
     * Returns one Message per distinct recipientId, keyed by that id. A repeated id replaces the
     * earlier copy, so duplicates collapse into one entry.
     */
    Map<String, Message> createMessageObject(File file, Document parsedMessage) throws IOException {
        Map<String, Message> result = new HashMap<String, Message>();
        if (parsedMessage != null) {
            Pair<List<String>, Message> pair = createMessageObject(parsedMessage);
            Message message = pair.getSecond();
            message.setFileName(file.getName());
            message.setFolder(file.getParentFile().getAbsolutePath());

            for (String recipientId : pair.getFirst()) {
                Message forRecipient = new Message();
                try {
                    // copyProperties makes a bean-level copy of the shared message; if it throws,
                    // the copy keeps what was already set and still gets its recipient id.
                    PropertyUtils.copyProperties(forRecipient, message);
                } catch (Exception e) {
                }
                forRecipient.setRecipientId(recipientId);
                result.put(recipientId, forRecipient);
            }
        }
        // Covers both a null document and a document without recipients. In the second case the
        // filled message is dropped, and a bare one with only file name, folder and a new id is
        // stored under the null key.
        if (result.isEmpty()) {
            // When there are no recipients we need to create a
            // Message object
            // for the XML-File.
            Message message = new Message();
            message.setFileName(file.getName());
            message.setFolder(file.getParentFile().getAbsolutePath());
            message.setMessageId(IdGenerator.generateId());
            result.put(null, message);
        }
        return result;
    }

    /**
     * Sets a bean property for each direct child element, named after the element and given its
     * trimmed text. Elements with no matching property, or whose text cannot be converted, are
     * skipped silently. If the same element name repeats, the last value wins on the bean.
     */
    private void fillMessageObject(Element startNode, Message message, List<String> recipients) {
        if (startNode != null) {
            Iterator<Element> iterator = startNode.elementIterator();
            String eventDate = null;
            while (iterator.hasNext()) {
                Element element = iterator.next();

                // recipientId elements are collected only when a list is passed, and they also go
                // on to setProperty like any other element.
                if ("recipientId".equals(element.getName()) && recipients != null) {
                    String participantId = MessageHandler.handleParticipantId(element.getStringValue().trim());
                    recipients.add(participantId);
                }

                try {
                    if ("eventDate".equals(element.getName())) {
                        eventDate = StringUtils.trim(element.getStringValue());
                    }
                    String value = StringUtils.trim(element.getStringValue());
                    if ("senderId".equals(element.getName())) {
                        value = MessageHandler.handleParticipantId(value);
                    }
                    beanUtils.setProperty(message, element.getName(), value);
                } catch (Throwable e) {

                }
            }

            // eventDate is the fallback: if no messageDate element set a date, the last eventDate
            // text is converted instead. A missing eventDate leaves the date null.
            if (message.getMessageDate() == null) {
                try {
                    beanUtils.setProperty(message, "messageDate", eventDate);
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * A parse failure is logged with its detail and replaced by a new IOException that carries
     * neither the original message nor its cause.
     */
    private Map<String, Message> parseMessage(File messageZipFile, StatusCode.MessageType type) throws IOException {
        Document parsedMessage;
        try {
            parsedMessage = MessageParser.parseMessageFromZipFile(messageZipFile, type);
        } catch (IOException ex) {
            log.info("i-0101 | Can't parse message File {} ({})", messageZipFile, ex.getMessage());
            log.debug("Can't parse message File. Stacktrace:", ex);
            throw new IOException("i-0101 | Can't parse message File");
        }

        return createMessageObject(messageZipFile, parsedMessage);
    }

    private Message createMessageFromReceipt(File messageFile, Document parsedMessage) throws IOException {
        Message message = createSingleMessageObject(messageFile, parsedMessage);
        // Sets referenceMessageId to the messageId parsed from the receipt.
        message.setReferenceMessageId(message.getMessageId());
        return message;
    }

    /**
     * Without a parsed document, the Message gets only a generated id. In both cases it gets the
     * file's name and absolute parent folder.
     */
    private Message createSingleMessageObject(File file, Document parsedMessage) throws IOException {
        Message message;
        if (parsedMessage != null) {
            message = createMessageObject(parsedMessage).getSecond();
        } else {
            message = new Message();
            message.setMessageId(IdGenerator.generateId());
        }
        message.setFileName(file.getName());
        message.setFolder(file.getParentFile().getAbsolutePath());

        return message;
    }

    /**
     * Builds a receipt addressed to the original sender, whose recipientId is
     * message.getSenderId() and whose referenceMessageId is message.getMessageId(), under a newly
     * generated messageId. The same template is merged twice, once with isHeader true for
     * header.xml and once with false for message.xml.
     */
    private ProtocolReceipt createProtocolReceipt(File tmpDir, Message message, StatusCode status, String action,
                                                  String errorText, String senderId, boolean noHeader, Domain domain)
            throws Exception {

        Map<String, Object> context = new HashMap<String, Object>();
        context.put("message", message);
        context.put("statusCode", status);
        String messageId = IdGenerator.generateId();
        context.put("messageId", messageId);
        context.put("senderId", senderId);
        context.put("recipientId", message.getSenderId());
        context.put("referenceMessageId", message.getMessageId());
        context.put("hasError", status != StatusCode.NO_ERROR);
        context.put("productVersion", productVersion);
        context.put("date", new DateTool());
        context.put("messageDate", message.getMessageDate() != null ? message.getMessageDate() : new Date());
        // Example: action null with NO_ERROR gives "9", action null with any other status gives
        // "8", and an explicit "11" is kept.
        context.put("action", action == null ? (status == StatusCode.NO_ERROR ? "9" : "8") : action);
        context.put("errorText", errorText);

        File header = null;
        // Example: a domain named ECH0058V4 uses ECH0058V4's name, then "-", then the base
        // template name; a null or standard domain uses the base template.
        String templateName = domain == null || domain.getName().equals(DomainParameters.STANDARD.getName())?
                PROTOCOL_RECEIPT_TEMPLATE : domain.getName() + "-" + PROTOCOL_RECEIPT_TEMPLATE;
        if (isHeaderNeeded(noHeader, domain)) {
            context.put("isHeader", true);
            String content = TemplateMerger.merge(context, templateName);

            header = new File(tmpDir, StatusCode.MessageType.HEADER_XML_NAME.getFileName());
            writeFile(header, content);
        }
        context.put("isHeader", false);
        File messageLocation = new File(tmpDir, StatusCode.MessageType.MESSAGE_XML_NAME.getFileName());
        String content = TemplateMerger.merge(context, templateName);

        writeFile(messageLocation, content);

        File zipFile = new File(tmpDir, ZipTool.getMessageNamePrefix("message.zip"));
        // addFilesToZip gets an existing empty file; the file it returns replaces zipFile and is
        // used as the receipt's message.
        zipFile.createNewFile();
        if (isHeaderNeeded(noHeader, domain)) {
            zipFile = ZipTool.addFilesToZip(zipFile, new File[]{header, messageLocation});
        } else {
            zipFile = ZipTool.addFilesToZip(zipFile, new File[]{messageLocation});
        }
        File sedexHeaderFile = MessageHandler.createEnvelopeFileLocation(zipFile);
        // The envelope is built by parsing the receipt's own message.xml, so it carries the new
        // messageId and the original sender as recipient.
        createEnvelopeFile(sedexHeaderFile, MessageParser.parseMessage(messageLocation));
        ProtocolReceipt receipt = new ProtocolReceipt(sedexHeaderFile, zipFile);
        receipt.setMessageId(messageId);

        return receipt;

    }

    /**
     * Falls back to the default both when params is null and when the key is missing or maps to
     * null.
     */
    private Object getParam(String key, Map<String, Object> params, Object defaultValue) {
        if (params == null) {
            return defaultValue;
        }
        Object result = params.get(key);
        return result != null ? result : defaultValue;
    }

    private void putDefaultValue(Map<String, Object> map, String key, Map<String, Object> params, Object defaultValue) {
        map.put(key, getParam(key, params, defaultValue));
    }

    /**
     * Result of createProtocolReceipt. The header field holds the envelope file, not header.xml;
     * messageId is set after construction to the receipt's generated id.
     */
    public static class ProtocolReceipt {
        private File header;
        private File message;
        private String messageId;

        public ProtocolReceipt(File envelopeFile, File message) {
            this.header = envelopeFile;
            this.message = message;
        }

        public File getHeader() {
            return header;
        }

        public void setHeader(File header) {
            this.header = header;
        }

        public File getMessage() {
            return message;
        }

        public void setMessage(File message) {
            this.message = message;
        }

        public String getMessageId() {
            return messageId;
        }

        public void setMessageId(String messageId) {
            this.messageId = messageId;
        }
    }
}
