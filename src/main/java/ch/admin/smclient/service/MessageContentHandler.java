/*
 * Parses a sedex envelope XML with SAX from a file, from a zip entry, or from the first matching
 * entry of a zip file; each constructor parses at once. startElement and endElement keep a stack
 * of element local names. Text of top-level header elements is copied onto the bean property with
 * the same name through reflection. Attachment blocks are detected by comparing the whole stack
 * with two expected paths and collected as MessageAttachment objects. Each instance parses one
 * document, because preProcess changes the expected paths for that document.
 */
package ch.admin.smclient.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Stack;
import java.util.zip.ZipException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * class to extract data from the SEDEX XML message
 *
 *
 */
public class MessageContentHandler extends DefaultHandler {

    private static final LogProvider log = Logging.getLogProvider(MessageContentHandler.class);

    private static final String TAG_MESSAGE = "message";

    private static final String TAG_HEADER = "header";

    private static final String TAG_ATTACHMENT = "attachment";

    private static final String TAG_EXTENSION = "extension";

    private static final String TAG_DOCUMENT_FORMAT = "documentFormat";

    private static final String TAG_PATH_FILE_NAME = "pathFileName";

    /**
     * Expected element path when an attachment block opens, message/header/attachment. It is built
     * by an instance initialiser and is per instance because preProcess removes its first element
     * for header-rooted documents.
     */
    private final Stack<String> ATTACHMENT_STACK = new Stack<String>() {
        {
            push(TAG_MESSAGE);
            push(TAG_HEADER);
            push(TAG_ATTACHMENT);
        }
    };

    /**
     * The same path for attachments nested under an extension element.
     */
    private final Stack<String> ATTACHMENT_STACK_WITH_EXTENSION = new Stack<String>() {
        {
            push(TAG_MESSAGE);
            push(TAG_HEADER);
            push(TAG_EXTENSION);
            push(TAG_ATTACHMENT);
        }
    };

    /**
     * Local name of the document's root element, set by the first startElement; it decides the
     * depth used by isTopLevelElement.
     */
    private String rootElement;

    /**
     * messageId, senderId, recipientId, messageType, subject, action and subMessageType are filled
     * reflectively from elements of the same local name, so field and property names must match
     * those elements exactly.
     */
    private String messageId;

    private String senderId;

    private String recipientId;

    /**
     * Namespace of the first element seen, the root. It has no setter, so a header element of this
     * name cannot overwrite it.
     */
    private String namespaceURI;

    private String messageType;

    private String subject;

    private String action;

    private String subMessageType;

    /**
     * Collects text across several characters callbacks for one element; it is cleared whenever a
     * required element ends.
     */
    private StringBuilder currentText = new StringBuilder();

    private List<MessageAttachment> attachments = new ArrayList<MessageAttachment>();

    private Stack<String> elementStack = new Stack<String>();

    /**
     * Non-null only while inside a recognised attachment block; it is what lets path and format
     * elements count as required.
     */
    private MessageAttachment msgAttachment;

    /**
     * constructor to extract data from XML from a given file
     *
     * @param file
     * @throws IOException
     */
    public MessageContentHandler(File file) throws IOException {
        parse(file);
    }

    /**
     * constructor to extract data from XML from a given zip file
     *
     * @param zipFile
     * @throws IOException
     */
    public MessageContentHandler(ZipFile zipFile) throws IOException {
        // Uses the standard message XML name as the entry to search for.
        this(zipFile, StatusCode.MessageType.MESSAGE_XML_NAME);
    }

