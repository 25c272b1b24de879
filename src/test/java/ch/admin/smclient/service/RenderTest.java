package ch.admin.smclient.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.admin.smclient.ApplicationTest;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.User;
import ch.admin.smclient.service.exceptions.MessageTooBigException;
import ch.admin.smclient.service.postfach.MailboxService;
import ch.admin.smclient.util.TransformerHelper;
import ch.admin.smclient.util.ZipTool;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.parser.Matrix;
import com.lowagie.text.pdf.parser.PdfContentStreamProcessor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.standard.MediaSizeName;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class RenderTest extends ApplicationTest {

	/** makes the file names of this run differ from those of earlier runs in the same folders */
	private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

	private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

	/** the head line of the sample CSV stylesheet */
	private static final String HEAD = "Deklaration;Empfangen;Name;Lohn;Steuer";

	@TempDir
	File dir;

	private static String demo(String id, String text, String... attachments) {
		StringBuilder files = new StringBuilder();
		for (String attachment : attachments) {
			files.append("<attachment><documentFormat>x</documentFormat><file><pathFileName>").append(attachment)
				.append("</pathFileName></file></attachment>");
		}
		return "<message xmlns=\"http://www.example.org/xmlns/demo-9001/1\"><header><senderId>2-4712-1</senderId><recipientId>" + SEDEX_ID
			+ "</recipientId><messageId>" + id + "</messageId><messageType>9001</messageType><subMessageType>01</subMessageType>"
			+ "<messageDate>2024-01-15T10:00:00</messageDate><action>1</action><subject>Bericht " + id + "</subject>" + files
			+ "<testDeliveryFlag>false</testDeliveryFlag></header><content><text>" + text + "</text></content></message>";
	}

	private static String tax(String id, String name) {
		return "<TaxDeclaration xmlns=\"http://www.example.org/xmlns/elm/1\"><DeclarationID>" + id + "</DeclarationID>"
			+ "<TransmissionDate>2024-01-15T10:00:00</TransmissionDate><InstitutionName>Muster AG</InstitutionName><UID-BFS>CHE-1</UID-BFS>"
			+ "<CantonID>BE</CantonID><Employee><Name>" + name + "</Name><Income>5000</Income><Tax>400</Tax></Employee></TaxDeclaration>";
	}

	/** a message zip in the sample inbox, stored with its header fields */
	private Message stored(String name, String type, String subType, String... namesAndContents) throws IOException {
		Message message = new Message(zip(new File("config/interface/inbox", name + RUN + ".zip"), namesAndContents));
		message.setMessageId(name);
		message.setMessageType(type);
		message.setSubMessageType(subType);
		message.setSubject("Bericht " + name + RUN);
		message.setMandant(((MandantRepository) component("mandantRepository")).findById(SEDEX_ID));
		((MessageRepository) component("messageRepository")).persist(message);
		return message;
	}

	/** the text of a page, also of the pages that were imported as a whole (message and attached PDFs) */
	private static String text(File pdf, int page) throws IOException {
		PdfReader reader = new PdfReader(pdf.getPath());
		StringBuilder text = new StringBuilder();
		PdfContentStreamProcessor processor = new PdfContentStreamProcessor() {
			@Override
			public void displayText(String shown, Matrix matrix) {
				text.append(shown);
			}
		};
		PdfDictionary resources = reader.getPageN(page).getAsDict(PdfName.RESOURCES);
		processor.processContent(reader.getPageContent(page), resources);
		PdfDictionary forms = resources.getAsDict(PdfName.XOBJECT);
		for (Object name : forms == null ? Collections.emptySet() : forms.getKeys()) {
			PRStream form = (PRStream) forms.getAsStream((PdfName) name);
			if (PdfName.FORM.equals(form.getAsName(PdfName.SUBTYPE))) {
				processor.processContent(PdfReader.getStreamBytes(form), form.getAsDict(PdfName.RESOURCES));
			}
		}
		return text.toString();
	}

	private static int pages(File pdf) throws IOException {
		return new PdfReader(pdf.getPath()).getNumberOfPages();
	}

	private static boolean isPdfA(File pdf) throws IOException {
		byte[] metadata = new PdfReader(pdf.getPath()).getMetadata();
		return metadata != null && new String(metadata, StandardCharsets.UTF_8).contains("pdfaid:part");
	}

	private static boolean embedsLiberationSans(File pdf) throws IOException {
		String content = FileUtils.readFileToString(pdf, StandardCharsets.ISO_8859_1);
		return content.contains("/FontFile2") && content.contains("LiberationSans");
	}

	@Test
	public void rendersAMessageWithItsAttachmentsToPdf() throws Exception {
		File attachment = new File(dir, "beilage.pdf");
		Document document = new Document();
		PdfWriter.getInstance(document, new FileOutputStream(attachment));
		document.open();
		document.add(new Paragraph("Beilage eins"));
		document.close();
		for (String image : new String[] { "gif", "jpeg", "png" }) {
			ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), image, new File(dir, "bild." + image));
		}
		FileUtils.writeStringToFile(new File(dir, "notiz.txt"), "Notiz", StandardCharsets.UTF_8);
		File zip = zip(new File(dir, "data_single.zip"), "message.xml",
			demo("render-1", "Inhalt eins", "attachments/beilage.pdf", "attachments/bild.gif", "attachments/notiz.txt", "attachments/bild.jpeg", "attachments/bild.png"));
		ZipTool.addFilesToZip(zip, "attachments", false, attachment, new File(dir, "bild.gif"), new File(dir, "notiz.txt"), new File(dir, "bild.jpeg"),
			new File(dir, "bild.png"));

		PdfRenderer pdfRenderer = component("pdfRenderer");
		File pdf = pdfRenderer.exportZip2Pdf(SEDEX_ID, zip, "de", new Date(), "9001", "01", false);
		assertEquals(6, pages(pdf));
		assertTrue(text(pdf, 1).contains("Inhalt eins"));
		assertTrue(text(pdf, 2).contains("Beilage eins"));
		assertEquals("/bild.gif", text(pdf, 3).trim());
		assertEquals("Could not add the file /notiz.txt", text(pdf, 4).trim());
		assertEquals(Arrays.asList("/bild.jpeg", "/bild.png"), Arrays.asList(text(pdf, 5).trim(), text(pdf, 6).trim()));

		File xml = new File(dir, "data_plain.xml");
		FileUtils.writeStringToFile(xml, demo("render-2", "Inhalt zwei"), StandardCharsets.UTF_8);
		pdf = pdfRenderer.exportZip2Pdf(SEDEX_ID, xml, "de", new Date(), "9001", "01", false);
		assertEquals(1, pages(pdf));
		assertTrue(text(pdf, 1).contains("Empfangen am: " + TODAY + "Inhalt zwei"));
		assertTrue(isPdfA(pdf) && embedsLiberationSans(pdf));

		File big = zip(new File(dir, "data_big.zip"), "message.xml", demo("render-3", StringUtils.repeat("x", 2100 * 1024)));
		assertThrows(MessageTooBigException.class, () -> pdfRenderer.exportZip2Pdf(SEDEX_ID, big, "de", new Date(), "9001", "01", false));
	}

	@Test
	public void rendersGroupedAndElmMessagesWholeOrSplit() throws Exception {
		File grouped = zip(new File(dir, "data_grouped.zip"), "message_1.xml", demo("g-1", "Erste"), "message_2.xml", demo("g-2", "Zweite"));
		PdfRenderer pdfRenderer = component("pdfRenderer");
		File pdf = pdfRenderer.exportZip2Pdf(SEDEX_ID, grouped, "de", new Date(), "9001", "01", false);
		assertEquals(2, pages(pdf));
		// the messages come in the order the directory lists them
		String pages = text(pdf, 1) + text(pdf, 2);
		assertTrue(pages.contains("Erste") && pages.contains("Zweite"), pages);
		File split = pdfRenderer.exportZip2Pdf(SEDEX_ID, grouped, "de", new Date(), "9001", "01", true);
		assertEquals(Arrays.asList("pdfmessage_1.pdf", "pdfmessage_2.pdf"), names(split));
		assertTrue(text(new File(split, "pdfmessage_2.pdf"), 1).contains("Zweite"));

		File elm = zip(new File(dir, "data_elm.zip"), "TaxDeclaration_1_SPLT.xml", tax("D-1", "Anna"), "TaxDeclaration_2_SPLT.xml",
			tax("D-2", "Beat"), "TaxDeclaration_3_MIXD.xml", tax("D-3", "Carla"));
		split = pdfRenderer.exportZip2Pdf(SEDEX_ID, elm, "de", new Date(), "elm", "la", true);
		assertEquals(Arrays.asList("pdfmessage_1_SPLT.pdf", "pdfmessage_2_SPLT.pdf"), names(split));
		File first = new File(split, "pdfmessage_1_SPLT.pdf");
		assertTrue(text(first, 1).contains("Lohnausweise") && text(first, 1).contains("Anna"));
		assertFalse(isPdfA(first));
		assertTrue(embedsLiberationSans(first));
		// the mixed declaration is left out beside the split ones
		pdf = pdfRenderer.exportZip2Pdf(SEDEX_ID, elm, "de", new Date(), "elm", "qst", false);
		assertEquals(2, pages(pdf));
		pages = text(pdf, 1) + text(pdf, 2);
		assertTrue(pages.contains("Quellensteuer-Abrechnung") && pages.contains("Anna") && pages.contains("Beat") && !pages.contains("Carla"), pages);
	}

	private static List<String> names(File directory) {
		return Arrays.stream(directory.listFiles()).map(File::getName).sorted().collect(Collectors.toList());
	}

	@Test
	public void rendersElmDeclarationsToCsvAndMergesThem() throws Exception {
		Message message = new Message();
		message.setMessageType("elm");
		message.setSubMessageType("qst");
		message.setMandant(((MandantRepository) component("mandantRepository")).findById(SEDEX_ID));
		File zip = zip(new File(dir, "data_csv.zip"), "TaxAtSource_1.xml", tax("D-1", "Anna"), "TaxAtSource_2.xml", tax("D-2", "Beat"));
		CsvRenderer csvRenderer = component("csvRenderer");
		File csvDir = csvRenderer.export2Csv(message, zip, "de");
		assertEquals(Arrays.asList("csvmessage_1.csv", "csvmessage_2.csv"), names(csvDir));
		// a zip without ELM entries is exported from its message.xml
		File single = zip(new File(dir, "data_csv-1.zip"), "message.xml", tax("D-3", "Carla"));
		assertEquals(Arrays.asList(HEAD, "D-3;" + TODAY + ";Carla;5000;400"), FileUtils.readLines(csvRenderer.export2Csv(message, single, "de"), StandardCharsets.UTF_8));

		File merged = CsvRenderer.mergeFiles(csvDir, "alle.csv", Arrays.asList(new File(csvDir, "csvmessage_1.csv"), new File(csvDir, "csvmessage_2.csv")));
		assertEquals(Arrays.asList("csvmessage_1.csv", HEAD, "D-1;" + TODAY + ";Anna;5000;400", "", "csvmessage_2.csv", HEAD, "D-2;" + TODAY + ";Beat;5000;400"),
			FileUtils.readLines(merged, StandardCharsets.UTF_8));
	}

	@Test
	public void transformsAFileWithParameters() throws Exception {
		File xml = new File(dir, "TaxAtSource_x.xml");
		FileUtils.writeStringToFile(xml, tax("D-9", "Dora"), StandardCharsets.UTF_8);
		File result = TransformerHelper.transform(xml, new File("config/ablage/xsd_xslt/elm-qst-1_csv_de.xsl"), new File(dir, "out/x.csv"),
			Collections.singletonMap("dateOfReceipt", "2024-02-01"));
		assertEquals(HEAD + "\nD-9;2024-02-01;Dora;5000;400\n", FileUtils.readFileToString(result, StandardCharsets.UTF_8));

		// a stylesheet that does not compile (xsl:value-of without select)
		File broken = new File(dir, "broken.xsl");
		FileUtils.writeStringToFile(broken, "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
			+ "<xsl:template match=\"/\"><xsl:value-of/></xsl:template></xsl:stylesheet>", StandardCharsets.UTF_8);
		assertThrows(IOException.class, () -> TransformerHelper.transform(xml, broken, new File(dir, "out/y.csv"), null));
	}

	@Test
	public void exportsMessagesAsPdfAndCsv() throws Exception {
		Message grouped = stored("data_export-1", "9001", "01", "message_1.xml", demo("e-1", "Erste"), "message_2.xml", demo("e-2", "Zweite"));
		Message elm = stored("data_export-2", "elm", "qst", "TaxAtSource_1.xml", tax("D-1", "Anna"));
		Message mixed = stored("data_export-3", "elm", "la", "TaxDeclaration_1_SPLT.xml", tax("D-1", "Anna"), "TaxDeclaration_2_SPLT.xml",
			tax("D-2", "Beat"), "TaxDeclaration_3_MIXD.xml", tax("D-3", "Carla"));
		newCall();
		MailboxService mailboxService = component("mailboxService");
		assertEquals(2, mailboxService.exportMessages(Arrays.asList(grouped, mixed), "de"));
		assertEquals(1, mailboxService.exportCsvMessages(Arrays.asList(elm), "de"));
		newCall();

		// the demo type is split on export (message-process.xml)
		assertEquals(Arrays.asList("pdfmessage_1.pdf", "pdfmessage_2.pdf"), exported("data_export-1"));
		assertEquals(Arrays.asList("csvmessage.csv"), exported("data_export-2"));
		// ELM is always split; the mixed declaration is not rendered and not exported
		assertEquals(Arrays.asList("pdfmessage_1_SPLT.pdf", "pdfmessage_2_SPLT.pdf"), exported("data_export-3"));
		File csv = new File("config/interface/exported").listFiles((d, n) -> n.contains("data_export-2" + RUN))[0];
		assertTrue(FileUtils.readFileToString(csv, StandardCharsets.UTF_8).contains("D-1;" + TODAY + ";Anna"));
		for (Message message : Arrays.asList(grouped, elm, mixed)) {
			Message stored = ((MessageRepository) component("messageRepository")).findById(message.getId());
			assertEquals(Message.MessageState.EXPORT.getCode(), stored.getCurrentState());
			assertEquals(new File("config/interface/deleted").getAbsolutePath(), stored.getFolder());
			assertTrue(stored.getMessageLocation().isFile());
			assertEquals(1, stored.getAuditTrail().size());
		}
	}

	/** the names of the exported files of a message without their date, subject and random prefix */
	private static List<String> exported(String name) {
		String prefix = "^\\d{4}_\\d\\d_\\d\\d_\\d\\d_\\d\\d_Bericht_" + name + RUN + "_-?\\d+_";
		return Arrays.stream(new File("config/interface/exported").list()).filter(n -> n.contains(name + RUN)).map(n -> n.replaceFirst(prefix, ""))
			.sorted().collect(Collectors.toList());
	}

	@Test
	public void makesPdfAndCsvToViewAndTellsWhetherAStylesheetExists() throws Exception {
		Message demo = stored("data_view-1", "9001", "01", "message.xml", demo("v-1", "Ansicht"));
		Message qst = stored("data_view-2", "elm", "qst", "TaxAtSource_1.xml", tax("D-1", "Anna"));
		Message la = stored("data_view-3", "elm", "la", "TaxDeclaration_1.xml", tax("D-1", "Anna"));
		Message report = stored("data_view-4", "9002", "01", "message.xml", "<report xmlns=\"http://www.example.org/xmlns/report/1\"/>");
		MailboxService mailboxService = component("mailboxService");
		assertTrue(text(mailboxService.generatePdfToPrint(demo, "de"), 1).contains("Ansicht"));
		assertTrue(FileUtils.readFileToString(new File(mailboxService.generateCsv(qst, "de"), "csvmessage.csv"), StandardCharsets.UTF_8).contains("Anna"));
		assertEquals(0, demo.getCurrentState());

		User user = new User();
		user.setDefaultLanguage("de");
		assertTrue(mailboxService.hasFoXsltFile(demo, user));
		assertTrue(mailboxService.hasFoXsltFile(la, user));
		assertFalse(mailboxService.hasFoXsltFile(report, user));
		assertTrue(mailboxService.hasCsvXsltFile(qst, user));
		assertFalse(mailboxService.hasCsvXsltFile(la, user));
		assertFalse(mailboxService.hasCsvXsltFile(demo, user));
	}

	@Test
	public void printsMessagesAsPostScriptOnA4() throws Exception {
		Message message = stored("data_print-1", "9001", "01", "message.xml", demo("p-1", "Druck"));
		// a message of a type without a print stylesheet fails alone
		Message report = stored("data_print-2", "9002", "01", "message.xml", "<report xmlns=\"http://www.example.org/xmlns/report/1\"/>");
		newCall();
		File printed = new File(dir, "printed.ps");
		List<Object> attributes = new ArrayList<>();
		DocPrintJob job = (DocPrintJob) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { DocPrintJob.class }, (proxy, method, args) -> {
			if (method.getName().equals("print")) {
				try (InputStream in = (InputStream) ((Doc) args[0]).getPrintData()) {
					FileUtils.copyInputStreamToFile(in, printed);
				}
				attributes.addAll(Arrays.asList(((AttributeSet) args[1]).toArray()));
			}
			return null;
		});
		PrintService printer = (PrintService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PrintService.class },
			(proxy, method, args) -> method.getName().equals("createPrintJob") ? job : null);

		MailboxService mailboxService = component("mailboxService");
		MessageRepository messageRepository = component("messageRepository");
		assertEquals(1, mailboxService.printMessages(Arrays.asList(messageRepository.findById(report.getId()), messageRepository.findById(message.getId())), "de", printer));
		assertTrue(FileUtils.readFileToString(printed, StandardCharsets.ISO_8859_1).startsWith("%!PS"));
		assertEquals(Arrays.asList(MediaSizeName.ISO_A4), attributes);
		newCall();
		Message stored = ((MessageRepository) component("messageRepository")).findById(message.getId());
		assertEquals(Message.MessageState.PRINT.getCode(), stored.getCurrentState());
		assertEquals(new File("config/interface/deleted").getAbsolutePath(), stored.getFolder());
	}
}
