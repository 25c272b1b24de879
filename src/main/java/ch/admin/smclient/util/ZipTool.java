package ch.admin.smclient.util;

import ch.admin.smclient.service.StatusCode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jboss.seam.log.Log;
import org.jboss.seam.log.Logging;

@SuppressWarnings("unchecked")
// for the commons lib which use raw types for collection.
public class ZipTool {

	private static final Log log = Logging.getLog(ZipTool.class);

	public static final String DATA_FILE_PREFIX = "data_";
	public static final String ENVL_FILE_PREFIX = "envl_";

	public static final String ATTACHMENT_DIR = "attachments";

	private static final SecureRandom random = new SecureRandom();

	private static final String tmpdir = System.getProperty("java.io.tmpdir");

	/**
	 * Use when you want the zip folder to contain more file then the xml
	 * message
	 * 
	 * @param zipFile
	 * @param folder
	 * @param overwrite
	 * @param files
	 * @return
	 * @throws IOException
	 */
	public static File addFilesToZip(final File zipFile, final String folder, final boolean overwrite, final File... files) throws IOException {
		return addOrRemoveFilesToZip(zipFile, folder, overwrite, null, null, files);
	}

	/**
	 * This rewrites the zip through a temporary copy. Entries named in files (when overwrite is
	 * set) and entries whose suffix is in toDelete are left out. Removed entries are saved next to
	 * invalidZipFile, and the new files are appended at the end. An exception during the rewrite
	 * puts the original zip back and is thrown on as an IOException.
	 */
	private static File addOrRemoveFilesToZip(final File zipFile, String folder, final boolean overwrite, final List<String> toDelete, final File invalidZipFile,
			final File... files) throws IOException {

		File tempFile = File.createTempFile(zipFile.getName(), ".zip");

		ZipArchiveInputStream zin = null;
		ZipArchiveOutputStream out = null;

		FileOutputStream invalidFileOS = null;

		List<String> names = new ArrayList<String>(files.length);
		for (File file : files) {
			names.add(file.getName());
		}

		if (StringUtils.isNotBlank(folder) && !folder.endsWith("/")) {
			folder = folder + "/";
		}

		// createTempFile already created the file, and moveFile refuses an existing
		// destination, so the file is deleted first.
		FileUtils.forceDelete(tempFile);
		FileUtils.moveFile(zipFile, tempFile);

		try {
			zin = new ZipArchiveInputStream(new FileInputStream(tempFile));
			out = new ZipArchiveOutputStream(new FileOutputStream(zipFile));

			ZipArchiveEntry entry = zin.getNextZipEntry();
			while (entry != null) {
				String name = entry.getName();
				String suffix = getMessageSuffix(name);
				// Operator precedence makes this (overwrite && names.contains(name)) || removed.
				// names holds bare file names, so only entries at the archive root can be
				// replaced.
				if (overwrite && names.contains(name) || shouldBeRemoved(toDelete, suffix)) {
					if (shouldBeRemoved(toDelete, suffix)) {

						// removed entries are stored in a folder next to the
						// invalid zip

						File invalidDir = getInvalidDir(invalidZipFile, zipFile, suffix);

						File invalidFile = new File(invalidDir, name);
						// Entry names containing "../" could resolve outside invalidDir. Such
						// entries are neither saved there nor copied to the new zip.
						if (isInsideDirectory(invalidDir, invalidFile)) {
							invalidFileOS = FileUtils.openOutputStream(invalidFile);
							// zin is positioned on the current entry, so this copies just that
							// entry's bytes.
							IOUtils.copy(zin, invalidFileOS);

							IOUtils.closeQuietly(invalidFileOS);
						} else {
							log.debug("skipping entry outside {0}: {1}", invalidDir, name);
						}
					}

					entry = zin.getNextZipEntry();
				} else {
					copyZipEntry(zin, out, name);
					entry = zin.getNextZipEntry();
				}
			}

			// Add the files last so they are at the end of the zip.
			for (File f : files) {

				InputStream in = new BufferedInputStream(new FileInputStream(f));
				try {
					out.putArchiveEntry(new ZipArchiveEntry(folder + f.getName()));
					IOUtils.copy(in, out);
					out.closeArchiveEntry();
				} finally {
					IOUtils.closeQuietly(in);
				}
			}

		} catch (Exception e) {
			log.debug("logging real exception", e);
			// The partial zip is dropped and the original, moved to the temporary file, is put
			// back in its place.
			IOUtils.closeQuietly(zin);
			IOUtils.closeQuietly(out);
			FileUtils.deleteQuietly(zipFile);
			FileUtils.moveFile(tempFile, zipFile);
			throw new IOException("could not rewrite " + zipFile, e);
		}

		finally {
			IOUtils.closeQuietly(zin);
			IOUtils.closeQuietly(out);
		}
		// The moved original is deleted only after a successful rewrite.
		FileUtils.forceDelete(tempFile);

		return zipFile;
	}

