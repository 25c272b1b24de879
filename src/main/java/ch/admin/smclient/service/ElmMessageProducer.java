package ch.admin.smclient.service;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.util.ZipTool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.jboss.seam.log.Log;
import org.jboss.seam.log.Logging;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.xml.sax.SAXException;

/**
 * Producer for ELM messages. Both sent and received messages are zip files holding an ELM envelope
 * or a single message XML.
 */
public class ElmMessageProducer implements MessageProducer {

    public static final String FULL_MARK = "MIXD";
    public static final String SPLITTED_MARK = "SPLT";
    public static final String QST_MSG_PREFIX = "TaxAtSource";
    public static final String ORIGINAL_VAR_NAME = "originalFile";
    public static final String MSG_TYPE = "elm";
    public static final String MSG_PREFIX = "Tax";
    protected static final String MSG_SUBTYPE = "qst";
    public static final String QST_MESSAGESUBTYPE = "qst";
    public static final String LA_MESSAGESUBTYPE = "la";
    public static final String SUBSTITUTION_ACTION = "3";
    private final Log log = Logging.getLog(ElmMessageProducer.class);
    private final DomainParameters myDomain = DomainParameters.ELM;

    @Override
    public boolean canHandle(final String processName) {
        boolean result = false;
        if (myDomain.getSendProcessName().equals(processName)) {
            result = true;
        }
        if (myDomain.getReceiveProcessName().equals(processName)) {
            result = true;
        }
        return result;
    }

    /**
     * Parses a zipped ELM message to be sent.
     * @param messageFile the zip file to parse
     * @param showMessageFields when true, the message XML in the zip is parsed even if
     *        there is no ELM envelope. false flag is default.
     * @return a message in map. Key is recipient id
     * @throws IOException when the handling of the message fails
     */
    public Map<String, Message> parseMessageToSend(final File messageFile, final boolean showMessageFields)
        throws IOException {
        Message m = parseMessage(messageFile, showMessageFields);
        m.setMessageType(MSG_TYPE);
        // Overrides the subtype set by parseMessage. Any file name without "Tax"
        // (case-insensitive) becomes qst, so the subject is set again below.
        if (!StringUtils.containsIgnoreCase(messageFile.getName(), MSG_PREFIX)) {
            m.setSubMessageType(MSG_SUBTYPE);
        }
        setSubject(m);

        // Single-entry map. The key is the recipient id, which for ELM is read from the same node
        // as the sender id.
        Map<String, Message> result = new HashMap<String, Message>(1);
        result.put(m.getRecipientId(), m);
        return result;
    }

    /**
     *
     * @param messageFile the file to parse
     * @return a message in map. Key is recipient id
     * @throws IOException when the handling of the message fails
     */
    @Override
    public Map<String, Message> parseMessageToSend(final File messageFile) throws IOException {
        return parseMessageToSend(messageFile, false);
    }

    /**
     * Extracts the message document from the provided zip file.
     * @param zipFile - zip file containing the message to be parsed
     * @return extracted XML document
     * @throws IOException when parsing fails
     */
    public static Document parseMessageFromZipFile(final File zipFile) throws IOException {
        return parseMessageFromZipFile(zipFile, false);
    }

    /**
     * Extracts the message document from the provided zip file.
     * @param messageFile - zip file containing the message to be parsed
     * @param showMessageFields if true, the message XML in the zip is parsed and returned even
     *        if there is no ELM envelope.
     * @return extracted XML document
     * @throws IOException when parsing fails
     */
    public static Document parseMessageFromZipFile(final File messageFile, final boolean showMessageFields)
        throws IOException {
        // A new producer is built for each call, so this static helper needs no component lookup.
        ElmMessageProducer elmMessageProducer = new ElmMessageProducer();
        Map<String, Message> messagesToSend =
            elmMessageProducer.parseMessageToSend(messageFile, showMessageFields);
        if (messagesToSend == null) {
            return null;
        }
        return messagesToSend.values().iterator().next().getParsedDocument();
    }

    @Override
    public Message parseReceivedMessage(final File messageFile) throws IOException {
        Message result = parseMessage(messageFile);
        // Received messages always get the fixed recipient "us".
        result.setRecipientId("us");
        result.setMessageLocation(messageFile);
        return result;
    }

