package ch.admin.smclient.service;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.validate.message.MessageDefinition;
import ch.admin.smclient.model.validate.message.Version;
import ch.admin.smclient.service.jms.ExecutorThread;
import ch.admin.smclient.util.MimeTypeUtil;
import ch.admin.smclient.util.ServicesUtil;
import ch.admin.smclient.util.ZipTool;

import eu.medsea.mimeutil.MimeType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBException;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.xerces.parsers.SAXParser;
import org.apache.xerces.util.XMLCatalogResolver;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.log.Log;
import org.jboss.seam.log.Logging;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLFilterImpl;
import org.xml.sax.helpers.XMLReaderFactory;

@Name("messageValidator")
@Scope(ScopeType.APPLICATION)
@AutoCreate
public class MessageValidator {
	
	/**
	 * enum to differentiate between types of protocol receipts 
	 */
	public static enum ReceiptType {
		SUCCESS,FATAL,ERROR,INFORMATION,UNKNOWN;
	}

	// one formatter per thread, since SimpleDateFormat is not thread-safe and this component is
	// application-scoped
	private static ThreadLocal<SimpleDateFormat> format = ThreadLocal.withInitial(() -> new SimpleDateFormat("dd.MM.yyyy"));

	@Logger
	Log log;

	public static final String ZIP_EXTENSION = ".zip";
	public static final String XML_EXTENSION = ".xml";

	static final String ATTACHMENTS = "attachments";

	private FileRepository fileRepository;
	
	DomainRepository domainRepository;

	public MessageValidator() {
		// empty constructor
	}

	/**
	 * @param fileRepository
	 */
	public MessageValidator(FileRepository fileRepository) {
		this.fileRepository = fileRepository;
		// Objects built with this constructor do not get the injected logger, so one is created
		// here.
		if (log == null) {
			this.log = Logging.getLog(this.getClass());
		}
	}

	/**
	 * checks if message contains errors
	 *
	 * @param sedexId
	 * @param zipFile
	 * @param sending
	 * @param message
	 * @param domainParameters
	 * @return
	 * @throws IOException
	 */
	public ValidationResult validateMessage(String sedexId, File zipFile, boolean sending, Message message, DomainParameters domainParameters)
	throws IOException {
		// first check zip structure
		StatusCode code = checkMessageContents(sedexId, zipFile, !sending);
		// Schema validation runs only after the zip structure checks pass, since it reads
		// header.xml and message.xml from the same zip.
		if (code == StatusCode.NO_ERROR) {
			return checkValid(sedexId, zipFile, message, domainParameters);
		} else {
			return ValidationResult.error(code);
		}
	}

	/**
     * Check for grouped messages the message recipients
     *  - if the message is not grouped, this method returns no error
	 *
	 * @param sedexId
	 * @param message
	 * @throws IOException
	 */
	public ValidationResult validateGroupedMessageRecipients(String sedexId, Message message)
			throws IOException {
		// Recipients are checked only when configured for this message type and when the stored
		// message is a zip; otherwise no error is returned.
		if (getFileRepository().getShouldValidateRecipents(sedexId, message.getMessageType())
				&& ZipTool.isZipFile(message.getMessageLocation())) {
			ZipFile zip = new ZipFile(message.getMessageLocation());
			try {
				return validateGroupedMessageRecipients(zip);
			} finally {
				ZipFile.closeQuietly(zip);
			}
		}
		return ValidationResult.noError();
	}
    /**
     *
     * @param zipFile the ZipFile to be checked
     * @return doesn't contain errors, returns ValidationResult.noError(); the statuscode if zip contains an error.
     * @throws IOException
     */
	public ValidationResult validateGroupedMessageRecipients(ZipFile zipFile) throws IOException {
		Enumeration<? extends ZipArchiveEntry> entries = zipFile.getEntries();
		Set<String> recipients = new HashSet<String>();
		while (entries.hasMoreElements()) {
			ZipArchiveEntry entry = entries.nextElement();
			// Any entry whose bare file name contains the message file's base name, except
			// attachments files, counts as one message of the group. The same recipient repeated
			// is fine because of the set, and no message entries at all gives no error.
			String name = FilenameUtils.getName(entry.getName());
			if (StringUtils.contains(name, StatusCode.MessageType.MESSAGE_XML_NAME
					.getFileNameNoSuffix())
					&& !StringUtils.contains(name, MessageValidator.ATTACHMENTS)) {
				MessageContentHandler msgContentHandler = new MessageContentHandler(zipFile, entry);

				recipients.add(msgContentHandler.getRecipientId());
				if (recipients.size() > 1) {
					return ValidationResult.error(StatusCode.MORE_THAN_ONE_RECIPIENTS);
				}
			}
		}
		return ValidationResult.noError();
	}