	private static boolean isInsideDirectory(final File dir, final File file) throws IOException {
		String basePath = dir.getCanonicalPath();
		// The separator is appended so that a sibling such as "/tmp/inv2" is not accepted for base
		// "/tmp/inv".
		return file.getCanonicalPath().startsWith(basePath + File.separator);
	}

	private static boolean shouldBeRemoved(final List<String> toDelete, final String suffix) {
		return toDelete != null && toDelete.contains(suffix);
	}

	private static File getInvalidDir(final File invalidZipFile, final File zipFile, final String suffix) {
		// For example, invalidZipFile "batch.zip" with suffix "_42" gives the directory "batch_42"
		// beside it. mkdir creates only that last level.
		String filename = FilenameUtils.getBaseName(invalidZipFile.getName()) + suffix;
		File dir = new File(invalidZipFile.getParentFile(), filename);
		if (!dir.exists()) {
			dir.mkdir();
		}
		return dir;
	}

	/**
	 * Copies the current entry of zin into out under the given name.
	 * 
	 * @param zin
	 * @param out
	 * @param name
	 * @throws IOException
	 */
	public static void copyZipEntry(final ZipArchiveInputStream zin, final ZipArchiveOutputStream out, final String name) throws IOException {
		// A fresh entry is created, so only the name and content carry over from the source entry.
		out.putArchiveEntry(new ZipArchiveEntry(name));
		IOUtils.copy(zin, out);
		out.closeArchiveEntry();

	}

	/**
	 * Add new file(s) to existing zipfiles. See addOrRemoveFilesToZip()
	 * 
	 * @param zipFile
	 *            the zip file you want the new files added to
	 * @param files
	 *            new files you want added to the zip, never overwrite existing
	 *            files
	 * @return the zipFile
	 * @throws IOException
	 */
	public static File addFilesToZip(final File zipFile, final File... files) throws IOException {
		return addFilesToZip(zipFile, "", false, files);
	}

	/**
	 * Add new file(s) to existing zipfiles. See addOrRemoveFilesToZip()
	 * 
	 * @param zipFile
	 *            the zip file you want the new files added to
	 * @param files
	 *            new files you want added to the zip
	 * @param overwrite
	 *            when overwrite is true and the messageFiles contains a file
	 *            with the same name in the zip then this is overwritten
	 * @return the zipFile
	 * @throws IOException
	 */
	public static File addFilesToZip(final File zipFile, final boolean overwrite, final File... files) throws IOException {
		return addFilesToZip(zipFile, "", overwrite, files);
	}

	/**
	 * baseDir must be a prefix of each file's absolute path, and the entry name is the remainder.
	 * For example, base "/tmp/M5" and file "/tmp/M5/a/b.xml" give "a/b.xml". Files that do not
	 * exist are skipped.
	 */
	public static void createZipFile(final File newZip, final List<File> files, final String baseDir) throws IOException {
		if (baseDir == null) {
			throw new IOException("Base directory can't be null");
		}
		if (!newZip.exists()) {
			newZip.createNewFile();
		}
		ZipArchiveOutputStream zOut = null;
		try {
			zOut = new ZipArchiveOutputStream(new FileOutputStream(newZip));
			for (File f : files) {

				if (!f.exists()) {
					continue;
				}

				InputStream in = new BufferedInputStream(new FileInputStream(f));
				try {
					String absolutePath = f.getAbsolutePath();
					String name = absolutePath.substring(baseDir.length());
					if (name.startsWith(File.separator)) {
						name = name.substring(1);
					}
					// Backslashes become "/" so entry names use zip separators on every platform.
					String entryName = new String(name.replaceAll("\\\\", "/").getBytes("UTF8"), "UTF8");
					log.debug("createZipFile() after replace:" + entryName);
					zOut.putArchiveEntry(new ZipArchiveEntry(entryName));
					IOUtils.copy(in, zOut);
					zOut.closeArchiveEntry();
				} finally {
					IOUtils.closeQuietly(in);
				}
			}
		} finally {
			IOUtils.closeQuietly(zOut);
		}
	}

