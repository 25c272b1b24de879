package ch.admin.smclient.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.admin.smclient.ApplicationTest;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Property;
import ch.admin.smclient.model.validate.participant.Participant;
import ch.admin.smclient.service.MessageValidator.ReceiptType;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

public class MessageValidatorTest extends ApplicationTest {
	private static final String NS = "http://www.example.org/xmlns/demo-9001/1";
	private static final String PDF = "%PDF-1.4\n1 0 obj\n<<>>\nendobj\ntrailer\n<<>>\n%%EOF\n";
	private static final String ATTACHMENT = "<attachment><documentFormat>application/pdf</documentFormat>"
			+ "<file><pathFileName>attachments/doc.pdf</pathFileName></file></attachment>";

	@TempDir
	File dir;

	private final MessageValidator validator = component("messageValidator");

	private final FileRepository fileRepository = component("fileRepository");

	/** the header elements of a demo message, without the root element */
	private static String headerContent(String recipient, String attachments) {
		return "<senderId>1-4711-1</senderId><recipientId>" + recipient + "</recipientId><messageId>mv-1</messageId>"
				+ "<messageType>9001</messageType><subMessageType>01</subMessageType><messageDate>2024-01-15T10:00:00</messageDate>"
				+ "<action>1</action>" + attachments + "<testDeliveryFlag>false</testDeliveryFlag>";
	}

	private static String message(String ns, String recipient, String attachments, String content) {
		return "<message xmlns=\"" + ns + "\"><header>" + headerContent(recipient, attachments) + "</header><content>" + content
				+ "</content></message>";
	}

	private static Message message(String type, File location) {
		Message message = new Message();
		message.setMessageType(type);
		message.setSubMessageType("01");
		if (location != null) {
			message.setMessageLocation(location);
		}
		return message;
	}

	private File file(String name, String content) throws IOException {
		File file = new File(dir, name);
		FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
		return file;
	}

	private StatusCode validate(boolean sending, String type, String... namesAndContents) throws IOException {
		File zip = zip(new File(dir, "data.zip"), namesAndContents);
		return validator.validateMessage(SEDEX_ID, zip, sending, message(type, zip), DomainParameters.STANDARD).getStatusCode();
	}

	private void attachmentValidation(boolean on) {
		fileRepository.getConfiguration(SEDEX_ID).setProperty("should.attachments.be.validated", String.valueOf(on));
	}

	@Test
	public void validatesMessageZipForSendingAndReceiving() throws Exception {
		String valid = message(NS, "2-4712-1", "", "<text>Hallo</text>");
		String wrong = message(NS, "2-4712-1", "", "<wrong>Hallo</wrong>");
		String header = "<header xmlns=\"" + NS + "\" minorVersion=\"0\">" + headerContent("2-4712-1", "") + "</header>";
		assertEquals(StatusCode.NO_ERROR, validate(true, "9001", "message.xml", valid));
		assertEquals(StatusCode.NO_ERROR, validate(false, "9001", "header.xml", header, "message.xml", valid));
		assertEquals(StatusCode.INVALID_HEADER, validate(true, "9001", "header.xml", header, "message.xml", valid));
		assertEquals(StatusCode.MISSING_HEADER, validate(false, "9001", "message.xml", valid));
		assertEquals(StatusCode.MISSING_MESSAGE, validate(true, "9001", "content.xml", valid));
		assertEquals(StatusCode.ZIPFILE, validator.validateMessage(SEDEX_ID, file("data_x.zip", valid), true, null, DomainParameters.STANDARD)
				.getStatusCode());
		assertEquals(StatusCode.INVALID_HEADER, validate(false, "9001", "header.xml", "<header xmlns=\"" + NS + "\"/>", "message.xml", valid));

		// message-validation of message-process.xml turns validation on for 9001; 9002 keeps
		// should.message.be.validated=false
		File zip = zip(new File(dir, "data_wrong.zip"), "message.xml", wrong);
		ValidationResult result = validator.validateMessage(SEDEX_ID, zip, true, message("9001", zip), DomainParameters.STANDARD);
		assertEquals(StatusCode.INVALID_MESSAGE, result.getStatusCode());
		assertEquals(1, result.getErrors().size());
		assertTrue(result.getErrors().get(0).contains("wrong") && result.getErrors().get(0).matches(".*\\(1:\\d+\\)"), result.toString());
		assertEquals(StatusCode.NO_ERROR, validate(true, "9002", "message.xml", wrong));

		attachmentValidation(true);
		try {
			assertEquals(StatusCode.NO_ERROR, validate(true, "9001", "message.xml", valid, "attachments/doc.pdf", PDF));
			assertEquals(StatusCode.INVALID_ATTACHMENT, validate(true, "9001", "message.xml", valid, "attachments/doc.pdf", "text"));
		} finally {
			attachmentValidation(false);
		}

		// the catalog generated into xsd_xslt resolves the schemas
		File xsd = new File("config/ablage/xsd_xslt/demo-9001-1.xsd").getAbsoluteFile();
		assertEquals(new File(xsd.getParentFile(), "catalog.xml"), fileRepository.getCatelogXml(SEDEX_ID).getAbsoluteFile());
		assertEquals(xsd.toURI().toString(), fileRepository.getSchemaFile(SEDEX_ID, "9001", "01"));
		assertTrue(FileUtils.readFileToString(fileRepository.getCatelogWithPubllicRefrences(SEDEX_ID), StandardCharsets.UTF_8)
				.contains("<public publicId=\"" + NS + "\" uri=\"" + xsd.toURI() + "\"/>"));

		// an eSchKG document without namespace whose schema is not found is validated again
		// against the eSchKG schema
		File eschkg = file("eschkg.xml", "<document xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
				+ "xsi:noNamespaceSchemaLocation=\"eschkg.xsd\"><envelope/></document>");
		result = validator.checkValidFile(SEDEX_ID, new InputSource(eschkg.toURI().toString()), "message.xml", eschkg);
		assertEquals(StatusCode.INVALID_MESSAGE, result.getStatusCode());
		assertTrue(result.getErrors().get(0).contains("{\"http://www.steuerkonferenz.ch/xmlns/eschkg/1\":sender}"), result.toString());
	}