	/**
	 * TODO: make name constants available (static as map?)
	 *
	 * @param sedexId
	 * @param xmlFile
	 * @return the status code of the envelope validation
	 * @throws IOException
	 */
	public StatusCode validateEnvelope(String sedexId, File xmlFile) throws IOException {
		String name = "envelope.xml";
		InputStream inputStream = new BufferedInputStream(new FileInputStream(xmlFile));
		try {
			// The name is used only to pick the status code when validation fails.
			return checkValidFile(sedexId, new InputSource(inputStream), name).getStatusCode();
		} catch (IOException e) {
			log.info("i-0116 | could not parse the envelope file", e);
			return StatusCode.TESTBED_INVALID_SEDEX_ENVELOPE;
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
	}

	/**
	 * checks if the protocol.xml is a positive receipt
	 *
	 * @param receiptLocation
	 * @return
	 * @throws IOException
	 */	
	public boolean isPositiveProtocolReceipt(File receiptLocation) throws IOException {
		Node node = null;
		try {
			Document parsedMessage;
			parsedMessage = MessageParser.parseMessageFromZipFile(receiptLocation,
			StatusCode.MessageType.MESSAGE_XML_NAME, true);
			// A positiveReport under either report or info counts. Any parse or lookup failure is
			// logged and treated as not positive.
			node = MessageParser.findNode(parsedMessage,
			"/ns:eventReport/ns:report/ns:positiveReport | ns:eventReport/ns:info/ns:positiveReport");
		} catch (Exception e) {
			log.info("i-0113 | protocol receipt '{0}' is not valid!", e, receiptLocation);
		}
		return (node != null);
	}


    /**
     *
     * @param messageLocation the sedex_receipt_.xml message
     * @return a receipt type (success, fatal, error etc)
     * @throws IOException
     */
	@SuppressWarnings("unchecked")
	public ReceiptType isPositiveReceipt(File messageLocation) throws IOException {
		String value = null;
		ReceiptType result;
		try {
			Document parsedMessage = MessageParser.parseMessage(messageLocation);
			Node node = MessageParser.findNode(parsedMessage, "/ns:receipt/ns:statusCode");
			value = node.getStringValue();
			final int statusCode = Integer.parseInt(value);
			// Receipt status codes map as follows: below 200 is SUCCESS, 200-399 and 500-599 are
			// FATAL, 400-499 is ERROR, 600-799 is INFORMATION, and anything from 800 up is
			// UNKNOWN. For example, "450" gives ERROR and "650" gives INFORMATION. A missing
			// status node or a non-numeric value throws, and the catch turns that into FATAL.
			if (statusCode < 200)
			{
				result = ReceiptType.SUCCESS;
			}
			else if ((statusCode >= 200 && statusCode < 400) || (statusCode >= 500 && statusCode < 600))
			{
				log.error("i-0113 |  receipt '{0}' show a permanent sedex error. StatusCode: {1}", messageLocation, statusCode);
				result = ReceiptType.FATAL;
			}
			else if (statusCode >= 400 && statusCode < 500)
			{
				log.info("i-0113 | receipt '{0}' show a sedex error. StatusCode: {1}", messageLocation, statusCode);
				result = ReceiptType.ERROR;
			}
			else if (statusCode >= 600 && statusCode < 800)
			{	
				result = ReceiptType.INFORMATION;
				// INFORMATION and UNKNOWN receipts are deleted here, so the log line below reports
				// a file that no longer exists.
				messageLocation.delete();
			}
			else
			{
				result = ReceiptType.UNKNOWN;
				messageLocation.delete();
			}
			log.info("i-0113 | Information receipt {0}. StatusCode: {1}", messageLocation, statusCode);
		} catch (Exception e) {
			result = ReceiptType.FATAL;
			log.info("i-0114 | sedex receipt '{0}' is not valid!", e, messageLocation);
		}
		return result;
	}

	public boolean canSend(Message message) throws Exception {
		// The root namespace URI serves as the version number looked up in the message definition.
		String ns = message.getParsedDocument().getRootElement().getNamespace().getURI();
		if (StringUtils.isEmpty(ns) && "10301".equals(message.getMessageType()) && "eschkg".equals(message.getSubMessageType())) {
			//no namespace set for eschkg messages -> set namespace for xsd validation
			ns = "http://www.steuerkonferenz.ch/xmlns/eschkg/1";
		}
		return canSend(
			message.getMandant().getSedexId(),
			ns,
		    message.getMessageType(),
		    message.getSubMessageType(),
		    message.getRecipientId());
	}

	private boolean canSend(String sedexId, String version, String type, String subType, String to) throws Exception {
		// 1. check versioning
		boolean isMessageValid = checkIfMessageIsValid(sedexId, version, type, subType);
		if (!isMessageValid) {
			log.warn("w-0101 | This version ({0}) of the message can no longer be send according to the message_list", version);
		}
		// 2. check message participants list
		boolean canSendToParticipant = checkMessageParticipantsList(sedexId, type, subType, to);
		if (!canSendToParticipant) {
            log.warn("w-0102 | This sM-Client is not authorized to send message of type '{0}' subtype '{1}' to recipient '{2}'", type, subType, to );
		}
		return canSendToParticipant && isMessageValid;
	}

	@SuppressWarnings("unchecked")
	boolean checkMessageParticipantsList(
	        String sedexId,
	        String type,
	        String subType,
	        String to) throws DocumentException {
	    
	    List<Node> messageNodes = getFileRepository().getMessageParticipantsList(sedexId).selectNodes(
		    "/groups/group/message");
	    List<Node> nodes = new ArrayList<Node>();
	    for (Node candidate : messageNodes) {
	        if (candidate instanceof Element) {
	            Element messageElement = (Element) candidate;
	            String typeAttr = messageElement.attributeValue("type");
	            String subTypeAttr = messageElement.attributeValue("subtype");
	            // A message element without a type or subtype attribute never matches, so an empty
	            // list leaves both flags false.
	            if (typeAttr != null && typeAttr.equals(type) && subTypeAttr != null && subTypeAttr.equals(subType)) {
	                nodes.add(candidate);
	            }
	        }
	    }
	    boolean thisSexedIdInParticipantList = false;
	    boolean toSexedIdInParticipantList = false;
	    // Sender and recipient are collected across all groups that list this type and subtype.
	    // They may therefore sit in different groups and still pass. Participants are looked up as
	    // siblings of the matching message element.
	    for (Node node : nodes) {
	        if (node != null) {
	            Iterator<Element> iter = node.getParent().elementIterator("participant");
	            while (iter.hasNext()) {
	                Element element = iter.next();
	                String sedexIdAttr = element.attributeValue("sedexId");
	                if (sedexId.equals(sedexIdAttr)) {
	                    thisSexedIdInParticipantList = true;
	                }
	                // for receive-only adapters
	                if (to.equals(sedexIdAttr)) {
	                    toSexedIdInParticipantList = true;
	                }
	            }
	        }
	    }
	    // Both adapters must be listed. Only a missing sender is logged here; a missing recipient
	    // is reported by the caller's w-0102 warning.
	    boolean cansend = toSexedIdInParticipantList && thisSexedIdInParticipantList; 
	    if(!thisSexedIdInParticipantList) {
	        log.warn("w-0103 | adapter {0} is not allowed to send message with type {1} and subtype {2}", sedexId, type, subType);
	    }
	    return cansend;
	}

	@SuppressWarnings("unchecked")
	public boolean checkIfMessageIsValid(
	        String sedexId,
	        String version,
	        String type,
	        String subType
	        ) throws JAXBException, ParseException, DocumentException {
	    MessageDefinition message = getFileRepository().getMessageDefinition(sedexId, type, subType);
	    if (message == null) {
	        return false;
	    }
	    List<Version> list = message.getVersion();
	    return checkIfVersionIsValid(version, list);
	}

	/**
	 * Only the first entry whose number equals the message version is checked; later duplicates
	 * are ignored. An unknown version yields false.
	 */
	private boolean checkIfVersionIsValid(String versionNumberFromMessage, List<Version> list) throws ParseException {
		Date now = new Date();
		for (Version version : list) {
			if (versionNumberFromMessage.equals(version.getNumber())) {
				// check versions
				Date fromDate = version.getValidFrom() != null ? format.get().parse(version.getValidFrom()) : new Date(0);
				Date toDate = version.getValidTo() != null ? format.get().parse(version.getValidTo()) : new Date(
						Long.MAX_VALUE);
				return fromDate.before(now) && toDate.after(now);
			}
		}
		return false;
	}

	/**
	 * adds the protocol receipt to the message zip.
	 *
	 * @param messageLocation
	 * @param protocolReceipt
	 * @return
	 * @throws IOException
	 */
	public File addProtocolRecieptToMessage(File messageLocation, File protocolReceipt) throws IOException {
			return ZipTool.addFilesToZip(messageLocation, new File[] { protocolReceipt });
	}

	/**
	 * checks if the message.xml and header.xml is contained in the zip and if
	 * the content of the zip entries matches their file extensions
	 *
	 * @param sedexId
	 * @param message
	 * @param withHeader
	 *            true = header.xml expected ; false = header.xml not allowed
	 * @return
	 */
	StatusCode checkMessageContents(String sedexId, File message, boolean withHeader) {
		Set<String> zipEntryNames = new HashSet<String>();
		ZipFile zipFile = null;
		try {
			// This first open only proves the file is a readable zip. It is closed at once, and a
			// failure maps to ZIPFILE before any entry is streamed.
			zipFile = new ZipFile(message);
		} catch (Exception ex) {
			return StatusCode.ZIPFILE;
		} finally {
			ZipFile.closeQuietly(zipFile);
		}

		ZipArchiveInputStream zin = null;
		BufferedInputStream bin = null;
		try {
			zin = new ZipArchiveInputStream(new FileInputStream(message));
			ZipArchiveEntry entry = zin.getNextZipEntry();
			// The buffered stream wraps the current entry for the mime check. A new buffer is made
			// per entry so no bytes read ahead from the previous entry carry over.
			bin = new BufferedInputStream(zin);
			while (entry != null) {

				// check if the zip file category matches the file extension
				if (getFileRepository().getShouldAttachmentsBeValidated(sedexId) && !entry.isDirectory() &&
						!MimeTypeUtil.checkFileExtendsionAgainstFileContent(bin, entry.getName())) {
					log.debug("checkMessageContents(): {0} has invalid mime type", entry.getName());
					// An attachment mime mismatch is returned before the header and message checks
					// run.
					return StatusCode.INVALID_ATTACHMENT;
				}

				zipEntryNames.add(entry.getName());
				entry = zin.getNextZipEntry();
				bin = new BufferedInputStream(zin);
			}
		} catch ( Exception e) {
			log.error("execption thrown while validating message", e);
			return StatusCode.GENERAL_ERROR;
		} finally {
			IOUtils.closeQuietly(bin);
			IOUtils.closeQuietly(zin);
		}

		// Names are compared as full entry paths, so a header.xml inside a folder does not count.
		// Callers pass withHeader as !sending: received messages must carry a header and sent
		// messages must not.
		if (withHeader && !zipEntryNames.contains(StatusCode.MessageType.HEADER_XML_NAME.getFileName())) {
			return StatusCode.MISSING_HEADER;
		} else if (!withHeader && zipEntryNames.contains(StatusCode.MessageType.HEADER_XML_NAME.getFileName())) {
			return StatusCode.INVALID_HEADER;
		}

		if (!zipEntryNames.contains(StatusCode.MessageType.MESSAGE_XML_NAME.getFileName())) {
			return StatusCode.MISSING_MESSAGE;
		}

		return StatusCode.NO_ERROR;
	}

	/**
	 * checks if the header.xml and message.xml files are valid against their
	 * schema
	 *
	 * @param sedexId
	 * @param zipFile
	 * @param message
	 * @param domainParameters
	 * @return
	 * @throws IOException
	 */
	ValidationResult checkValid(String sedexId, File zipFile, Message message, DomainParameters domainParameters) throws IOException {
		ZipFile zip = new ZipFile(zipFile);
		Domain domain = getDomainRepository().findByName(domainParameters.getName());
		try {
			Enumeration<? extends ZipArchiveEntry> entries = zip.getEntries();
			while (entries.hasMoreElements()) {
				ZipArchiveEntry entry = entries.nextElement();
				String name = entry.getName();
				//if its header.xml or message.xml and message should be validated
				if (name.equals(StatusCode.MessageType.HEADER_XML_NAME.getFileName()) || 
						(
								name.equals(StatusCode.MessageType.MESSAGE_XML_NAME.getFileName()) &&
								shouldMessageBeValidated(sedexId, zipFile, message.getMessageType(), message.getSubMessageType(),domain
								)
						)
				   ) {
					ValidationResult validationResult = checkValidFile(sedexId, new InputSource(zip.getInputStream(entry)), name);
					if (validationResult.isError()) {
						return validationResult;
					}
				}
			}
		} finally {
			zip.close();
		}
		return ValidationResult.noError();
	}

	public ValidationResult checkValidFile(String sedexId, InputSource inputSource, String name) throws IOException {
		// With no file, the second pass against the eschkg schema in checkValidFile never runs.
		return checkValidFile(sedexId, inputSource, name, null);
	}
	
	/**
	 * 
	 * @param sedexId
	 * @param zipFile
	 * @param messageType
	 * @param subType
	 * @param domain
	 * @return the value of message-validation from the message process configuration if it is set,
	 * otherwise the property should.message.be.validated (getFileRepository().getShouldMessageBeValidated)
	 */
	public boolean shouldMessageBeValidated(String sedexId, File zipFile, String messageType, String subType, Domain domain) {
		// A message-validation flag in the message process configuration overrides the repository
		// default. When that configuration cannot be read, the default stays.
		boolean result = getFileRepository().getShouldMessageBeValidated(sedexId);
		MessageProcessConfiguration config = ServicesUtil.getMessageProcessConfiguration();
		try {
        	Configuration mandantConfig = config.getConfiguration(sedexId, domain);
			Configuration msgConfig = config.getMessageConfiguration(mandantConfig, messageType, subType);
			
        	Boolean messageValidation = msgConfig.getBoolean("message-validation", null);
			if (messageValidation != null) {
			    result = messageValidation.booleanValue();
			}
		} catch (IOException e) {
		    log.info("could not get message-process.xml, will use default property for should.message.be.validated: {1}. cause:{0}", e.getMessage(), result);
		    log.debug("stacktrace", e);
		}
		return result;

	}
	public ValidationResult checkValidFile(String sedexId, InputSource inputSource, String name, File file)
			throws IOException {
		SAXParser parser = new SAXParser();
		// Create the handlers for catching events:
		ValidatorHandler handler = new ValidatorHandler();
		XMLCatalogResolver resolver = new XMLCatalogResolver();
		// Tell Xerces to use our handlers:
		resolver.setPreferPublic(true);
		parser.setContentHandler(handler);
		parser.setErrorHandler(handler);
		resolver.setCatalogList(new String[] { getFileRepository().getCatelogXml(sedexId).toString() });
		try {
			// DTD validation is dynamic, applying only when the document declares a grammar.
			// Schema validation also reports normalized values. Schema locations resolve through
			// the mandant's catalog, preferring public ids.
			parser.setFeature("http://xml.org/sax/features/validation", true);
			parser.setFeature("http://apache.org/xml/features/validation/dynamic", true);
			parser.setFeature("http://apache.org/xml/features/validation/schema", true);
			parser.setFeature("http://apache.org/xml/features/validation/schema/normalized-value", true);
			// do not resolve external entities of incoming documents
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setProperty("http://apache.org/xml/properties/internal/entity-resolver", resolver);
		} catch (SAXException e) {
			throw new RuntimeException("could not use the parser feature", e);
		}
		try {
			parser.parse(inputSource);
			// After a warning, and only when a file is given, the file is validated again against
			// the eschkg schema. Errors from that pass land in the same handler, so isValid below
			// covers both passes; a second pass that cannot run ends in the SAXException below.
			if (!StringUtils.isBlank(handler.getWarning()) && file != null && file.exists()) {
				validateAgainstXSD(file, sedexId, handler);
			}
			if (!handler.isValid()) {
				return ValidationResult.error(StatusCode.getStatusCode(name, true), handler.getErrors());
			}
		} catch (SAXException ex) {
			// A SAXException returns the status code without detailed messages.
			return ValidationResult.error(StatusCode.getStatusCode(name, true));
		}
		return ValidationResult.noError();
	}

	public void validateAgainstXSD(File file, String sedexId, ErrorHandler errorHandler) throws SAXException {
		FileInputStream in = null;
		try {
			SchemaFactory factory = SchemaFactory.newInstance(
					XMLConstants.W3C_XML_SCHEMA_NS_URI);
			// The schema is always the one for type 10301, subtype eschkg, whatever the file's
			// actual type.
			String schemaFileURI = getFileRepository().getSchemaFile(sedexId, "10301", "eschkg");
			File schemaFile = new File(new URI(schemaFileURI));
			Schema xsdScheme = factory.newSchema(schemaFile);
			Validator validator = xsdScheme.newValidator();
			XMLReader reader = XMLReaderFactory.createXMLReader();
			// do not resolve external entities of incoming documents
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			in = new FileInputStream(file);
			// The filter forces every element into the eschkg namespace, so documents written
			// without a namespace still match the schema.
			SAXSource saxSource = new SAXSource(new NamespaceFilter(reader),
					new InputSource(in));
			validator.setErrorHandler(errorHandler);
			validator.validate(saxSource, null);
		} catch (Exception e) {
			// the document is not valid when the second pass cannot run
			throw new SAXException(e);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Rewrites only the element namespace URI; local names, qualified names and attributes pass
	 * through unchanged.
	 */
	protected static class NamespaceFilter extends XMLFilterImpl {
		String requiredNamespace = "http://www.steuerkonferenz.ch/xmlns/eschkg/1";
		public NamespaceFilter(XMLReader parent) {
			super(parent);
		}
		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			if (!requiredNamespace.equals(uri)) {
				uri = requiredNamespace;
			}
			super.startElement(uri, localName, qName, atts);
		}
	}

    /**
     *
     * @param sedexId
     * @param msgContentHandler
     * @param messageLocation
     * @return
     * @throws IOException
     */
	public StatusCode checkAttachmentReferences(String sedexId, MessageContentHandler msgContentHandler, File messageLocation) throws IOException {
		return checkAttachmentReferences(sedexId, msgContentHandler, messageLocation, null);
	}

    /**
     * checks whether attachment.xml includes attachments and if these atachments are included in the message.xml
     * separate per message in grouped messages
     *
     * @param sedexId
     * @param msgContentHandler
     * @param messageLocation
     * @param messageEntryName
     * @return
     * @throws IOException
     */
	public StatusCode checkAttachmentReferences(String sedexId, MessageContentHandler msgContentHandler, File messageLocation, String messageEntryName) throws IOException {
		StatusCode result = StatusCode.NO_ERROR;
		// List of all zip entries.
		List<String> zipAttachmentFileNames = ZipTool.getAttachmentEntries(messageLocation, messageEntryName);
		String messageType = msgContentHandler.getMessageType();
		// References are checked only when attachment validation is on, the message type is known,
		// and the type is not an update message. Otherwise NO_ERROR is returned.
		if (getFileRepository().getShouldAttachmentsBeValidated(sedexId)
                && messageType != null
                && !getFileRepository().isUpdateMessage(sedexId, messageType.trim())) {
			// List of all files that are referenced by the message.xml.
			List<String> fileNames = new ArrayList<String>();
			result = checkAttachmentReferences(msgContentHandler, zipAttachmentFileNames, fileNames);
			ZipFile zip = null;
			try {
				// Mime types of non-grouped messages are already checked in checkMessageContents,
				// so the zip is opened only for grouped messages.
				if (messageEntryName != null) { // in case we have grouped message and need to get the MimeType
					zip = new ZipFile(messageLocation);
				}
				//check if all zip entries (except message.xml and attachments.xml are in fileNames List
				for (Iterator<String> iterator = zipAttachmentFileNames.iterator(); iterator.hasNext();) {
					String fileName = iterator.next();

					// check if the file is referenced by the message
					if (!fileNames.contains(fileName)) {
						log.debug("checkAttachmentReferences(): File {0} in the zip not referenced in message", fileName);
						return StatusCode.ATTACHMENTS_NOT_REFERENCED;
					}
					// check if mime type and file are valid
					// zip is only opened for grouped messages
					if (zip != null && getFileRepository().getShouldAttachmentsBeValidated(sedexId) && 
							!MimeTypeUtil.checkFileExtendsionAgainstFileContent(
									zip.getInputStream(zip.getEntry(fileName)),
									fileName))
					{
						log.debug("checkMessageContents(): {0} has invalid mime type in message {1}", fileName, messageEntryName);
						return StatusCode.INVALID_ATTACHMENT;
					}
				}
			} finally {
				ZipFile.closeQuietly(zip);
			}
		}
		return result;
	}

	/**
	 * Gets the attachments list from the messageContentHandler
	 * @param msgContentHandler contains access to the data contained in the message
	 * @param zipAttachmentsFileNames used in case that files are in the list, but not in the zip
	 * @param fileNames filled with every path referenced by the message's attachments
	 * @return the status code, ATTACHMENTS_NOT_REFERENCED if a check fails
	 * @throws IOException
	 */
	private StatusCode checkAttachmentReferences(MessageContentHandler msgContentHandler, List<String> zipAttachmentsFileNames, List<String> fileNames) throws IOException {
		StatusCode returned = StatusCode.NO_ERROR;
		// Collects every path referenced by the message's attachments, one entry per path element.
		for (MessageContentHandler.MessageAttachment attachment : msgContentHandler.getAttachments()) {
			String mimeType = attachment.getMimeType();
			for (String pathElement : attachment.getPathFileNames()) {
				String path = new String(pathElement.getBytes("UTF8"), "UTF8");
				fileNames.add(path);

				// check if the file extension matches the mime-type.
				String type = new MimeType(mimeType).getSubType();
				if (!MimeTypeUtil.getMostSpecificMimeType(path).contains(type)) {
					returned = StatusCode.ATTACHMENTS_NOT_REFERENCED;
				}

				// check if the file referenced in the message.xml is contained
				// in the zip file.
				if (!zipAttachmentsFileNames.contains(path)) {
					log.debug("checkAttachmentReferences(): File {0} in the message not present in the zip", path);
					returned = StatusCode.ATTACHMENTS_NOT_REFERENCED;
				}
			}
		}
		return returned;
	}

	/**
	 * Errors are collected instead of thrown, so parsing continues and all problems are reported
	 * at once. isValid is true only if none were collected.
	 */
	private class ValidatorHandler extends DefaultHandler {

		private final String[] ignoredErrors = {
			"Not enough values specified for <unique> identity constraint specified for element"
		};

		private String warning;

		private final List<String> errors = new ArrayList<String>();

		private int counter = 0;

		@Override
		public void error(SAXParseException exception) throws SAXException {
			String message = exception.getMessage() + " (" + exception.getLineNumber() + ":" + exception.getColumnNumber()
			+ ")";
			// Substring match against the ignore list; fatal errors are never ignored.
			if (containsAny(message, ignoredErrors)) {
				log.debug("ignored error: {0}", message);
			} else {
				log.debug("not valid " + message);
				errors.add(message);
			}
		}

		private boolean containsAny(String string, String[] searchStrings) {
			for (String searchString : searchStrings) {
				if (StringUtils.contains(string, searchString)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public void fatalError(SAXParseException exception) throws SAXException {
			String message = exception.getMessage() + " (" + exception.getLineNumber() + ":" + exception.getColumnNumber()
			+ ")";
			log.debug("not valid " + exception.getMessage());
			errors.add(message);
		}

		@Override
		public void warning(SAXParseException exception) throws SAXException {
			// Only the most recent warning is kept; checkValidFile uses it only to decide whether
			// a second pass runs.
			warning = exception.getMessage();
			log.debug("warning " + warning);
		}

		public boolean isValid() {
			return errors.isEmpty();
		}

		public List<String> getErrors() {
			return errors;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			counter++;
			// every million elements reset the timer of the executing thread
			// so that validating very large messages does not time out
			if (counter % 1000000 == 0) {
				// The counter restarts only on an ExecutorThread. For example, 3,000,000 elements
				// trigger three timer resets.
				if (Thread.currentThread() instanceof ExecutorThread) {
					counter = 0;
					ExecutorThread myThread = (ExecutorThread) Thread.currentThread();
					log.debug("############ reset called from ValidatorHandler");
					myThread.getTimer().reset();
				}
			}
		}

		public String getWarning() {
			return warning;
		}

	}

	private FileRepository getFileRepository() {
		return ServicesUtil.getComponent(fileRepository, "fileRepository");
	}
	
	DomainRepository getDomainRepository() {
		return ServicesUtil.getComponent(domainRepository, "domainRepository");
	}

	public static MessageValidator instance() {
		return (MessageValidator) Component.getInstance(MessageValidator.class, ScopeType.APPLICATION);
	}
}
