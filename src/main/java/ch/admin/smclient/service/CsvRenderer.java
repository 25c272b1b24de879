/*
 * Turns a received message, given as a plain XML file or a zip, into CSV by running an XSLT
 * stylesheet chosen per mandant, message type and locale. export2Csv rejects messages above the
 * print size limit, unpacks or copies the input into a fresh temp dir, then either transforms each
 * sub-message file into its own CSV in a csv subdirectory or transforms the single message file.
 * Each transform looks up its stylesheet through getCsvXslt, passes the receipt date as a
 * parameter, and reads the input through a SAX reader with external entities and external DTD
 * loading turned off. mergeFiles is a separate static helper that concatenates CSV files into one.
 * xsltFilesMap, keyed by XsltFileKey, is only handed out and replaced through its getter and
 * setter here.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.exceptions.FopIoException;
import ch.admin.smclient.service.exceptions.MessageTooBigException;
import ch.admin.smclient.service.exceptions.SmClientApplicationException;
import ch.admin.smclient.util.ZipTool;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.io.output.FileWriterWithEncoding;
import org.dom4j.Document;
import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.log.Log;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Seam creates one shared instance for the whole application on first lookup, so the fields below
 * are shared by all concurrent exports.
 */
@Name("csvRenderer")
@Scope(ScopeType.APPLICATION)
@AutoCreate
public class CsvRenderer {

	
	@Logger
	Log log;

	public final static String CSV_NAME = "csvmessage.csv";
	public final static String CSV_EXTENSION = "csv";


	/**
	 * Has no injection annotation; while it stays null, getDirectoryRepository asks Seam for the
	 * component on every call.
	 */
	DirectoryRepository directoryRepository;
	
	
	/**
	 * map for checking if an xslt has already been looked up for a specific key
	 */
	private Map<XsltFileKey, Boolean> xsltFilesMap = new ConcurrentHashMap<XsltFileKey, Boolean>();
	
	
	/**
	 * This method exports a single message to one csv file. <br/>
	 * If the message is an ELM-Message it exports every subMessage into its own CSV
	 * inside a csv directory, which is returned.<br/>
	 * 
	 * @param message
	 * @param messageXMLFile a xml or zip file containing the message
	 * @param locale
	 * @return the csv file or, for ELM messages, the directory holding the csv files
	 * @throws SmClientApplicationException
	 * @throws IOException
	 */
	public File export2Csv(Message message, File messageXMLFile, String locale) throws SmClientApplicationException, IOException {
		
		// A message above the per-mandant print limit is rejected before any temp dir is created,
		// so nothing has to be cleaned up on this path.
		long printMessageSmaller = PdfRenderer.getPrintMessageSmaller(message.getMandant().getSedexId());
		long messageSize = ZipTool.getAllEntrySize(messageXMLFile,
				StatusCode.MessageType.MESSAGE_XML_NAME.getFileNameNoSuffix());
		if (messageSize > printMessageSmaller) {
			String errorMessage = String.format(
					"%1$s is bigger (%2$d) than the configured size (%3$d) for printing",
					messageXMLFile, messageSize, printMessageSmaller);
			throw new MessageTooBigException(errorMessage, messageXMLFile.getName(), messageSize, printMessageSmaller);
		}

		// The returned csv file or directory lies inside this temp dir, so the directory must
		// outlive a successful call; when the export fails, it is removed here.
		File tmpDir = ZipTool.createTempDir("tempZip");
		try {
			// A zip is unpacked into the temp dir; a plain XML file is copied there under its own
			// name, which the single-message branch relies on to find it again.
			if (ZipTool.isZipFile(messageXMLFile)) {
				ZipTool.extractZip(messageXMLFile, tmpDir);
			} else {
				FileUtils.copyFileToDirectory(messageXMLFile, tmpDir);
			}
		
			// The ELM check runs on the original input file, not on the extracted contents.
			if(ZipTool.isElmMessage(messageXMLFile)){
				return exportElmMessage2Csv(message, locale, tmpDir);
			}else{
				// we export one simple message, just create one CSV for this one message, from the
				// message.xml extracted from a zip or from the copied xml file
				File xml = new File(tmpDir, ZipTool.isZipFile(messageXMLFile)
						? StatusCode.MessageType.MESSAGE_XML_NAME.getFileName() : messageXMLFile.getName());
				// A single message always ends up in message.csv, not in a file named after
				// CSV_NAME.
				return exportSingleMessage2Csv(message, xml, locale, tmpDir, new File(tmpDir, "message.csv"));
			}
		} catch (Exception e) {
			// Any failure, checked or unchecked, removes the temp dir with whatever was extracted
			// or half-written, then the same exception propagates.
			FileUtils.deleteQuietly(tmpDir);
			throw e;
		}
	}