	/**
	 * creates a zip file of the same name of the directory under the parent
	 * directory. At the end it removes the original directory.
	 * 
	 * @param directory
	 * @return
	 * @throws IOException
	 */
	public static File zipDirectory(final File directory) throws IOException {
		File newZip = new File(directory.getParentFile(), directory.getName() + ".zip");
		// The files inside its subdirectories are listed too; a subdirectory itself is no entry.
		List<File> files = new ArrayList<File>(FileUtils.listFiles(directory, null, true));
		createZipFile(newZip, files, directory.getAbsolutePath());
		// The directory is removed only after the zip has been written successfully.
		FileUtils.forceDelete(directory);
		return newZip;
	}

	public static List<String> getAttachmentEntries(final File zipFile, final String messageEntryName) throws IOException {
		ZipFile zip = new ZipFile(zipFile);
		log.debug("getAttachmentEntries(): encoding " + zip.getEncoding());
		String entrySuffix = "";
		if (messageEntryName != null) {
			entrySuffix = getMessageSuffix(messageEntryName);
		}
		List<String> result = new ArrayList<String>();
		try {
			Enumeration<? extends ZipArchiveEntry> entries = zip.getEntries();
			while (entries.hasMoreElements()) {
				ZipArchiveEntry entry = entries.nextElement();
				String entryName = new String(entry.getName().getBytes("UTF8"), "UTF8");
				// Attachments are matched by substring. For example, message "data_42.xml" has
				// suffix "_42" and selects names containing "attachments_42". A null message
				// selects every entry containing "attachments".
				if (entryName.indexOf(ATTACHMENT_DIR + entrySuffix) != -1 && !entry.isDirectory()) {
					log.debug("getAttachmentEntries(): " + entryName);
					result.add(entryName);
				}
			}
		} finally {
			ZipFile.closeQuietly(zip);
		}
		return result;
	}

	/**
	 * The suffix runs from the first "_" up to the last ".xml", or to the end of the name. For
	 * example, "data_42.xml" gives "_42", "envl_7_a.xml" gives "_7_a", and "msg.xml" gives "". A
	 * ".xml" at index 0 is treated as absent.
	 */
	public static String getMessageSuffix(final String messageEntryName) {
		int toIndex = messageEntryName.lastIndexOf(".xml");
		toIndex = toIndex > 0 ? toIndex : messageEntryName.length();
		int fromIndex = messageEntryName.indexOf("_");
		return fromIndex != -1 ? messageEntryName.substring(fromIndex, toIndex) : "";
	}

	public static List<String> getAttachmentEntries(final File zipFile) throws IOException {
		return getAttachmentEntries(zipFile, null);
	}

	/**
	 * Returns the name of the entry that contains the string
	 * 
	 * @param zipFile
	 * @param name
	 * @return
	 * @throws IOException
	 */
	public static String getEntry(final File zipFile, final String name) throws IOException {

		ZipArchiveEntry entry = getZipEntry(zipFile, name);
		if (entry != null) {
			return new String(entry.getName().getBytes("UTF8"), "UTF8");

		} else {
			return null;
		}
	}

	/**
	 * Returns the first non-attachment entry whose name contains the string
	 * 
	 * @param zipFile
	 * @param name
	 * @return
	 * @throws IOException
	 */
	public static ZipArchiveEntry getZipEntry(final File zipFile, final String name) throws IOException {
		ZipFile zip = new ZipFile(zipFile);

		try {
			Enumeration<? extends ZipArchiveEntry> entries = zip.getEntries();
			while (entries.hasMoreElements()) {
				ZipArchiveEntry entry = entries.nextElement();
				String entryName = new String(entry.getName().getBytes("UTF8"), "UTF8");
				// The first entry in archive order wins, and attachments are never returned.
				if (entryName.indexOf(ATTACHMENT_DIR) == -1 && entryName.indexOf(name) != -1) {
					log.debug("getEntry():" + entryName);
					return entry;
				}
			}
			return null;
		} finally {
			ZipFile.closeQuietly(zip);
		}
	}