	@Test
	public void groupedMessageHasOneRecipient() throws Exception {
		String to2 = message(NS, "2-4712-1", "", "<text>a</text>");
		File zip = zip(new File(dir, "grouped_1.zip"), "message_1.xml", to2, "message_2.xml", to2);
		assertFalse(validator.validateGroupedMessageRecipients(SEDEX_ID, message("9001", zip)).isError());
		zip = zip(new File(dir, "grouped_2.zip"), "message_1.xml", to2, "message_2.xml", message(NS, "3-4713-1", "", "<text>b</text>"));
		assertEquals(StatusCode.MORE_THAN_ONE_RECIPIENTS, validator.validateGroupedMessageRecipients(SEDEX_ID, message("9001", zip))
				.getStatusCode());
	}

	@Test
	public void validatesEnvelope() throws Exception {
		String envelope = "<envelope xmlns=\"http://www.example.org/xmlns/sedex/1\"><messageId>mv-1</messageId><messageType>9001</messageType>"
				+ "<messageClass>0</messageClass><senderId>1-4711-1</senderId><recipientId>2-4712-1</recipientId>"
				+ "<eventDate>2024-01-15T10:00:00</eventDate>%s</envelope>";
		assertEquals(StatusCode.NO_ERROR,
				validator.validateEnvelope(SEDEX_ID, file("envl_1.xml", String.format(envelope, "<messageDate>2024-01-15T10:00:00</messageDate>"))));
		assertEquals(StatusCode.TESTBED_INVALID_SEDEX_ENVELOPE, validator.validateEnvelope(SEDEX_ID, file("envl_2.xml", String.format(envelope, ""))));
		assertEquals(StatusCode.TESTBED_INVALID_SEDEX_ENVELOPE, validator.validateEnvelope(SEDEX_ID, file("envl_3.xml", "<envelope")));
	}

	private StatusCode checkReferences(String messageEntry, String... namesAndContents) throws IOException {
		File zip = zip(new File(dir, "attached.zip"), namesAndContents);
		MessageContentHandler handler = new MessageContentHandler(new ZipFile(zip));
		return validator.checkAttachmentReferences(SEDEX_ID, handler, zip, messageEntry);
	}

	@Test
	public void attachmentsAreReferencedByTheHeader() throws Exception {
		String referencing = message(NS, "2-4712-1", ATTACHMENT, "<text>a</text>");
		attachmentValidation(true);
		try {
			assertEquals(StatusCode.NO_ERROR, checkReferences(null, "message.xml", referencing, "attachments/doc.pdf", PDF));
			assertEquals(StatusCode.ATTACHMENTS_NOT_REFERENCED,
					checkReferences(null, "message.xml", referencing, "attachments/doc.pdf", PDF, "attachments/other.pdf", PDF));
			assertEquals(StatusCode.ATTACHMENTS_NOT_REFERENCED, checkReferences(null, "message.xml", referencing));
			String txt = message(NS, "2-4712-1", ATTACHMENT.replace("doc.pdf", "doc.txt"), "<text>a</text>");
			assertEquals(StatusCode.ATTACHMENTS_NOT_REFERENCED, checkReferences(null, "message.xml", txt, "attachments/doc.txt", "text"));
			// grouped: the content types of each message's attachments are checked here
			String grouped = message(NS, "2-4712-1", ATTACHMENT.replace("attachments/", "attachments_1/"), "<text>a</text>");
			assertEquals(StatusCode.NO_ERROR, checkReferences("message_1.xml", "message_1.xml", grouped, "attachments_1/doc.pdf", PDF));
			assertEquals(StatusCode.INVALID_ATTACHMENT, checkReferences("message_1.xml", "message_1.xml", grouped, "attachments_1/doc.pdf", "text"));
		} finally {
			attachmentValidation(false);
		}
		assertEquals(StatusCode.NO_ERROR, checkReferences(null, "message.xml", referencing));
	}