    Message parseMessage(final File zipFileLocation, final boolean showMessageFields) throws IOException {
        Document doc = null;
        SAXReader reader = createReader();
        InputStream inputStream = null;
        ZipFile zipFile = null;
        try {
            // Checked before opening, so a non-zip file fails with "ZIP file expected" rather than
            // a ZipFile error.
            if (!ZipTool.isZipFile(zipFileLocation)) {
                throw new IOException("ZIP file expected");
            }

            zipFile = new ZipFile(zipFileLocation);
            inputStream = extractFileToParse(zipFile, showMessageFields);
            doc = reader.read(inputStream);
        } catch (DocumentException e) {
            throw new IOException("could not parse the message", e);
        } finally {
            // The document is fully read into memory, so both streams can be closed before the
            // nodes are used.
            IOUtils.closeQuietly(inputStream);
            ZipFile.closeQuietly(zipFile);
        }

        Message result = new Message(zipFileLocation);

        Node senderIdNode = getSenderIdNode(doc);
        // The recipient id is taken from the sender node, so both ids are always equal.
        Node receiverIdNode = senderIdNode;
        Node dateSentNode = MessageParser.findNode(doc, "//*[local-name()='TransmissionDate']");
        Node testNode = MessageParser.findNode(doc, "//*[local-name()='TestCase']");
        Node substitutionNode = MessageParser.findNode(doc, "//*[local-name()='SubstitutionMapping']");
        Node domainNode = MessageParser.findNode(doc, "//*[local-name()='Domain']");

        result.setSenderId(StringUtils.strip(senderIdNode.getText()));
        result.setRecipientId(StringUtils.strip(receiverIdNode.getText()));
        result.setMessageId(getMessageId(doc, zipFileLocation));

        // TransmissionDate must be present and in ISO 8601 form. The parser accepts a date alone
        // or a date-time, with or without an offset.
        DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();
        result.setMessageDate(parser.parseDateTime(StringUtils.strip(dateSentNode.getText())).toDate());

        // Action "3" marks a substitution whenever a SubstitutionMapping element exists. Otherwise
        // the action is "1".
        result.setAction(substitutionNode != null ? SUBSTITUTION_ACTION : "1");
        // The mere presence of a TestCase element makes this a test delivery, whatever its
        // content.
        result.setTestDeliveryFlag(testNode != null ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
        result.setParsedDocument(doc);
        result.setMessageType(MSG_TYPE);

        // Subtype is qst when the file name contains "TaxAtSource" (any case) or the Domain text
        // is "tas" (any case, ignoring surrounding whitespace). Everything else is la.
        if (StringUtils.containsIgnoreCase(zipFileLocation.getName(), QST_MSG_PREFIX)
                || (domainNode != null && StringUtils.equalsIgnoreCase(StringUtils.strip(domainNode.getText()), "tas"))) {
            result.setSubMessageType(QST_MESSAGESUBTYPE);
        } else {
            result.setSubMessageType(LA_MESSAGESUBTYPE);
        }
        setSubject(result);

        return result;
    }

    Message parseMessage(final File messageFile) throws IOException {
        return parseMessage(messageFile, false);
    }

    /**
     * Turns off external general and parameter entities and external DTD loading, so parsing never
     * reads resources outside the zip. A parser without these features fails here with an
     * IOException.
     */
    private static SAXReader createReader() throws IOException {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            throw new IOException("could not configure the XML parser", e);
        }
        return reader;
    }

    /**
     * Without showMessageFields, an entry named exactly like the envelope is returned as soon as
     * it is met. Otherwise exactly one other XML entry must exist. With the flag, the last other
     * XML entry is always used, even if an envelope is present.
     */
    private InputStream extractFileToParse(final ZipFile zipFile, final boolean showMessageFields) throws IOException {
        Enumeration<? extends ZipArchiveEntry> entries = zipFile.getEntries();
        int xmlEntryCount = 0;
        ZipArchiveEntry xmlZipEntry = null;
        while (entries.hasMoreElements()) {
            ZipArchiveEntry zipEntry = entries.nextElement();
            // Extension match is case-insensitive. Entries whose names contain the error or
            // envelope base name are not counted.
            if (zipEntry.getName().toLowerCase().endsWith(StatusCode.MessageType.ELM_ENVELOPE.getExtension())
                    && !zipEntry.getName().contains(StatusCode.MessageType.ERROR_XML_NAME.getFileNameNoSuffix())
                    && !zipEntry.getName().contains(StatusCode.MessageType.ELM_ENVELOPE.getFileNameNoSuffix())) {
                xmlEntryCount++;
                xmlZipEntry = zipEntry;
            }

            if (zipEntry.getName().equals(StatusCode.MessageType.ELM_ENVELOPE.getFileName()) && !showMessageFields) {
                return zipFile.getInputStream(zipEntry);
            }
        }

        // Without the flag, zero or several candidate entries are rejected because it is unclear
        // which one to parse; with it, zero are rejected.
        if ((xmlEntryCount != 1 && !showMessageFields) || xmlZipEntry == null) {
            throw new IOException("ELM ZIP is empty or contains no envelope");
        }

        //no envelope used: parse the last other XML entry found in the zip
        return zipFile.getInputStream(xmlZipEntry);
    }