	/**
	 * @param zipFile
	 * @param name
	 * @return
	 * @throws IOException
	 */
	public static long getEntrySize(final File zipFile, final String name) throws IOException {
		// For a non-zip, the whole file length is reported; a missing entry counts as 0.
		if (!isZipFile(zipFile)) {
			return zipFile.length();
		}
		ZipArchiveEntry entry = getZipEntry(zipFile, name);
		if (entry == null) {
			return 0L;
		}
		return entry.getSize();
	}

	/**
	 * Unzip zipFile into location.
	 * 
	 * @param zipFile
	 * @param location
	 * @throws IOException
	 */
	public static void extractZip(final File zipFile, final File location) throws IOException {
		ZipFile zip = new ZipFile(zipFile);
		try {
			String basePath = location.getCanonicalPath();
			Enumeration<? extends ZipArchiveEntry> entries = zip.getEntries();
			while (entries.hasMoreElements()) {
				ZipArchiveEntry entry = entries.nextElement();
				File file = new File(location, entry.getName());
				// reject entries that would end up outside the target directory
				String filePath = file.getCanonicalPath();
				// The base itself is allowed, e.g. for an entry "./". The first escaping entry
				// aborts extraction, and entries already written stay on disk.
				if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
					throw new IOException("Zip entry outside target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					if (!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}

					FileOutputStream fos = new FileOutputStream(file);
					try {
						IOUtils.copy(zip.getInputStream(entry), fos);
					} finally {
						IOUtils.closeQuietly(fos);
					}
				}
			}
		} finally {
			ZipFile.closeQuietly(zip);
		}
	}

	private static File getTempFileName(final String suffix) {
		return getTempFileName(new File(tmpdir), suffix);
	}

	private static File getTempFileName(final File dir, final String suffix) {
		long n = random.nextLong();
		// The name is "M", a random number, then the suffix, e.g. "M8123_x". The file is not
		// created here.
		return new File(dir, "M" + Long.toString(Math.abs(n)) + suffix);

	}

	public static String getMessageNamePrefix(final String name) {
		// For example, name "_msg.xml" gives "data_8123_msg.xml", which getNameWithoutPrefix
		// reduces again.
		return DATA_FILE_PREFIX + Math.abs(random.nextLong()) + name;
	}

	public static File createTempDir(final String suffix) throws IOException {
		File tmp = getTempFileName(suffix);
		FileUtils.forceMkdir(tmp);
		return tmp;
	}

	/**
	 * 
	 * @param originalName
	 * @param newExtension
	 *            with dot. like .zip
	 * @return
	 */
	public static String changeExtension(final String originalName, final String newExtension) {
		// Only the last extension is replaced: "a.tar.gz" with ".zip" gives "a.tar.zip", and a
		// name with no dot just gets the extension appended.
		int lastDot = originalName.lastIndexOf(".");
		if (lastDot != -1) {
			return originalName.substring(0, lastDot) + newExtension;
		} else {
			return originalName + newExtension;
		}
	}

	public static String getNameWithoutPrefix(final String filename, final String prefix, final String newExtension) {
		String name = changeExtension(filename, newExtension);
		// prefix is used as a regex. For example, "data_8123_msg.xml" with prefix "data_" and
		// ".zip" gives "msg.zip".
		name = name.replaceAll(prefix + "\\d*_", "");

		return name;
	}

	/**
	 * Filter the zip file to remove the given invalid messages. The removed
	 * entries are stored in folders named after the zip and the message
	 * suffix inside invalidFolder.
	 * 
	 * @param messageLocation
	 *            the zip file to filter
	 * @param invalidFolder
	 *            folder receiving the removed entries
	 * @param invalidMessages
	 *            names of the invalid messages; replaced by their suffixes
	 */
	public static File removeFilesFromZip(final File messageLocation, final File invalidFolder, final List<String> invalidMessages) throws IOException {

		File invalidZip = new File(invalidFolder, messageLocation.getName());

		// The caller's list is overwritten in place with the suffixes, so it must be mutable.
		for (int i = 0; i < invalidMessages.size(); i++) {
			String invalidMessage = invalidMessages.get(i);
			invalidMessage = getMessageSuffix(invalidMessage);
			invalidMessages.set(i, invalidMessage);
		}

		log.debug("removing files {0} from {1}", invalidMessages, messageLocation);

		// No files and no folder are passed, so this only removes entries.
		return addOrRemoveFilesToZip(messageLocation, null, false, invalidMessages, invalidZip);
	}

	public static boolean isGroupedMessage(final File messageLocation) throws IOException {
		return hasMoreFileThan(1, messageLocation);
	}

