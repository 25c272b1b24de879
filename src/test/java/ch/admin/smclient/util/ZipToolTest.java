/*
 * Exercises the static ZipTool helpers on archives built in a JUnit temporary directory. The tests
 * cover adding, replacing and extracting entries, zipping a folder, and moving invalid grouped
 * messages out. They also cover leaving a damaged archive untouched when its rewrite fails, and
 * telling grouped and ELM messages apart by their entries and sizes.
 */
package ch.admin.smclient.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ZipToolTest {
	@TempDir
	File dir;

	/**
	 * Writes the content with commons-io, which creates missing parent folders, so names such as
	 * msg/attachments/b.pdf work.
	 */
	private File file(String name, String content) throws IOException {
		File file = new File(dir, name);
		FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
		return file;
	}

	/**
	 * Passing the temporary directory as the base path gives entries their bare names, such as
	 * message.xml.
	 */
	private File zip(String name, File... files) throws IOException {
		File zip = new File(dir, name);
		ZipTool.createZipFile(zip, Arrays.asList(files), dir.getAbsolutePath());
		return zip;
	}

	@Test
	public void addsReplacesAndExtractsEntries() throws IOException {
		File zip = zip("data_1.zip", file("message.xml", "<old/>"));
		File replacement = new File(dir, "new");
		FileUtils.writeStringToFile(new File(replacement, "message.xml"), "<new/>", StandardCharsets.UTF_8);
		// The added file has the same name as the existing entry, and with true the later
		// extraction reads <new/>, so that entry is replaced.
		ZipTool.addFilesToZip(zip, true, new File(replacement, "message.xml"));
		ZipTool.addFilesToZip(zip, ZipTool.ATTACHMENT_DIR, false, file("a.pdf", "pdf"));

		// Only entries under the attachments folder are listed, so message.xml is left out.
		assertEquals(Arrays.asList("attachments/a.pdf"), ZipTool.getAttachmentEntries(zip));
		File out = new File(dir, "out");
		ZipTool.extractZip(zip, out);
		assertEquals("<new/>", FileUtils.readFileToString(new File(out, "message.xml"), StandardCharsets.UTF_8));
		assertEquals("pdf", FileUtils.readFileToString(new File(out, "attachments/a.pdf"), StandardCharsets.UTF_8));

		// a directory with a subfolder
		file("msg/message.xml", "<m/>");
		file("msg/attachments/b.pdf", "b");
		File zipped = ZipTool.zipDirectory(new File(dir, "msg"));
		// getEntry takes a name prefix and returns the full entry name; the zipped folder's own
		// name is not part of the entry names.
		assertEquals("message.xml", ZipTool.getEntry(zipped, "message"));
		assertEquals(Arrays.asList("attachments/b.pdf"), ZipTool.getAttachmentEntries(zipped));
	}

	@Test
	public void removesInvalidMessagesIntoTheirFolder() throws IOException {
		File zip = zip("data_2.zip", file("message_1.xml", "<a/>"), file("message_2.xml", "<b/>"));
		File invalid = new File(dir, "invalid");
		invalid.mkdirs();
		List<String> invalidMessages = new ArrayList<String>(Arrays.asList("message_2.xml"));
		ZipTool.removeFilesFromZip(zip, invalid, invalidMessages);

		assertEquals("message_1.xml", ZipTool.getEntry(zip, "message"));
		assertFalse(ZipTool.isGroupedMessage(zip));
		// The invalid message lands in a folder named from the archive's base name data_2 and the
		// message's suffix 2, and the archive keeps one message, so it no longer counts as
		// grouped.
		assertTrue(new File(invalid, "data_2_2/message_2.xml").isFile());
	}

	@Test
	public void failsAndKeepsTheArchiveWhenItsRewriteFails() throws IOException {
		StringBuilder content = new StringBuilder();
		Random random = new Random(1);
		// Seeded random hex compresses poorly, so the entry runs well past byte 200 and the cut
		// lands inside its data.
		while (content.length() < 2000) {
			content.append(Long.toHexString(random.nextLong()));
		}
		// an archive cut short in its entry
		byte[] cut = Arrays.copyOf(FileUtils.readFileToByteArray(zip("data_3.zip", file("message.xml", content.toString()))), 200);
		File zip = new File(dir, "data_3.zip");
		FileUtils.writeByteArrayToFile(zip, cut);

		assertThrows(IOException.class, () -> ZipTool.addFilesToZip(zip, file("a.pdf", "pdf")));
		// Byte-for-byte equality shows the failed rewrite left the cut archive as it was.
		assertArrayEquals(cut, FileUtils.readFileToByteArray(zip));
	}

	@Test
	public void detectsGroupedAndElmMessagesAndSizes() throws IOException {
		File grouped = zip("grouped.zip", file("message_1.xml", "<a/>"), file("message_2.xml", "<bb/>"));
		File elm = zip("elm.zip", file("TaxDeclaration.xml", "<tax/>"));
		File plain = file("message.xml", "<x/>");

		assertTrue(ZipTool.isGroupedMessage(grouped));
		assertFalse(ZipTool.isElmMessage(grouped));
		assertTrue(ZipTool.isElmMessage(elm));
		assertFalse(ZipTool.isGroupedMessage(elm));
		// The two message entries hold 4 and 5 bytes, so together they give 9.
		assertEquals(9, ZipTool.getAllEntrySize(grouped, "message"));
		assertEquals(5, ZipTool.getEntrySize(grouped, "message_2"));
		// A plain XML file that is no archive is measured directly: <x/> is 4 bytes.
		assertEquals(4, ZipTool.getEntrySize(plain, "message"));
		// 9 bytes count as bigger than 0 but not bigger than 1, so this limit is not given in
		// bytes.
		assertFalse(ZipTool.isXMLMessageSizeBiggerThan(1, grouped));
		assertTrue(ZipTool.isXMLMessageSizeBiggerThan(0, grouped));
	}
}