    /**
     * Any subtype other than qst gets the Lohnausweis subject.
     */
    private void setSubject(final Message result) {
        if (QST_MESSAGESUBTYPE.equals(result.getSubMessageType())) {
            result.setSubject("Quellensteuer Abrechnung - " + result.getSenderId());
        } else {
            result.setSubject("Lohnausweis - " + result.getSenderId());
        }
    }

    /**
     * @param doc the document containing the message id
     * @param xmlFile the file name, might be needed if name does not contain the id
     * @return the id
     * @throws IOException if something goes wrong
     */
    public String getMessageId(final Document doc, final File xmlFile) throws IOException {
        final Node msgIdNode = MessageParser.findNode(doc, "//*[local-name()='DeclarationID']");
        String result;
        // Without a DeclarationID the id comes from the file name. "data_AB_123.xml" gives "123",
        // and "report.xml" gives "report".
        if (msgIdNode != null) {
            result = StringUtils.strip(msgIdNode.getText());
        } else {
            if (xmlFile.getName().startsWith(ZipTool.DATA_FILE_PREFIX)) {
                // use the part of the file name between the last '_' and the extension
                final String name = xmlFile.getName();
                result = name.substring(name.lastIndexOf("_") + 1, name.lastIndexOf("."));
                log.debug("No declaration id found in xml document. Use filename {0} as messageId", result);
            } else {
                result = FilenameUtils.removeExtension(xmlFile.getName());
                log.debug("No declaration id found in xml document. Use filename {0} as messageId", result);
            }
        }

        return result;
    }

    /**
     * Looks up the sender id node, trying several elements in turn until one with text is found.
     * @param doc the xml document
     * @return first non-blank node found, or the last lookup result
     * @throws IOException when the lookup fails
     */
    public Node getSenderIdNode(final Document doc) throws IOException {
        // Fallback order: HR-RC-Name inside SalaryDeclaration, UID-BFS, InstitutionName,
        // InsuranceID, CantonID. A node that is missing or blank moves on to the next lookup. If
        // all fail, the last result is returned, which may be null or blank.
        Node senderIdNode =
            MessageParser.findNode(doc, "//*[local-name()='SalaryDeclaration']//*[local-name()='HR-RC-Name']");

        if (senderIdNode == null || StringUtils.isBlank(senderIdNode.getText())) {
            senderIdNode = MessageParser.findNode(doc, "//*[local-name()='UID-BFS']");
        }

        if (senderIdNode == null || StringUtils.isBlank(senderIdNode.getText())) {
            senderIdNode = MessageParser.findNode(doc, "//*[local-name()='InstitutionName']");
        }

        if (senderIdNode == null || StringUtils.isBlank(senderIdNode.getText())) {
            senderIdNode = MessageParser.findNode(doc, "//*[local-name()='InsuranceID']");
        }

        if (senderIdNode == null || StringUtils.isBlank(senderIdNode.getText())) {
            senderIdNode = MessageParser.findNode(doc, "//*[local-name()='CantonID']");
        }

        return senderIdNode;
    }

    /**
     * Zips the provided file in its own directory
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
        // "msg.xml" becomes "msg.zip" in the same directory. That directory is also the base path
        // for entry names, so baseName must have a parent.
        final String name = FilenameUtils.removeExtension(baseName.getName()) + ".zip";
        final File dir = baseName.getParentFile();

        final File zipFile = new File(dir, name);

        List<File> filesInZip = new ArrayList<File>(1);
        filesInZip.add(fileToZip);
        ZipTool.createZipFile(zipFile, filesInZip, dir.getAbsolutePath());
        return zipFile;
    }

    /**
     * Returns the third underscore-separated field if it has 4 characters. Otherwise it returns
     * the first 4-character field that NumberUtils.isNumber accepts, and failing that the third
     * field anyway. "a_b_1234" gives "1234", "a_b_12_5678" gives "5678", and "a_b" gives null.
     */
    public static String getMunicipalityId(final String fileName) {
        String[] split = fileName.split("_");
        if (split.length < 3) {
            return null;
        }
        String result = split[2];
        if (result.length() != 4) {
            for (String string : split) {
                // isNumber also accepts forms such as "1.50" or "0x1A", not only four digits.
                if (string.length() == 4 && NumberUtils.isNumber(string)) {
                    return string;
                }
            }
        }
        return result;
    }

    @Override
    public boolean isProtocolReceipt(final Message message) {
        return false;
    }

}