	private boolean canSend(String sender, String ns, String type, String to) throws Exception {
		Message message = message(type, null);
		message.setParsedDocument(DocumentHelper.parseText(message(ns, to, "", "")));
		message.setMandant(new Mandant(sender));
		message.setRecipientId(to);
		return validator.canSend(message);
	}

	/** a mandant with the elm domain whose cantonal lists allow it to send 9101/01 to 2-4712-1 */
	private String cantonalMandant() throws Exception {
		String sedexId = "7-4711-8";
		File cantonal = new File(dir, "cantonal");
		file("cantonal/messages.xml", "<messages><message type=\"9101\" subtype=\"01\"><version number=\"urn:canton:1\"/></message></messages>");
		file("cantonal/groups.xml", "<groups><group><message type=\"9101\" subtype=\"01\"/><participant sedexId=\"" + sedexId
				+ "\"/><participant sedexId=\"2-4712-1\"/></group></groups>");
		file("cantonal/participants.xml", "<participants/>");
		File repository = file("repository-cantonal.properties", FileUtils.readFileToString(new File("config/repository.properties"),
				StandardCharsets.UTF_8) + "\nablage.cantonal.base.dir=" + cantonal.getAbsolutePath() + "\ncantonal.message.list=messages.xml"
				+ "\ncantonal.message.participants.list=groups.xml\ncantonal.participants.list=participants.xml\n");
		((MandantService) component("mandantService")).persist(new Mandant(sedexId));
		newCall();
		PropertyRepository properties = component("propertyRepository");
		DomainRepository domains = component("domainRepository");
		for (String[] keyValue : new String[][] { { "message-handler.location", "config/message-handler.properties" },
				{ "repository.location", repository.getPath() }, { "message-handler.location", "config/message-handler.properties", "elm" } }) {
			Property property = new Property();
			property.setKey(keyValue[0]);
			property.setValue(keyValue[1]);
			property.setDomain(keyValue.length > 2 ? domains.findByName(keyValue[2]) : null);
			properties.persist(sedexId, property);
		}
		newCall();
		return sedexId;
	}

	@Test
	public void mandantMaySendToParticipantInValidVersion() throws Exception {
		assertTrue(canSend(SEDEX_ID, NS, "9001", "2-4712-1"));
		assertFalse(canSend(SEDEX_ID, NS, "9001", "9-9999-9"));
		assertFalse(canSend(SEDEX_ID, "http://www.example.org/xmlns/demo-9001/0", "9001", "2-4712-1"));

		String cantonal = cantonalMandant();
		assertTrue(canSend(cantonal, "urn:canton:1", "9101", "2-4712-1"));
		assertFalse(canSend(cantonal, NS, "9001", "2-4712-1"));
		// the participants of a type the mandant is in no group for are those of the type's group
		assertEquals(Arrays.asList("1-4711-1", "2-4712-1"), fileRepository.getParticipants(cantonal, "9001", "01").stream()
				.map(Participant::getSedexId).collect(Collectors.toList()));
	}

	@Test
	public void evaluatesReceipts() throws Exception {
		String receipt = "<receipt xmlns=\"http://www.example.org/xmlns/sedex/1\"><messageId>mv-1</messageId><statusCode>%s</statusCode></receipt>";
		for (String[] codeTypeKept : new String[][] { { "100", "SUCCESS", "true" }, { "300", "FATAL", "true" }, { "450", "ERROR", "true" },
				{ "550", "FATAL", "true" }, { "650", "INFORMATION", "false" }, { "850", "UNKNOWN", "false" }, { "none", "FATAL", "true" } }) {
			File file = file("receipt_" + codeTypeKept[0] + ".xml", String.format(receipt, codeTypeKept[0]));
			assertEquals(ReceiptType.valueOf(codeTypeKept[1]), validator.isPositiveReceipt(file), codeTypeKept[0]);
			assertEquals(Boolean.valueOf(codeTypeKept[2]), file.exists(), codeTypeKept[0]);
		}

		String report = "<eventReport xmlns=\"http://www.example.org/xmlns/report/1\"><report>%s</report></eventReport>";
		assertTrue(validator.isPositiveProtocolReceipt(zip(new File(dir, "protocol_1.zip"), "message.xml", String.format(report, "<positiveReport/>"))));
		assertFalse(validator.isPositiveProtocolReceipt(zip(new File(dir, "protocol_2.zip"), "message.xml",
				String.format(report, "<negativeReport><errorCode>5</errorCode></negativeReport>"))));

		File message = zip(new File(dir, "data_mv.zip"), "message.xml", message(NS, "2-4712-1", "", "<text>a</text>"));
		File withReceipt = validator.addProtocolRecieptToMessage(message, file("receipt_mv.xml", String.format(receipt, "100")));
		try (ZipFile zip = new ZipFile(withReceipt)) {
			assertEquals(Arrays.asList("message.xml", "receipt_mv.xml"),
					Collections.list(zip.getEntries()).stream().map(e -> e.getName()).collect(Collectors.toList()));
		}
	}
}
