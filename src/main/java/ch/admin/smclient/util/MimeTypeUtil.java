/*
 * Detects MIME types from stream content and from file names with the mime-util library, and
 * compares the two. The static initializer limits the encodings the text detector may guess, then
 * calls init(), which registers the magic-number detector and an XML text handler. Each
 * registration is guarded, so the constructor can call init() again without adding duplicates.
 * Content types come from MimeUtil, name types from a shared extension detector, and both feed
 * either determainMostSpecificType or an intersection check.
 */
package ch.admin.smclient.util;

import eu.medsea.mimeutil.MimeException;
import eu.medsea.mimeutil.MimeType;
import eu.medsea.mimeutil.MimeUtil;
import eu.medsea.mimeutil.MimeUtil2;
import eu.medsea.mimeutil.TextMimeDetector;
import eu.medsea.mimeutil.detector.ExtensionMimeDetector;
import eu.medsea.mimeutil.handler.TextMimeHandler;
import eu.medsea.util.EncodingGuesser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;

/**
 * Utility class wrapping default mime util calls via convenience methods
 * 
 * 
 */
public class MimeTypeUtil {
	private static final XmlMimeTypeHandler XML_MIME_TYPE_HANDLER = new XmlMimeTypeHandler();
	private static final ExtensionMimeDetector EXTENSION_MIME_DETECTOR = new ExtensionMimeDetector();
	static {
		// Add the supported encodings.
		Set<String> encodings = new TreeSet<String>();
		encodings.add("UTF-8");
		encodings.add("ASCII");
		encodings.add("ISO-8859-1");
		// The platform default encoding is added as well; the TreeSet keeps it once if it equals
		// one of the three named encodings.
		encodings.add(EncodingGuesser.getDefaultEncoding());
		EncodingGuesser.setSupportedEncodings(encodings);

		// Add a mime type detector.
		init();
	}

	private static void init() {
		String magicMime = "eu.medsea.mimeutil.detector.MagicMimeMimeDetector";
		// Looking the detector up by class name first keeps repeated init() calls from registering
		// it twice.
		if (MimeUtil.getMimeDetector(magicMime) == null) {
			MimeUtil.registerMimeDetector(magicMime);
		}

		registerTextHandler(XML_MIME_TYPE_HANDLER);
	}

	private static Collection getMimeTypesFromFileName(String fileName) throws MimeException {
		return EXTENSION_MIME_DETECTOR.getMimeTypesFileName(fileName);
	}

	/**
	 * Runs init() again, although the static initializer already does so.
	 */
	public MimeTypeUtil() {
		init();
	}

	
	/**
	 * Registers the handler unless it is already registered
	 * 
	 * @param handler
	 */
	private static void registerTextHandler(TextMimeHandler handler) {
		// The same static handler instance is always passed in, so the contains check lets it be
		// registered only once.
		if (!TextMimeDetector.getRegisteredTextMimeHandlers().contains(handler)) {
			TextMimeDetector.registerTextMimeHandler(handler);
		}
	}

	/**
	 * multiple mimetypes match - returns the more specific
	 * 
	 * @param in
	 * @return
	 */
	public static String getMostSpecificMimeType(InputStream in) {
		Collection mimeTypes = MimeUtil.getMimeTypes(in);
		// The stream variant always reduces the result to the subtype.
		return determainMostSpecificType(mimeTypes, true);
	}

	public static String getMostSpecificMimeType(String fileName, boolean subTypeOnly) {
		Collection mimeTypes = getMimeTypesFromFileName(fileName);
		return determainMostSpecificType(mimeTypes, subTypeOnly);
	}

	public static String getMostSpecificMimeType(String fileName) {
		return getMostSpecificMimeType(fileName, true);
	}

	private static String determainMostSpecificType(Collection<MimeType> mimeTypes, boolean subTypeOnly) {
		MimeType mostSpecificMimeType = MimeUtil.getMostSpecificMimeType(mimeTypes);
		if (subTypeOnly) {
			// For a most specific type of text/xml this returns "xml"; otherwise it returns the
			// full "text/xml".
			return mostSpecificMimeType.getSubType();
		}
		return mostSpecificMimeType.toString();
	}

	/**
	 * @param file
	 * @param name
	 * @return
	 * @throws FileNotFoundException
	 */
	public static boolean checkFileExtendsionAgainstFileContent(File file, String name) throws FileNotFoundException {
		// The stream opened here is closed in the finally block even when detection throws.
		BufferedInputStream bin = new BufferedInputStream(new FileInputStream(file));
		try {
			return checkFileExtendsionAgainstFileContent(bin, name);
		} finally {
			IOUtils.closeQuietly(bin);
		}
	}

	/**
	 * @param in
	 * @param fileName
	 * @return true if extension detection is same for filename and content
	 */
	public static boolean checkFileExtendsionAgainstFileContent(InputStream in, String fileName) {
		InputStream stream = in;
		// The stream is wrapped so the detector can mark and reset it while it reads the leading
		// bytes.
		if (!in.markSupported()) {
			stream = new BufferedInputStream(in);
		}
		Collection streamMimeTypes = MimeUtil.getMimeTypes(stream);
		Collection<MimeType> fileMimeTypes = getMimeTypesFromFileName(fileName);
		Collection matches = CollectionUtils.intersection(streamMimeTypes, fileMimeTypes);
		// Both detectors can report the unknown type; removing it stops two unknown results from
		// counting as a match.
		matches.remove(MimeUtil2.UNKNOWN_MIME_TYPE);
		if (matches != null && matches.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
}