	/**
	 * Merge all single csv files into ONE csv file (for ELM messages)<br/>
	 * Each file's content is preceded by its file name.
	 * 
	 * @param directory
	 * @param resultName
	 * @param files
	 * @return the merged file
	 * @throws IOException
	 */
	public static File mergeFiles(File directory, String resultName,
			Collection<File> files) throws IOException {
		// Each input file appears as its name on one line followed by its content; for a.csv and
		// b.csv the result holds a.csv, a's content, a line break, b.csv, b's content.
		File result = new File(directory, resultName);
		String encoding = "UTF-8";
		// The writer is opened in append mode, so an existing file with the result name is
		// extended rather than replaced.
		FileWriterWithEncoding writer = new FileWriterWithEncoding(result, encoding,true);
		String lineSep = System.getProperty("line.separator");
		try {
			Iterator<File> iterator = files.iterator();
			while (iterator.hasNext()){
				File file = iterator.next();
				// the result file itself is never merged into itself
				if (!result.equals(file)) {
					InputStreamReader reader = null;
					try {
						writer.write(file.getName());
						writer.write(lineSep);
						// Inputs are read as UTF-8, the same encoding used for writing, so
						// characters pass through without recoding.
						reader = new InputStreamReader(FileUtils.openInputStream(file), encoding);
						IOUtils.copy(reader, writer);
						if (iterator.hasNext()){
							writer.write(lineSep);
						}
					} finally {
						IOUtils.closeQuietly(reader);
					}
				}
			}

			// Closing explicitly on success lets a failing final flush surface as an IOException;
			// the quiet close below only covers the failure path.
			writer.close();

		} finally {
			IOUtils.closeQuietly(writer);
		}
		return result;
	}
	
	
	private File exportElmMessage2Csv(Message message, String locale, File tmpDir)
			throws FopIoException, IOException, SmClientApplicationException {
	
		// A null directory filter keeps the search to the top level of the temp dir, so the csv
		// subdirectory and nested folders are not scanned; the prefix match is case-sensitive.
		Collection<File> messagesXml = FileUtils.listFiles(tmpDir, FileFilterUtils.prefixFileFilter("Tax"), null);

		File csvDir = new File(tmpDir, "csv");
	
		csvDir.mkdir();
		
		// Gives "csvmessage", the name without its extension, so a sub-message suffix can be
		// inserted before ".csv".
		String csvBaseName = FilenameUtils.getBaseName(CSV_NAME);
		
		for (File file : messagesXml) {
			String suffix = ZipTool.getMessageSuffix(file.getName());
			// With one sub-message the file is csvmessage.csv; with several, each gets its own
			// suffix so names do not collide.
			File currentCsv = new File(csvDir, csvBaseName + ( messagesXml.size() > 1 ? suffix : "") + "."
					+ CSV_EXTENSION);
			currentCsv = exportSingleMessage2Csv(message, file, locale, tmpDir, currentCsv);
		}

		return csvDir;
	}

	private File exportSingleMessage2Csv(Message message, File messageXMLFile,
			String locale, File tmpDir, File csvFile) throws IOException, SmClientApplicationException {
		
		// The document is parsed only to read the root element's namespace URI; the transform
		// below reads the file a second time.
		Document messageDoc = MessageParser.parseMessage(messageXMLFile);
		
		String version = messageDoc.getRootElement().getNamespaceURI();
		
		return createCsvDocument(message, version, new StreamSource(messageXMLFile), locale, tmpDir, csvFile);
	}


	private File createCsvDocument(Message message,
			 String version, StreamSource source, String locale, File tmpDir, File csvFile)
			throws SmClientApplicationException {
		
		OutputStream out = null;
		String sedexId = message.getMandant().getSedexId();
		Date receiveDate = message.getReceivedDate();
		
		try {
			TransformerFactory factory = TransformerFactory.newInstance();

			log.debug("createCsvDocument(): locale {0}", locale);
			// The stylesheet is chosen from the message's own type and subtype, not from anything
			// in the XML file.
			File location = getCsvXslt(sedexId, version, locale,
					message.getMessageType(), message.getSubMessageType());

			// This is a Xalan-specific attribute; under JAXP a factory that does not recognise it
			// throws IllegalArgumentException, which none of the catch blocks below handle.
			factory.setAttribute("http://xml.apache.org/xalan/features/incremental", true);
			
			StreamSource xslt = new StreamSource(location);
			Transformer transformer = factory.newTransformer(xslt);
			
			out = new BufferedOutputStream(FileUtils.openOutputStream(csvFile));
			
			Result result =  new StreamResult(out) ;
			
			// The receipt date is rendered as four-digit year, month and day joined by dashes, in
			// the JVM's default time zone, and handed to the stylesheet as dateOfReceipt.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			String formattedDate = formatter.format(receiveDate);
			log.debug("createCsvDocument(): receiveDate formatted {0}", formattedDate);
			transformer.setParameter("dateOfReceipt", formattedDate);

			transformer.transform(withoutExternalEntities(source), result);
			return csvFile;
		} catch (TransformerException e) {
			log.debug("Transformation error", e);
			throw new SmClientApplicationException(
					"could not export the message to csv", e);
		} catch (SAXException e) {
			log.debug("Parser configuration error", e);
			throw new SmClientApplicationException(
					"could not export the message to csv", e);
		} catch (ParserConfigurationException e) {
			log.debug("Parser configuration error", e);
			throw new SmClientApplicationException(
					"could not export the message to csv", e);
		} catch (IOException e) {
			log.debug("IO Exception", e);
			throw new SmClientApplicationException(
					"could not export the message to csv", e);
		} finally {
			// The stream is closed on both success and failure; after a failed transform export2Csv
			// removes the temp dir with the partly written csv file.
			IOUtils.closeQuietly(out);
		}
	}

