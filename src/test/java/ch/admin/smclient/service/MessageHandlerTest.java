package ch.admin.smclient.service;

import static java.util.Arrays.asList;
import static java.util.Collections.singleton;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.admin.smclient.ApplicationTest;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Pair;
import ch.admin.smclient.model.ProcessMapping;
import ch.admin.smclient.util.ZipTool;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MessageHandlerTest extends ApplicationTest {

	private static final String NS = "http://www.example.org/xmlns/demo-9001/1";
	private static final String DEMO = "<header xmlns=\"" + NS + "\"><senderId>%s</senderId>%s<messageId>%s"
			+ "</messageId><messageType>9001</messageType><subMessageType>01</subMessageType><messageDate>2024-01-15T10:00:00</messageDate>"
			+ "<action>%s</action><subject>s</subject>%s<testDeliveryFlag>false</testDeliveryFlag></header>";
	private static final String ATTACHMENT = "<attachment><documentFormat>application/pdf</documentFormat><file><pathFileName>"
			+ "attachments/a.pdf</pathFileName></file><file><pathFileName>attachments/b.pdf</pathFileName></file></attachment>";
	private static final List<String> PDFS = asList("attachments/a.pdf", "attachments/b.pdf");

	@TempDir
	File dir;

	MessageHandler handler;

	/** header.xml of the demo type, with action 1 */
	static String header(String id, String sender, String attachment, String... recipients) {
		String r = asList(recipients).stream().map(x -> "<recipientId>" + x + "</recipientId>").collect(Collectors.joining());
		return String.format(DEMO, sender, r, id, "1", attachment);
	}

	/** message.xml of the demo type from 1-4711-1 */
	static String message(String id, String... recipients) {
		return header(id, "sedex://1-4711-1", "", recipients).replace("<header xmlns=\"" + NS + "\">", "<message xmlns=\"" + NS + "\"><header>")
				+ "<content><text>t</text></content></message>";
	}

	static String envelope(String id, String messageClass) {
		return "<envelope xmlns=\"http://www.example.org/xmlns/sedex/1\"><messageId>" + id + "</messageId><messageType>9001</messageType>"
				+ "<messageClass>" + messageClass + "</messageClass><senderId>2-1-1</senderId><recipientId>1-4711-1</recipientId>"
				+ "<eventDate>2024-01-15T10:00:00</eventDate><messageDate>2024-01-15T10:00:00</messageDate></envelope>";
	}

	static String elm(String declarationId) {
		return "<TaxDeclaration xmlns=\"http://www.example.org/xmlns/elm/1\"><DeclarationID>" + declarationId + "</DeclarationID>"
				+ "<TransmissionDate>2024-03-01T09:00:00</TransmissionDate><TestCase/><InstitutionName> </InstitutionName>"
				+ "<UID-BFS>CHE-1</UID-BFS><CantonID>ZH</CantonID><Employee><Name>A</Name><Income>1</Income></Employee></TaxDeclaration>";
	}

	/** messageId, senderId, recipientId, referenceMessageId, action */
	static List<String> ids(Message m) {
		return asList(m.getMessageId(), m.getSenderId(), m.getRecipientId(), m.getReferenceMessageId(), m.getAction());
	}

	File write(String name, String content) throws IOException {
		File file = new File(dir, name);
		FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
		return file;
	}

	File zip(String name, String... namesAndContents) throws IOException {
		return zip(new File(dir, name), namesAndContents);
	}

	/** the zip's entries by name, with their content */
	static Map<String, String> entries(File zip) throws IOException {
		Map<String, String> result = new TreeMap<>();
		try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(zip)) {
			for (java.util.zip.ZipEntry entry : Collections.list(z.entries())) {
				result.put(entry.getName(), new String(z.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return result;
	}

	@Test
	public void parsesOutgoingMessagesPerProcess() throws Exception {
		handler = component("messageHandler");
		assertSame(handler, MessageParserFactory.getInstance("send-process"));
		File zip = zip("data_p1.zip", "message.xml", message("p-1", "2-1-1", "sedex://3-1-1"));
		Map<String, Message> standard = handler.parseMessageToSend(zip);
		assertEquals(asList("2-1-1", "3-1-1"), new ArrayList<>(new TreeMap<>(standard).keySet()));
		assertEquals(asList("p-1", "1-4711-1", "3-1-1", null, "1"), ids(standard.get("3-1-1")));

		Map<String, Message> ech = handler.parseMessageToSend(zip, "ech0058v4-send-process");
		assertEquals(standard.keySet(), ech.keySet());
		assertNotEquals("p-1", ech.get("2-1-1").getMessageId());
		assertEquals(ech.get("2-1-1").getMessageId(), ech.get("3-1-1").getMessageId());
		assertEquals(standard.keySet(), handler.parseMessageToSend(zip, "monitoring-send-process").keySet());
		assertEquals(standard.keySet(), handler.parseMessageToSend(zip, "eschkg-send-process").keySet());

		File eschkg = write("e1.xml", "<document xmlns=\"http://www.steuerkonferenz.ch/xmlns/eschkg/1\"><envelope><sender><senderID>1-4711-1"
				+ "</senderID><dateSent>2024-02-01T08:00:00</dateSent></sender><receiver><receiverID>5-1-1</receiverID></receiver>"
				+ "<transactionInfo><usage>test</usage></transactionInfo></envelope><content/></document>");
		Message m = handler.parseMessageToSend(eschkg, "eschkg-send-process").get("5-1-1");
		assertEquals(asList("10301", "eschkg", "1-4711-1", "true"), asList(m.getMessageType(), m.getSubMessageType(), m.getSenderId(), m.getTestDeliveryFlag()));

		m = handler.parseMessageToSend(zip("data_TaxAtSource_x.zip", "TaxAtSource_x.xml", elm("D-7")), "elm-send-process").get("CHE-1");
		assertEquals(asList("D-7", "elm", "qst", "Quellensteuer Abrechnung - CHE-1"), asList(m.getMessageId(), m.getMessageType(), m.getSubMessageType(), m.getSubject()));
		File withEnvelope = zip("data_Tax_p4.zip", "Tax_a.xml", elm("D-8"), "envelope.xml", elm("D-9"));
		assertEquals("D-9", handler.parseMessageToSend(withEnvelope, "elm-send-process").get("CHE-1").getMessageId());
		assertThrows(IOException.class, () -> handler.parseMessageToSend(eschkg, "elm-send-process"));

		// no recipients: one entry under null with a new id; no message.xml: refused
		Map<String, Message> none = handler.parseMessageToSend(zip("data_p2.zip", "message.xml", message("p-2")));
		assertEquals(singleton(null), none.keySet());
		assertNotEquals("p-2", none.get(null).getMessageId());
		File headerOnly = zip("data_p3.zip", "header.xml", header("p-3", "2-1-1", ""));
		assertThrows(IOException.class, () -> handler.parseMessageToSend(headerOnly));
	}

	@Test
	public void parsesReceivedMessages() throws Exception {
		handler = component("messageHandler");
		File zip = zip("data_r1.zip", "header.xml", header("r-1", "2-1-1", "", "1-4711-1"), "message.xml", message("r-1", "1-4711-1"));
		write("envl_r1.xml", envelope("e-1", "0"));
		assertEquals(asList("r-1", "2-1-1", "1-4711-1", null, "1"), ids(handler.parseReceivedMessage(zip, "receive-process")));
		assertEquals("r-1", handler.parseMessage(zip, "monitoring-receive-process").getMessageId());
		Message ech = handler.parseReceivedMessage(zip, "ech0058v4-receive-process");
		assertEquals(asList("e-1", "2-1-1", "1-4711-1", null, null), ids(ech));
		assertEquals(zip.getAbsoluteFile(), ech.getMessageLocation());
		assertEquals("e-1", handler.parseMessage(zip, "eschkg-receive-process").getMessageId());

		Message elm = handler.parseMessage(zip("data_Tax_r2.zip", "Tax_r2.xml", elm("D-8")), "elm-receive-process");
		assertEquals(asList("D-8", "CHE-1", "us", null, "1"), ids(elm));
		assertEquals(asList("la", "true"), asList(elm.getSubMessageType(), elm.getTestDeliveryFlag()));

		Message receipt = handler.parseReceipt(write("receipt_r1.xml", "<receipt xmlns=\"http://www.example.org/xmlns/sedex/1\"><messageId>r-1"
				+ "</messageId><messageType>9001</messageType><senderId>2-1-1</senderId><recipientId>1-4711-1</recipientId><statusCode>100"
				+ "</statusCode><statusInfo>ok</statusInfo><eventDate>2024-01-15T10:00:00</eventDate></receipt>"));
		assertEquals(asList("r-1", "2-1-1", "1-4711-1", "r-1", null), ids(receipt));

		// without header.xml the message is parsed as outgoing; an unreadable file gives null
		File noHeader = zip("data_r4.zip", "message.xml", message("r-4", "1-4711-1"));
		assertEquals("r-4", handler.parseMessage(noHeader, "receive-process").getMessageId());
		assertNull(handler.parseMessage(write("data_r5.zip", "no zip"), "receive-process"));
		assertEquals("Envelope expected", assertThrows(IOException.class,
				() -> handler.parseReceivedMessage(new File(dir, "e1.xml"), "eschkg-receive-process")).getMessage());
	}

	@Test
	public void buildsSedexMessages() throws Exception {
		handler = component("messageHandler");
		File zip = zip("data_s1.zip", "message.xml", message("s-1", "2-1-1", "3-1-1"));
		Pair<File, File> sedex = handler.createSedexMessage(zip);
		assertEquals(asList(new File(dir, "envl_s1.xml"), zip), asList(sedex.getFirst(), sedex.getSecond()));
		Map<String, String> entries = entries(zip);
		assertEquals(asList("header.xml", "message.xml"), new ArrayList<>(entries.keySet()));
		assertTrue(entries.get("header.xml").contains("minorVersion=\"3\""));
		assertEquals("s-1", handler.parseReceivedMessage(zip).getMessageId());
		assertFalse(new File(dir, "header.xml").exists());
		assertEquals(asList("s-1", "1-4711-1", "3-1-1", null, null), ids(handler.parseEnvelope(sedex.getFirst())));

		File minor = zip("data_s2.zip", "message.xml", message("s-2", "2-1-1").replace("<message ", "<message minorVersion=\"7\" "));
		handler.createSedexMessage(minor);
		assertTrue(entries(minor).get("header.xml").contains("minorVersion=\"7\""));

		Message eschkg = new Message();
		eschkg.setMessageId("s-3");
		eschkg.setSenderId("1-4711-1");
		eschkg.setRecipientId("5-1-1");
		new EschkgMessageProducer().createEnvelopeFile(new File(dir, "envl_s3.xml"), eschkg);
		assertEquals(asList("s-3", "1-4711-1", "5-1-1", null, null), ids(handler.parseEnvelope(new File(dir, "envl_s3.xml"))));
		File xml = write("s3.xml", "<document/>");
		assertEquals(singleton("s3.xml"), entries(EschkgMessageProducer.createZipFile(xml)).keySet());
		File elmZip = ElmMessageProducer.createZipFile(new File(dir, "data_Tax_s4.xml"), xml);
		assertEquals("data_Tax_s4.zip", elmZip.getName());
		assertEquals("<document/>", entries(elmZip).get("s3.xml"));
	}

	@Test
	public void createsProtocolReceipts() throws Exception {
		handler = component("messageHandler");
		File zip = zip("data_c1.zip", "header.xml", header("c-1", "2-1-1", "", "1-4711-1"), "message.xml", message("c-1", "1-4711-1"));
		Message original = handler.parseReceivedMessage(zip);

		MessageHandler.ProtocolReceipt ok = handler.createProtocolReceipt(dir, original, StatusCode.NO_ERROR, SEDEX_ID);
		assertEquals(asList("header.xml", "message.xml"), new ArrayList<>(entries(ok.getMessage()).keySet()));
		assertEquals(asList(ok.getMessageId(), SEDEX_ID, "2-1-1", "c-1", "9"), ids(handler.parseReceivedMessage(ok.getMessage())));
		assertEquals(MessageHandler.createEnvelopeFileLocation(ok.getMessage()), ok.getHeader());
		assertEquals(asList(ok.getMessageId(), SEDEX_ID, "2-1-1", "c-1", null), ids(handler.parseEnvelope(ok.getHeader())));

		DomainRepository domains = component("domainRepository");
		MessageHandler.ProtocolReceipt error = handler.createProtocolReceipt(SEDEX_ID, ZipTool.createTempDir("c2"), original,
				StatusCode.INVALID_MESSAGE, domains.findByName("ech0058v4"));
		Map<String, String> entries = entries(error.getMessage());
		assertEquals(singleton("message.xml"), entries.keySet());
		assertTrue(entries.get("message.xml").contains("<errorCode>5</errorCode>"));
		assertEquals(asList(error.getMessageId(), SEDEX_ID, "2-1-1", "c-1", "8"), ids(handler.parseMessageToSend(error.getMessage()).get("2-1-1")));

		write("update/message.xml", message("c-3", "7-1-1"));
		MessageHandler.ProtocolReceipt update = handler.createReceipt(SEDEX_ID, new File(dir, "update"));
		entries = entries(update.getMessage());
		assertEquals(singleton("message.xml"), entries.keySet());
		assertTrue(entries.get("message.xml").contains("Update successfull for: " + SEDEX_ID));
		assertEquals(asList(update.getMessageId(), SEDEX_ID, "1-4711-1", "c-3", "11"), ids(handler.parseMessageToSend(update.getMessage()).get("1-4711-1")));
	}

	@Test
	public void writesErrorXml() throws Exception {
		handler = component("messageHandler");
		File zip = zip("data_x1.zip", "message.xml", message("x-1", "2-1-1"));
		Message message = handler.parseMessageToSend(zip).get("2-1-1");
		handler.createErrorXml(message, ValidationResult.error(StatusCode.INVALID_MESSAGE, asList("a<b")), "more");
		String error = entries(zip).get("error.xml");
		for (String part : asList("<messageId>x-1</messageId>", "<recipientId>2-1-1</recipientId>", "code=\"5\"", "a&lt;b", "more")) {
			assertTrue(error.contains(part), part);
		}
		assertFalse(new File(dir, "error.xml").exists());

		List<File> files = new ArrayList<>();
		handler.createErrorXml(message, StatusCode.MISSING_HEADER, null, message, "_2", files);
		assertEquals(asList(new File(dir, "error_2.xml")), files);
		assertTrue(FileUtils.readFileToString(files.get(0), StandardCharsets.UTF_8).contains("code=\"2\""));
		assertFalse(entries(zip).containsKey("error_2.xml"));
	}

	@Test
	public void tellsProtocolReceipts() throws Exception {
		handler = component("messageHandler");
		MessageProducer ech = MessageParserFactory.getInstance("ech0058v4-receive-process");
		File receiptZip = zip("data_t1.zip", "message.xml", message("t-1", "2-1-1").replace("<action>1", "<action>9"));
		write("envl_t1.xml", envelope("t-1", "0"));
		Message received = handler.parseReceivedMessage(receiptZip, "ech0058v4-receive-process");
		assertEquals("0", MessageParser.getMessageClass(received.getParsedDocument()));
		assertTrue(ech.isProtocolReceipt(received));
		write("envl_t1.xml", envelope("t-1", "1"));
		assertFalse(ech.isProtocolReceipt(handler.parseReceivedMessage(receiptZip, "ech0058v4-receive-process")));
		// no receipt: the message takes the zip's document
		File plainZip = zip("data_t2.zip", "message.xml", message("t-2", "2-1-1"));
		write("envl_t2.xml", envelope("t-2", "0"));
		Message plain = handler.parseReceivedMessage(plainZip, "ech0058v4-receive-process");
		assertFalse(ech.isProtocolReceipt(plain));
		assertEquals("message", plain.getParsedDocument().getRootElement().getName());

		Message message = new Message();
		message.setAction("8");
		assertTrue(handler.isProtocolReceipt(message));
		assertTrue(MessageParserFactory.getInstance("monitoring-receive-process").isProtocolReceipt(message));
		message.setMessageType("2991");
		assertFalse(MessageParserFactory.getInstance("monitoring-receive-process").isProtocolReceipt(message));
		message.setAction("1");
		assertFalse(handler.isProtocolReceipt(message));
	}

	@Test
	public void readsHeaderFieldsAndAttachments() throws Exception {
		String xml = message("h-1", "sedex://2-1-1").replace("<testDeliveryFlag>", ATTACHMENT + "<testDeliveryFlag>");
		MessageContentHandler content = new MessageContentHandler(write("message.xml", xml));
		assertEquals(asList("h-1", "1-4711-1", "2-1-1", "9001", "1", NS), asList(content.getMessageId(), content.getSenderId(),
				content.getRecipientId(), content.getMessageType(), content.getAction(), content.getNamespaceURI()));
		assertEquals("application/pdf", content.getAttachments().get(0).getMimeType());
		assertEquals(PDFS, content.getAttachments().get(0).getPathFileNames());

		File zip = zip("data_h1.zip", "header.xml", header("h-2", "2-1-1", ATTACHMENT), "message.xml", xml);
		assertEquals("h-1", new MessageContentHandler(new ZipFile(zip)).getMessageId());
		MessageContentHandler header = new MessageContentHandler(new ZipFile(zip), StatusCode.MessageType.HEADER_XML_NAME);
		assertEquals(asList("h-2", "2-1-1"), asList(header.getMessageId(), header.getSenderId()));
		assertEquals(PDFS, header.getAttachments().get(0).getPathFileNames());
		try (ZipFile z = new ZipFile(zip)) {
			assertEquals("h-2", new MessageContentHandler(z, z.getEntry("header.xml")).getMessageId());
		}
		assertThrows(IOException.class, () -> new MessageContentHandler(new ZipFile(zip("data_h2.zip", "other.xml", "<x/>"))));

		Document document = MessageParser.parseMessageFromZipFile(zip, StatusCode.MessageType.MESSAGE_XML_NAME, true);
		assertEquals(PDFS, MessageParser.getAttachedFileList(document));
		assertEquals("t", MessageParser.findContentNode(document).getStringValue());
		assertNull(MessageParser.findContentNode(MessageParser.parseMessageFromZipFile(zip, StatusCode.MessageType.MESSAGE_XML_NAME)));
		assertThrows(IOException.class, () -> MessageParser.findNode(document, "//ns:["));
	}

	private void persist(EntityManager entityManager, String messageId, String processName, long processId) {
		Message message = new Message();
		message.setMessageId(messageId);
		message.setMessageDate(new Date());
		message.setMandant(entityManager.find(Mandant.class, SEDEX_ID));
		entityManager.persist(message);
		entityManager.persist(new ProcessMapping(processId, processName, messageId, SEDEX_ID, new Date()));
	}

	@Test
	public void skipsMessagesAlreadyInProcess() throws Exception {
		persist(component("entityManager"), "k-1", "send-process", 9101L);
		persist(component("entityManager"), "D-11", "elm-send-process", 9102L);
		newCall();

		MessageService service = component("messageService");
		File zip = zip("data_k1.zip", "message.xml", message("k-1", "2-1-1"));
		assertFalse(service.shouldPickupMessage(zip, SEDEX_ID, "send-process"));
		assertTrue(service.shouldPickupMessage(zip("data_k2.zip", "message.xml", message("k-2", "2-1-1")), SEDEX_ID, "send-process"));
		assertTrue(service.shouldPickupMessage(zip, SEDEX_ID, "monitoring-send-process"));
		// an unparsable message: the id comes from its envelope, and without one it is not picked up
		File broken = write("data_k4.zip", "no zip");
		assertFalse(service.shouldPickupMessage(broken, SEDEX_ID, "send-process"));
		write("envl_k4.xml", envelope("k-4", "0"));
		assertTrue(service.shouldPickupMessage(broken, SEDEX_ID, "send-process"));

		assertTrue(service.shouldPickupMessage(zip("data_Tax_k5.zip", "Tax_k5.xml", elm("D-11")), SEDEX_ID, "elm-send-process"));
		newCall();
		ProcessMappingRepository mappings = component("processMappingRepository");
		assertTrue(mappings.findMessageInProcess("D-11", SEDEX_ID, "elm-send-process").isEmpty());
		assertEquals(1, mappings.findMessageInProcess("k-1", SEDEX_ID, "send-process").size());
	}

	@Test
	public void mapsElmNames() throws Exception {
		assertSame(ElmDomains.QST5, ElmDomains.fromSwissdecDomain("tas5"));
		assertNull(ElmDomains.fromSwissdecDomain("TAY"));
		assertSame(ElmDomains.XB, ElmDomains.fromSmcSubtype("txb"));
		assertSame(ElmDomains.QST5, ElmDomains.fromFilename("data_TaxAtSource5_1.zip"));
		assertSame(ElmDomains.LA, ElmDomains.fromFilename("Tax_1.xml"));
		assertNull(ElmDomains.fromFilename("data_1.zip"));

		ElmMessageProducer producer = (ElmMessageProducer) MessageParserFactory.getInstance("elm-send-process");
		assertEquals("CHE-1", producer.getSenderIdNode(DocumentHelper.parseText(elm("D-12"))).getText());
		Document bare = DocumentHelper.parseText("<Tax><SalaryDeclaration><HR-RC-Name>HR-1</HR-RC-Name></SalaryDeclaration>"
				+ "<UID-BFS/><InsuranceID>I-1</InsuranceID></Tax>");
		assertEquals("HR-1", producer.getSenderIdNode(bare).getText());
		bare.getRootElement().element("SalaryDeclaration").detach();
		assertEquals("I-1", producer.getSenderIdNode(bare).getText());
		assertNull(producer.getSenderIdNode(DocumentHelper.parseText("<Tax/>")));
		assertEquals("123", producer.getMessageId(bare, new File("data_AB_123.xml")));

		assertEquals("1234", ElmMessageProducer.getMunicipalityId("a_b_1234_x.zip"));
		assertEquals("5678", ElmMessageProducer.getMunicipalityId("a_b_12_5678"));
		assertNull(ElmMessageProducer.getMunicipalityId("a_b"));
	}
}