    /**
     * constructor to extract data from XML from a given zip file
     *
     * @param zipFile
     * @param type
     * @throws IOException
     */
    public MessageContentHandler(ZipFile zipFile, StatusCode.MessageType type) throws IOException {
        try {
            Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();
                String name = FilenameUtils.getName(entry.getName());
                // An entry matches when its file name contains the type's name without suffix and
                // does not contain "attachments"; the first match in entry order is parsed.
                if (StringUtils.contains(name, type.getFileNameNoSuffix()) && !StringUtils.contains(name, "attachments")) {
                    parse(zipFile.getInputStream(entry));
                    return;
                }
            }
            // Reached only when no entry matched.
            throw new IOException("message zip file does not contain " + type.getFileName());
        } finally {
            // The zip is closed in every outcome, so the caller's ZipFile cannot be used
            // afterwards.
            zipFile.close();
        }
    }

    /**
     * constructor to extract data from XML from a given zip entry
     *
     * @param zipFile
     * @throws IOException
     * @throws ZipException
     */
    public MessageContentHandler(ZipFile zipFile, ZipArchiveEntry zipArchiveEntry) throws ZipException, IOException {
        // Unlike the constructor above, this one leaves the zip open; only the entry stream is
        // closed, by parse.
        parse(zipFile.getInputStream(zipArchiveEntry));
    }

    /*
     * parsing callbacks
     */

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        if (namespaceURI == null) {
            namespaceURI = uri;
        }

        // An empty stack means this is the root element. rootElement must be set before
        // preProcess, which tests it.
        if (elementStack.isEmpty()) {
            rootElement = localName;
            preProcess();
        }

        elementStack.push(localName);

        // beginning of the attachment
        checkAttachmentStart(localName);

    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        // The top of the stack must be the element now closing.
        if (!elementStack.peek().equals(localName)) {
            throw new IllegalStateException("Element ending different from the element started");
        }

        // Checked while the closing element is still on the stack, so its own depth and name
        // decide.
        if (isRequired()) {
            // strip also drops surrounding whitespace left over from enclosing elements.
            String value = StringUtils.strip(currentText.toString());
            currentText.setLength(0);
            // e.g. in message/header/senderId the stack has three entries, so the text goes to
            // setProperty(this, "senderId", value).
            if (isTopLevelElement()) {
                // Every top-level value passes through this helper, whatever its element.
                value = MessageHandler.handleParticipantId(value);
                try {
                    // Elements without a matching writable property throw, and the exception is
                    // ignored, so unknown header elements are skipped.
                    PropertyUtils.setProperty(this, elementStack.peek(), value);
                } catch (Exception e) { // NOSONAR
                    // ignore
                }
            }

            // A pathFileName adds one more path to the current attachment; a documentFormat
            // replaces its MIME type, so the last one wins.
            if (isPathFileNameElement()) {
                msgAttachment.addPathFileName(value);
            } else if (isDocumentFormatElement()) {
                msgAttachment.setMimeType(value);
            }

        }

        // ending of the attachment
        checkAttachmentEnd(localName);

        // Popped only after checkAttachmentEnd, which needs the attachment name still on the
        // stack.
        elementStack.pop();

    }

    @Override
    public void characters(char[] chars, int start, int length) throws SAXException {

        // Text of elements that are not required is dropped.
        if (isRequired()) {
            currentText.append(chars, start, length);
        }

    }

    /**
     * check whether the current state of the parser is interested
     *
     *
     * @return boolean
     */
    private boolean isRequired() {
        return isTopLevelElement() || isPathFileNameElement() || isDocumentFormatElement();
    }

    private void preProcess() {
        // if the root element is the header, the attachment stacks start below 'message'
        if (isHeader()) {
            // remove(0) is the index overload inherited from Vector and drops the bottom entry,
            // "message", so the paths start at header.
            ATTACHMENT_STACK.remove(0); // remove the 'message' entry
            ATTACHMENT_STACK_WITH_EXTENSION.remove(0);
        }
    }

    private boolean isHeader() {
        return TAG_HEADER.equals(rootElement);
    }

    /**
     * check whether the current state of the parser is on the top level element
     *
     *
     * @return boolean
     */
    private boolean isTopLevelElement() {
        // Header values sit directly under the root: depth 2 when the root is header (header/X),
        // depth 3 when it is message (message/header/X).
        return isHeader() ? elementStack.size() == 2 : elementStack.size() == 3;
    }

    /**
     * check whether the current state of the parser is on the path file name
     * element of an attachment
     *
     *
     * @return boolean
     */
    private boolean isPathFileNameElement() {
        return msgAttachment != null && TAG_PATH_FILE_NAME.equals(elementStack.peek());
    }

    /**
     * check whether the current state of the parser is on the document format
     * element of an attachment
     *
     *
     * @return boolean
     */
    private boolean isDocumentFormatElement() {
        return msgAttachment != null && TAG_DOCUMENT_FORMAT.equals(elementStack.peek());
    }

    /**
     * check the beginning of an attachment description i.e. whether the
     * attachment tag is the current element at the expected position
     *
     * @param localName
     */
    private void checkAttachmentStart(String localName) {
        // The name has already been pushed, so the stack equals a whole path ending in attachment;
        // attachment elements anywhere else are ignored.
        if (TAG_ATTACHMENT.equals(localName) && (elementStack.equals(ATTACHMENT_STACK) || elementStack.equals(ATTACHMENT_STACK_WITH_EXTENSION))) {
            msgAttachment = new MessageAttachment();
        }
    }

    /**
     * check the ending of an attachment description i.e. whether the attachment
     * tag is closing
     *
     * @param localName
     */
    private void checkAttachmentEnd(String localName) {
        // Uses the same test as the start, so only attachments that were opened at an expected
        // path are stored.
        if (TAG_ATTACHMENT.equals(localName) && (elementStack.equals(ATTACHMENT_STACK) || elementStack.equals(ATTACHMENT_STACK_WITH_EXTENSION))) {
            addToAttachmentFileList(msgAttachment);
            msgAttachment = null;
        }
    }

    private void addToAttachmentFileList(MessageAttachment msgAttachment) {
        attachments.add(msgAttachment);
    }

    private void parse(File file) throws IOException {

        try {
            // The absolute path is passed as the system id, and the parser opens the file itself.
            getXMLReader().parse(file.getAbsolutePath());
        } catch (SAXException e) {
            throw new IOException("could not parse the message", e);
        } catch (ParserConfigurationException e) {
            throw new IOException("could not parse the message", e);
        }

    }

    private void parse(InputStream is) throws IOException {

        try {
            getXMLReader().parse(new InputSource(is));
        } catch (SAXException e) {
            throw new IOException("could not parse the message", e);
        } catch (ParserConfigurationException e) {
            throw new IOException("could not parse the message", e);
        } finally {
            // The stream is closed in every outcome, including parse errors.
            IOUtils.closeQuietly(is);
        }

    }

    private XMLReader getXMLReader() throws ParserConfigurationException, SAXException {
        // A new factory and parser per parse. Namespace awareness makes the parser supply
        // localName, which all the stack logic compares.
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        // do not resolve external entities or DTDs
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        XMLReader xmlReader = spf.newSAXParser().getXMLReader();
        // The callbacks go to this instance, so parsing fills its own fields.
        xmlReader.setContentHandler(this);
        return xmlReader;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getRecipientId() {
        return recipientId;
    }

    public void setRecipientId(String recipientId) {
        this.recipientId = recipientId;
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    /**
     * Returns the live list in document order, not a copy.
     */
    public List<MessageAttachment> getAttachments() {
        return attachments;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getSubMessageType() {
        return subMessageType;
    }

    public void setSubMessageType(String subMessageType) {
        this.subMessageType = subMessageType;
    }

    /**
     * One per recognised attachment block: all its pathFileName values in document order, plus its
     * documentFormat value.
     */
    public static class MessageAttachment {

        private String mimeType;

        private List<String> pathFileNames = new ArrayList<String>();

        public String getMimeType() {
            return mimeType;
        }

        public void setMimeType(String mimeType) {
            this.mimeType = mimeType;
        }

        public List<String> getPathFileNames() {
            return pathFileNames;
        }

        public void addPathFileName(String pathFileName) {
            pathFileNames.add(pathFileName);
        }
    }

}