	public static boolean isElmMessage(final File messageLocation) throws IOException {

		if (!isZipFile(messageLocation)) {
			return false;
		}
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(messageLocation);

			Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();

			while (entries.hasMoreElements()) {
				ZipArchiveEntry zipArchiveEntry = entries.nextElement();
				if (isMatch(zipArchiveEntry, "Tax")) {
					return true;

				}
			}
			return false;

		} finally {
			ZipFile.closeQuietly(zipFile);
		}
	}

	/**
	 * Counts the message entries of the zip, stopping once more than number
	 * are found.
	 * 
	 * @param number
	 * @param messageLocation
	 * @return
	 * @throws IOException
	 */
	public static boolean hasMoreFileThan(final int number, final File messageLocation) throws IOException {

		if (!isZipFile(messageLocation)) {
			return false;
		}

		ZipFile zipFile = new ZipFile(messageLocation);
		try {
			Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();

			int count = 0;
			// The loop stops as soon as the count exceeds number. Matching entries start with the
			// message name or "Tax", in any case, and lie outside attachments.
			while (entries.hasMoreElements() && count <= number) {
				ZipArchiveEntry zipArchiveEntry = entries.nextElement();
				if (isMatch(zipArchiveEntry, StatusCode.MessageType.MESSAGE_XML_NAME.getFileNameNoSuffix()) || isMatch(zipArchiveEntry, "Tax")) {
					count++;
				}
			}
			return count > number;
		} finally {
			ZipFile.closeQuietly(zipFile);
		}
	}

	public static boolean isZipFile(final File messageLocation) {
		// This is decided by the extension alone, case-insensitively; the content is not checked.
		return FilenameUtils.getExtension(messageLocation.getName()).equalsIgnoreCase("zip");
	}

	private static boolean isMatch(final ZipArchiveEntry zipArchiveEntry, final String startWithFilter) {
		// The prefix test ignores case, but the attachment test is case-sensitive and matches
		// anywhere in the name.
		return zipArchiveEntry.getName().toLowerCase().startsWith(startWithFilter.toLowerCase()) && !zipArchiveEntry.getName().contains(ATTACHMENT_DIR);
	}

	/**
	 * Sums the sizes of all non-attachment entries whose name starts with
	 * startWithFilter
	 * 
	 * @param messageLocation
	 * @param startWithFilter
	 * @return
	 * @throws IOException
	 */
	public static long getAllEntrySize(final File messageLocation, final String startWithFilter) throws IOException {
		if (!isZipFile(messageLocation)) {
			return messageLocation.length();
		}

		ZipFile zip = new ZipFile(messageLocation);
		try {

			long result = 0L;
			Enumeration<ZipArchiveEntry> entries = zip.getEntries();
			while (entries.hasMoreElements()) {
				ZipArchiveEntry zipArchiveEntry = entries.nextElement();
				if (isMatch(zipArchiveEntry, startWithFilter)) {

					result += zipArchiveEntry.getSize();
				}
			}
			return result;
		} finally {
			ZipFile.closeQuietly(zip);
		}
	}

	public static boolean isXMLMessageSizeBiggerThan(final long sizeInKB, final File messageLocation) throws IOException {
		// KB means 1024 bytes, e.g. 10 gives 10240.
		long sizeInB = sizeInKB * 1024;
		if (!isZipFile(messageLocation)) {
			return messageLocation.length() > sizeInB;
		}

		ZipFile zip = new ZipFile(messageLocation);
		try {

			long result = 0L;
			Enumeration<ZipArchiveEntry> entries = zip.getEntries();
			// Summing stops once the total exceeds the limit, since the answer is already known.
			while (entries.hasMoreElements() && result <= sizeInB) {
				ZipArchiveEntry zipArchiveEntry = entries.nextElement();
				if (isMatch(zipArchiveEntry, StatusCode.MessageType.MESSAGE_XML_NAME.getFileNameNoSuffix()) || isMatch(zipArchiveEntry, "Tax")) {
					result += zipArchiveEntry.getSize();
				}
			}
			return result > sizeInB;
		} finally {
			ZipFile.closeQuietly(zip);
		}
	}

	public static boolean isEnvelope(final File file) {
		String filenameLower = file.getName().toLowerCase();
		// Both the "envl_" prefix and the ".xml" ending are checked without regard to case.
		return filenameLower.startsWith(ENVL_FILE_PREFIX) && file.getName().toLowerCase().endsWith(".xml");
	}
}
