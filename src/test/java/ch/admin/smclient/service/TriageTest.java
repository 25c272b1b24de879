/*
 * Exercises triage and the generators that run with it. Helpers zip a demo message into a JUnit
 * temporary folder, store it as a Message of the sample mandant and hand it to Triage,
 * PDFGenerator or CSVGenerator. assertTriaged then reloads the row and checks its folder, file,
 * state and audit trail. Destinations come from the sample mandant's rules, mostly folders under
 * config/interface; these lie outside the temporary folder and keep files between runs, so file
 * names carry the RUN suffix. withRules points rules.location at a rules file written for one test
 * and puts the sample path back in a finally block, so later tests again see the sample rules.
 */
package ch.admin.smclient.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.admin.smclient.ApplicationTest;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Property;
import ch.admin.smclient.model.rules.Usecase;
import ch.admin.smclient.service.exceptions.MessageTooBigException;
import ch.admin.smclient.service.postfach.MailboxFolder;
import ch.admin.smclient.service.postfach.MailboxService;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TriageTest extends ApplicationTest {

	/** makes the file names of this run differ from those of earlier runs in the same folders */
	private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

	@TempDir
	File dir;

	private static String demo(String id, String type, String test, String text) {
		// Only the id, type, test flag and text vary; the sender, recipient, sub-type 01, date and
		// action are fixed.
		return "<message xmlns=\"http://www.example.org/xmlns/demo-9001/1\"><header><senderId>2-4712-1</senderId><recipientId>" + SEDEX_ID
			+ "</recipientId><messageId>" + id + "</messageId><messageType>" + type + "</messageType><subMessageType>01</subMessageType>"
			+ "<messageDate>2024-01-15T10:00:00</messageDate><action>1</action><subject>Triage</subject><testDeliveryFlag>" + test
			+ "</testDeliveryFlag></header><content><text>" + text + "</text></content></message>";
	}

	/** a received message in a scratch folder, stored with its header fields */
	private Message received(File zip, String id, String type, String subType, String test) {
		// The header fields are copied onto the row by hand here rather than parsed from the file.
		Message message = new Message(zip);
		message.setMessageId(id);
		message.setMessageType(type);
		message.setSubMessageType(subType);
		message.setAction("1");
		message.setTestDeliveryFlag(test);
		message.setMandant(((MandantRepository) component("mandantRepository")).findById(SEDEX_ID));
		((MessageRepository) component("messageRepository")).persist(message);
		return message;
	}

	private Message received(String id, String type, String test) throws IOException {
		// The zip is named data_ plus the id plus the run suffix. The body text "Text von" plus
		// the id is what the PDF checks later search for.
		return received(zip(new File(dir, "data_" + id + RUN + ".zip"), "message.xml", demo(id, type, test, "Text von " + id)), id, type, "01", test);
	}

	/** checks where the message now lies and that it is stored as triaged with an audit row */
	private void assertTriaged(Message message, String folder) {
		newCall();
		Message stored = ((MessageRepository) component("messageRepository")).findById(message.getId());
		// The expected folder is made absolute because the row holds an absolute path while the
		// rule folders are relative.
		assertEquals(new File(folder).getAbsolutePath(), stored.getFolder());
		assertTrue(stored.getMessageLocation().isFile());
		assertEquals(Message.MessageState.TRIAGE.getCode(), stored.getCurrentState());
		// A single audit row means triage wrote exactly one entry for a message that had none.
		assertEquals(1, stored.getAuditTrail().size());
	}

	/** runs the given code with the sample mandant's rules.location pointing at the given rules */
	private void withRules(String rules, ThrowingRunnable code) throws Exception {
		File file = new File(dir, "rules.xml");
		// The given rule elements are wrapped in a triageRule root, in the order given.
		FileUtils.writeStringToFile(file, "<triageRule>" + rules + "</triageRule>", StandardCharsets.UTF_8);
		Property location = ((PropertyRepository) component("propertyRepository")).findByName(SEDEX_ID, "rules.location");
		// The sample value is kept so that the finally block can put it back even when the code
		// fails.
		String sample = location.getValue();
		// The loaded row is changed in place; no persist call follows.
		location.setValue(file.getAbsolutePath());
		newCall();
		try {
			code.run();
		} finally {
			newCall();
			((PropertyRepository) component("propertyRepository")).findByName(SEDEX_ID, "rules.location").setValue(sample);
			newCall();
		}
	}

	private static byte[] entry(File zip, String name) throws IOException {
		try (ZipFile zipFile = new ZipFile(zip)) {
			// Reads the whole entry into memory. It serves to check the PDF and the CSV that the
			// generators add to a message's zip.
			return IOUtils.toByteArray(zipFile.getInputStream(zipFile.getEntry(name)));
		}
	}

	private interface ThrowingRunnable {
		void run() throws Exception;
	}

	@Test
	public void routesBySpecificTestAndDefaultRule() throws Exception {
		Message specific = received("triage-1", "9001", "false");
		Message test = received("triage-2", "9001", "true");
		// The stored flag is cleared and the parsed document is set. The route to inbox-test must
		// therefore come from testDeliveryFlag true in the parsed message.xml.
		test.setTestDeliveryFlag(null);
		test.setParsedDocument(MessageParser.parseMessageFromZipFile(test.getMessageLocation(), StatusCode.MessageType.MESSAGE_XML_NAME));
		Message other = received("triage-3", "9999", "false");
		Triage triage = component("triage");
		triage.executeTriage(specific, Usecase.INBOX);
		triage.executeTriage(test, Usecase.INBOX);
		triage.executeTriage(other, Usecase.INBOX);
		// Type 9001 goes by its specific rule to inbox-demo, the test delivery goes to inbox-test,
		// and the unmatched type 9999 goes to the default inbox.
		assertTriaged(specific, "config/interface/inbox-demo");
		assertTriaged(test, "config/interface/inbox-test");
		assertTriaged(other, "config/interface/inbox");

		File fallback = new File(dir, "default");
		fallback.mkdir();
		// The default rule comes first, and the rule for 9001 names a folder that is never
		// created. The message is still expected in the default folder.
		withRules("<rule><useCase>inbox</useCase><destinationFolder>" + fallback + "</destinationFolder></rule>"
			+ "<rule><useCase>inbox</useCase><criteria><messageType>9001</messageType></criteria><destinationFolder>" + new File(dir, "missing")
			+ "</destinationFolder></rule>", () -> {
				Message missing = received("triage-4", "9001", "false");
				((Triage) component("triage")).executeTriage(missing, Usecase.INBOX);
				assertTriaged(missing, fallback.getPath());
			});
	}

	@Test
	public void keepsThePriorityOfAReceivedMessage() throws Exception {
		MailboxService mailbox = component("mailboxService");
		int important = mailbox.getNumberOfMessages(SEDEX_ID, MailboxFolder.INBOX_IMPORTANT);
		// The header carries priority 1, and the type is switched to 9999 so that the default
		// inbox rule applies.
		String header = MessageHandlerTest.header("triage-prio", "2-4712-1", "<messagePriority>1</messagePriority>", SEDEX_ID)
			.replace("<messageType>9001<", "<messageType>9999<");
		File zip = zip(new File(dir, "data_triage-prio" + RUN + ".zip"), "header.xml", header, "message.xml", demo("triage-prio", "9999", "false", ""));
		Message message = ((MessageHandler) component("messageHandler")).parseReceivedMessage(zip, "receive-process");
		message.setMandant(((MandantRepository) component("mandantRepository")).findById(SEDEX_ID));
		((MessageRepository) component("messageRepository")).persist(message);
		((Triage) component("triage")).executeTriage(message, Usecase.INBOX);
		assertTriaged(message, "config/interface/inbox");
		// The important view grows by one, so the priority parsed from the header survives triage.
		assertEquals(important + 1, ((MailboxService) component("mailboxService")).getNumberOfMessages(SEDEX_ID, MailboxFolder.INBOX_IMPORTANT));
	}

	@Test
	public void decidesWhetherTheAdapterPicksUpAFile() throws Exception {
		File envelope = new File(dir, "envl_pickup.xml");
		Triage triage = component("triage");
		// the sample rules have a default adapter rule and do not wait for the envelope
		assertTrue(triage.shouldPickupMessage(SEDEX_ID, envelope));

		// a first rule that does not match leaves the decision to the later ones
		withRules("<rule><useCase>adapter</useCase><criteria><messageType>9003</messageType></criteria><destinationFolder>config/interface/inbox</destinationFolder></rule>"
			+ "<rule><useCase>adapter</useCase><criteria><recipientId>" + SEDEX_ID + "</recipientId><messageType>9001</messageType></criteria>"
			+ "<destinationFolder>config/interface/inbox</destinationFolder></rule>", () -> {
				Triage withCriteria = component("triage");
				// No envelope file exists yet, so the criteria cannot be checked and the file is
				// not picked up.
				assertFalse(withCriteria.shouldPickupMessage(SEDEX_ID, envelope));
				FileUtils.writeStringToFile(envelope, envelope("sedex://" + SEDEX_ID, "9001"), StandardCharsets.UTF_8);
				assertTrue(withCriteria.shouldPickupMessage(SEDEX_ID, envelope));
				FileUtils.writeStringToFile(envelope, envelope(SEDEX_ID, "9002"), StandardCharsets.UTF_8);
				// The same recipient with type 9002 matches neither rule.
				assertFalse(withCriteria.shouldPickupMessage(SEDEX_ID, envelope));
				FileUtils.writeStringToFile(envelope, envelope("0-sedex-0", "9002"), StandardCharsets.UTF_8);
				// A different recipient with type 9002 is expected to be picked up again.
				assertTrue(withCriteria.shouldPickupMessage(SEDEX_ID, envelope));
			});
	}

	private static String envelope(String recipientId, String type) {
		return "<envelope xmlns=\"http://www.example.org/xmlns/sedex/1\"><messageId>pickup</messageId><messageType>" + type
			+ "</messageType><messageClass>0</messageClass><senderId>2-4712-1</senderId><recipientId>" + recipientId
			+ "</recipientId><eventDate>2024-01-15T10:00:00</eventDate><messageDate>2024-01-15T10:00:00</messageDate></envelope>";
	}

	@Test
	public void addsThePdfOfTheRuleOrRefusesATooBigMessage() throws Exception {
		Message message = received("triage-pdf", "9001", "false");
		PDFGenerator pdfGenerator = component("pdfGenerator");
		pdfGenerator.generatePDF(message, Usecase.INBOX);
		PdfReader reader = new PdfReader(entry(message.getMessageLocation(), "pdfmessage.pdf"));
		// The PDF is added to the message's own zip as pdfmessage.pdf and holds one page with the
		// message text.
		assertEquals(1, reader.getNumberOfPages());
		assertTrue(new PdfTextExtractor(reader).getTextFromPage(1).contains("Text von triage-pdf"));

		File xml = new File(dir, "data_triage-xml" + RUN + ".xml");
		FileUtils.writeStringToFile(xml, demo("triage-xml", "9001", "false", "Text von triage-xml"), StandardCharsets.UTF_8);
		// For a plain XML message the PDF is written as a separate file with the same base name.
		// It goes into the folder of the rule for 9001, config/interface/inbox-demo.
		pdfGenerator.generatePDF(received(xml, "triage-xml", "9001", "01", "false"), Usecase.INBOX);
		reader = new PdfReader(new File("config/interface/inbox-demo", "data_triage-xml" + RUN + ".pdf").getPath());
		assertTrue(new PdfTextExtractor(reader).getTextFromPage(1).contains("Text von triage-xml"));

		// 2100 * 1024 = 2150400 characters, more than the sample mandant's print limit of 2048 *
		// 1024 = 2097152 asserted in SettingsTest.
		String big = StringUtils.repeat("x", 2100 * 1024);
		Message tooBig = received(zip(new File(dir, "data_triage-big" + RUN + ".zip"), "message.xml", demo("triage-big", "9001", "false", big)),
			"triage-big", "9001", "01", "false");
		// The PDF is refused with MessageTooBigException, yet the message is still expected to be
		// triaged into inbox-demo.
		assertThrows(MessageTooBigException.class, () -> pdfGenerator.generatePDF(tooBig, Usecase.INBOX));
		assertTriaged(tooBig, "config/interface/inbox-demo");
	}

	@Test
	public void addsTheCsvOfTheRule() throws Exception {
		File zip = zip(new File(dir, "data_triage-elm" + RUN + ".zip"), "TaxAtSource_triage.xml", "<TaxDeclaration xmlns=\"http://www.example.org/xmlns/elm/1\">"
			+ "<DeclarationID>D-7</DeclarationID><TransmissionDate>2024-01-15T10:00:00</TransmissionDate><Domain>tas</Domain>"
			+ "<InstitutionName>Muster AG</InstitutionName><UID-BFS>CHE-1</UID-BFS><CantonID>BE</CantonID>"
			+ "<Employee><Name>Anna</Name><Income>5000</Income><Tax>400</Tax></Employee></TaxDeclaration>");
		// Type elm with sub-type qst is stored without demo()'s wrapper; its file is a tax
		// declaration named TaxAtSource_triage.xml.
		Message message = received(zip, "triage-elm", "elm", "qst", "false");
		CSVGenerator csvGenerator = component("csvGenerator");
		// The CSV is added to the same zip as csvmessage.csv. It is semicolon-separated and holds
		// the declaration id and a row per employee.
		csvGenerator.generateCSV(message, Usecase.INBOX);
		String csv = new String(entry(zip, "csvmessage.csv"), StandardCharsets.UTF_8);
		assertTrue(csv.contains("D-7;"), csv);
		assertTrue(csv.contains(";Anna;5000;400"), csv);
	}
}
