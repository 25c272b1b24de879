/*
 * Reads message XML with dom4j from a file, a stream or the first matching entry of a zip archive,
 * then queries the document through Jaxen XPath. Every parse disables external entities first and
 * turns parse failures into IOException. Every query goes through the private findNode, which
 * binds the prefix "ns" to the namespace URI of the document's root element or of the starting
 * element, so the public expressions only match elements in that namespace.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.util.KeepDocumentElementHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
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
import org.apache.commons.lang.Validate;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.jaxen.JaxenException;
import org.jaxen.SimpleNamespaceContext;
import org.jaxen.XPath;
import org.jaxen.dom4j.Dom4jXPath;
import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;
import org.xml.sax.SAXException;

public class MessageParser {

	private static final String SENDER_ID_XPATH = "//ns:senderId";

	private static final LogProvider log = Logging
			.getLogProvider(MessageParser.class);

	/**
	 * A union, so a single-node lookup returns whichever of these four elements comes first in
	 * document order.
	 */
	public static final String HEADER_NODE_XPATH = "//ns:header | //ns:reportHeader | //ns:receipt | //ns:envelope";
	public static final String CONTENT_NODE_XPATH = "//ns:content | //ns:report";
	/**
	 * Matches attachment elements directly under header and those under header/extension.
	 */
	public static final String ATTACHMENT_NODES_XPATH = "//ns:header/ns:attachment | //ns:header/ns:extension/ns:attachment";

	public static Document parseMessageFromZipFile(File zipFile,
			StatusCode.MessageType type) throws IOException {
		return parseMessageFromZipFile(zipFile, type, false);
	}
	
	/**
	 * Scans entries in archive order and parses the first whose base name contains the type's
	 * suffix-less file name but not "attachments". The directory part is stripped first, so
	 * "x/attachments/a.xml" is judged only by "a.xml". Unless readAll is set, a
	 * KeepDocumentElementHandler with the keeper name "header" is installed as the reader's
	 * default handler.
	 */
	public static Document parseMessageFromZipFile(File zipFile,
			StatusCode.MessageType type, boolean readAll) throws IOException {

		// Closed in the outer finally, which also runs when the loop returns a document.
		ZipFile zip = new ZipFile(zipFile);
		try {
			SAXReader reader = new SAXReader();
			disableExternalEntities(reader);
			if(!readAll) {
				KeepDocumentElementHandler keepHeaderHandler = new KeepDocumentElementHandler();
				keepHeaderHandler.getKeepers().add("header");
				reader.setDefaultHandler(keepHeaderHandler);
			}
			reader.setStripWhitespaceText(true);
			reader.setMergeAdjacentText(true);

			for (Enumeration<? extends ZipArchiveEntry> entries = zip.getEntries(); entries
					.hasMoreElements();) {

				ZipArchiveEntry entry = entries.nextElement();

				String name = FilenameUtils.getName(entry.getName());
				if (StringUtils.contains(name, type.getFileNameNoSuffix())
						&& !StringUtils.contains(name, "attachments")) {
					InputStream inputStream = null;
					try {
						inputStream = zip.getInputStream(entry);
						// Returning here ends the scan, so any later matching entries are never
						// read.
						return reader.read(inputStream);
					} catch (DocumentException e) {
						throw new IOException("could not parse the message", e);
					} finally {
						IOUtils.closeQuietly(inputStream);
					}
				}
			}

		} finally {
			zip.close();
		}

		// Reached only when no entry name matched.
		throw new IOException("message zip file does not contain "
				+ type.getFileName());
	}

	static Document parseHeaderFromZipFile(File zipFile) throws IOException {
		return parseMessageFromZipFile(zipFile,
				StatusCode.MessageType.HEADER_XML_NAME);
	}

	/**
	 * Closes the given stream in every case, so callers must not use it afterwards; no keeper
	 * handler is set here, so the whole document is kept.
	 */
	public static Document parseMessage(InputStream inputStream)
			throws IOException {
		SAXReader reader = new SAXReader();
		reader.setStripWhitespaceText(true);
		reader.setMergeAdjacentText(true);
		Document doc = null;
		try {
			disableExternalEntities(reader);
			doc = reader.read(inputStream);
		} catch (DocumentException e) {
			throw new IOException("could not parse the message", e);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		return doc;
	}

	/**
	 * Prevents the parser from resolving external entities.
	 */
	private static void disableExternalEntities(SAXReader reader) throws IOException {
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			throw new IOException("could not configure the xml parser", e);
		}
	}

	/**
	 * The opened stream is closed inside parseMessage(InputStream), even when parsing fails.
	 */
	public static Document parseMessage(File messageLocation)
			throws IOException {
		InputStream inputStream = new BufferedInputStream(new FileInputStream(
				messageLocation));
		return parseMessage(inputStream);
	}

	/**
	 * Collects the pathFileName text of each ns:file child of every attachment element, in
	 * document order.
	 */
	static List<String> getAttachedFileList(Document parsedDocument)
			throws IOException {

		List<String> fileNames = new ArrayList<String>();

		List<Element> attachments = findNodes(parsedDocument,
				ATTACHMENT_NODES_XPATH);

		for (Element attachment : attachments) {
			// Here "ns" is bound to the attachment element's own namespace, not the root's.
			List<Element> paths = findNodes(attachment, "ns:file");
			for (Element pathElement : paths) {
				String path = new String(pathElement.elementText("pathFileName")
						.getBytes("UTF8"), "UTF8");
				log.debug("getAttachedFileList(): " + path);
				fileNames.add(path);

			}
		}

		return fileNames;

	}

	/**
	 * Validate throws IllegalArgumentException on a null document; the result is null when nothing
	 * matches.
	 */
	public static Node findNode(Document parsedMessage, String expression)
			throws IOException {
		Validate.notNull(parsedMessage);
		Namespace namespace = parsedMessage.getRootElement().getNamespace();
		return (Node) findNode(parsedMessage, expression, false, namespace);
	}

	public static List<Element> findNodes(Element element, String expression)
			throws IOException {
		Namespace namespace = element.getNamespace();
		return (List<Element>) findNode(element, expression, true, namespace);
	}

	static Element findNode(Element element, String expression)
			throws IOException {
		Namespace namespace = element.getNamespace();
		return (Element) findNode(element, expression, false, namespace);
	}

	public static Element findHeaderNode(Document parsedMessage)
			throws IOException {
		return (Element) findNode(parsedMessage, HEADER_NODE_XPATH);
	}

	public static Element findContentNode(Document parsedMessage)
			throws IOException {
		return (Element) findNode(parsedMessage, CONTENT_NODE_XPATH);
	}

	static List<Element> findNodes(Document parsedMessage, String expression)
			throws IOException {
		Namespace ns = parsedMessage.getRootElement().getNamespace();
		return (List<Element>) findNode(parsedMessage, expression, true, ns);
	}

	/**
	 * Builds a new XPath on every call. With all set it returns the list of every match, otherwise
	 * the first match or null. A JaxenException, for example from bad expression syntax, is
	 * rethrown as IOException.
	 */
	private static Object findNode(Object parsedMessage, String expression,
			boolean all, Namespace namespace) throws IOException {

		Map<String, String> map = new HashMap<String, String>();
		map.put("ns", namespace.getURI());
		Object result = null;

		try {
			XPath xpath = new Dom4jXPath(expression);
			xpath.setNamespaceContext(new SimpleNamespaceContext(map));
			if (all) {
				result = xpath.selectNodes(parsedMessage);
			} else {
				result = xpath.selectSingleNode(parsedMessage);
			}
			return result;
		} catch (JaxenException ex) {
			throw new IOException(ex);
		}
	}

	public static String getMessageClass(Document parsedEnvl)
			throws IOException {
		// Uses the first messageClass anywhere in the document and trims surrounding whitespace
		// from its text.
		Node msgClassNode = findNode(parsedEnvl, "//ns:messageClass");
		return StringUtils.trim(msgClassNode.getText());
	}

	public static String getErrorMessage(Document parsedReceipt)
			throws IOException {
		// Uses the first statusInfo element in the receipt, trimmed.
		Node n = findNode(parsedReceipt, "//ns:statusInfo");
		return StringUtils.trim(n.getText());
	}

}