	/**
	 * Namespace awareness is required because the stylesheet matches elements by namespace; the
	 * three disabled features stop the parser from loading external entities and external DTDs
	 * while the transform reads the message.
	 */
	private static Source withoutExternalEntities(StreamSource source)
			throws SAXException, ParserConfigurationException {
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		parserFactory.setNamespaceAware(true);
		parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		XMLReader reader = parserFactory.newSAXParser().getXMLReader();
		// The input source is built from the StreamSource, keeping its system id so relative
		// references still resolve against the file.
		return new SAXSource(reader, SAXSource.sourceToInputSource(source));
	}

	/**
	 * Searches the mandant's xsd_xslt directory and its subdirectories for a stylesheet matching
	 * type, subtype and locale.
	 */
	public File getCsvXslt(String sedexId, final String version, String locale,
			String messageType, String messageSubType) throws IOException {
		File baseDir = getDirectoryRepository().getFileRepositoryLocation(
				sedexId, "xsd_xslt");


		List<String> wildcards = new ArrayList<String>(5);
		// If type or subtype is null the pattern list stays empty, no file can match, and the
		// method ends in the IOException below.
		if (messageType!= null && messageSubType != null) {
			// For type "A", subtype "B" and locale "de" the patterns are "a-b-?_csv_de.xsl" and
			// "a-b-?-?_csv_de.xsl"; each ? matches exactly one character, and type and subtype are
			// lower-cased while locale is taken as given.
			wildcards.add(messageType.toLowerCase() + "-" + messageSubType.toLowerCase()
					+ "-" + "?" + "_csv" + "_" + locale
					+ ".xsl");
			wildcards.add(messageType.toLowerCase() + "-" + messageSubType.toLowerCase()
					+ "-" + "?" + "-" + "?" + "_csv" + "_" + locale
					+ ".xsl");
		}
		
		IOFileFilter filter = new WildcardFileFilter(wildcards);

		List<File> files = (List<File>)FileUtils.listFiles(baseDir, filter, TrueFileFilter.INSTANCE);
		
		if (files.isEmpty()) {
			log.error("e-0404 | could not find csv xslt document for {0} {1}",
					 messageType, messageSubType);
			throw new IOException("could not find csv xslt document");
		}
		
		// When several stylesheets match, the last one in listing order wins; the list is not
		// sorted, so the choice follows the order the file system returns.
		return files.get(files.size() -1);
	}
	
	
	/**
	 * A directly set repository takes precedence; otherwise the Seam lookup result is used but not
	 * stored in the field.
	 */
	DirectoryRepository getDirectoryRepository() {
		DirectoryRepository result;
		if (directoryRepository == null) {
			result = (DirectoryRepository) Component
					.getInstance("directoryRepository");
		} else {
			result = directoryRepository;
		}
		return result;
	}

	public Map<XsltFileKey, Boolean> getXsltFilesMap() {
		return xsltFilesMap;
	}

	public void setXsltFilesMap(Map<XsltFileKey, Boolean> xsltFilesMap) {
		this.xsltFilesMap = xsltFilesMap;
	}


	/**
	 * The key to store if an xslt file has been looked up.
	 */
	public static class XsltFileKey{
		
		String sedexId;
		String language;
		String messageType;
		String messageSubtype;
		
		
		public XsltFileKey(String sedexId, String language, String messageType,
				String messageSubtype) {
			super();
			this.sedexId = sedexId;
			this.language = language;
			this.messageType = messageType;
			this.messageSubtype = messageSubtype;
		}


		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((language == null) ? 0 : language.hashCode());
			result = prime
					* result
					+ ((messageSubtype == null) ? 0 : messageSubtype.hashCode());
			result = prime * result
					+ ((messageType == null) ? 0 : messageType.hashCode());
			result = prime * result + ((sedexId == null) ? 0 : sedexId.hashCode());
			return result;
		}


		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			XsltFileKey other = (XsltFileKey) obj;
			if (language == null) {
				if (other.language != null)
					return false;
			} else if (!language.equals(other.language))
				return false;
			if (messageSubtype == null) {
				if (other.messageSubtype != null)
					return false;
			} else if (!messageSubtype.equals(other.messageSubtype))
				return false;
			if (messageType == null) {
				if (other.messageType != null)
					return false;
			} else if (!messageType.equals(other.messageType))
				return false;
			if (sedexId == null) {
				if (other.sedexId != null)
					return false;
			} else if (!sedexId.equals(other.sedexId))
				return false;
			return true;
		}
	}
}
