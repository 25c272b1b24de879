/*
 * Converts a received message, given as a zip archive or a plain XML file, into PDF. exportZip2Pdf
 * checks a size limit, unpacks the input into a fresh temp directory and then takes the elm,
 * single or grouped path. The elm and grouped paths call exportSingleMessage2Pdf once per message
 * XML, then either merge the results or return the folder of PDFs. Each single export transforms
 * the message XML into an XSL-FO document with a stylesheet chosen from its namespace, renders it
 * with FOP, and appends attachment PDFs and images using the com.lowagie library. The shared
 * FopFactory gets its base URL in createFopDocument, and createPdf reads it, so those two calls
 * must run in that order.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.service.MessageContentHandler.MessageAttachment;
import ch.admin.smclient.service.StatusCode.MessageType;
import ch.admin.smclient.service.exceptions.ExecutorInterruptedError;
import ch.admin.smclient.service.exceptions.FopIoException;
import ch.admin.smclient.service.exceptions.FopTransformationException;
import ch.admin.smclient.service.exceptions.MessageTooBigException;
import ch.admin.smclient.service.exceptions.SmClientApplicationException;
import ch.admin.smclient.service.jms.ExecutorThread;
import ch.admin.smclient.util.ZipTool;

import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang.StringUtils;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;
import org.apache.fop.fonts.EmbedFontInfo;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.render.pdf.PDFRenderer;
import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.core.SeamResourceBundle;
import org.jboss.seam.log.Log;

/**
 * Renders a in zipFile contained MESSAGE xml into a pdf destination.
 * 
 * 1. Copy the contents of the zip to a dir + xml-file 
 * 2. compute version of xmlns import
 * 3. transform xml to fo
 * 4. transform fo to pdf
 * 5. extract attachments and append them to pdf
 * 6. delete result xml + fo
 * 
 */
@Name("pdfRenderer")
@Scope(ScopeType.APPLICATION)
@AutoCreate
public class PdfRenderer {

    /**
     * Base name of a message's attachment folder; exportSingleMessage2Pdf appends the message
     * XML's suffix, so each message of a group reads its own folder.
     */
    public static final String   ATTACHMENTS_DIR = "attachments";
    public static final String   PDF_EXTENSION   = "pdf";
    /**
     * Name of the merged result. Its base name "pdfmessage" is also the prefix of the per-message
     * PDFs in the pdfs folder and of the files deleteTriageGeneratedPdfs removes.
     */
    public static final String   PDF_NAME        = "pdfmessage." + PDF_EXTENSION;
    /**
     * Family name under which the bundled font metrics are registered; FO content that asks for
     * this family at weight 400 or 700 gets the embedded regular or bold font.
     */
    private static final String  FONT_NAME       = "Liberation Sans";

    /**
     * Lower-case extensions that addAttachmentsToPdf places as scaled images. The extension is
     * lower-cased before the lookup, so "PNG" matches as well.
     */
    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("bmp", "gif", "jpg", "jpeg", "png", "tiff", "tif", "wmf", "eps");
 	 	 	  
    /**
     * Concurrent map keyed by XsltFileKey, whose equality compares all four key fields; it is
     * reachable from outside through the getter and setter.
     */
    private Map<XsltFileKey, Boolean> xsltFilesMap     = new ConcurrentHashMap<PdfRenderer.XsltFileKey, Boolean>();
                                            
    /**
     * Fixed name of FOP's output inside the temp dir. Each single-message export rewrites it and
     * addAttachmentsToPdf then moves or deletes it, so exports for one temp dir must run one after
     * another.
     */
    private static final String         TEMP_PDF         = "tmp.pdf";
    // splits e.g. schulferien-2-5 into the leading name and the trailing numbers
    private static final String         REGEXP_MESSAGE_TYPE = "([a-zA-Z-]*)-?([0-9-]*)";

    /**
     * Logger injected by Seam.
     */
    @Logger
    Log                          log;
    /**
     * When left null, getDirectoryRepository looks the component up in Seam on each call; setting
     * this package-visible field supplies another instance.
     */
    DirectoryRepository          directoryRepository;

    /**
     * One factory for the whole component. createFopDocument points its base URL at the
     * stylesheet's folder, and createPdf copies that URL into the user agent so relative
     * references in the FO resolve there.
     */
    FopFactory                   fopFactory;

    /**
     * Creates the FOP factory once; every rendering in this component reuses it.
     */
    public PdfRenderer() {
        fopFactory = FopFactory.newInstance();
    }

    /**
     * 1. Copy the contents of the zip to a dir + xml-file 
     * 2. compute version of xmlns import
     * 3. transform xml to fo
     * 4. transform fo to pdf
     * 5. extract attachments and append them to pdf
     * 6. delete result xml + fo
     * 
     * @param sedexId
     * @param zipLocation
     * @param locale
     * @param receiveDate
     * @param messageType
     * @param subMessageType
     * @param pdfSplitting
     * @return Returns the pdf file. Can be a single file or a folder which contains different pdfs.
     * @throws SmClientApplicationException
     * @throws IOException
     */
    public File exportZip2Pdf(String sedexId, File zipLocation, String locale, Date receiveDate, String messageType, String subMessageType, boolean pdfSplitting) throws SmClientApplicationException, IOException {
        
        // Byte limit for printable messages; getPrintMessageSmaller falls back to 2097152 bytes (2
        // MiB) when the repository cannot be obtained.
        long printMessageSmaller = getPrintMessageSmaller(sedexId);
        
        // --- check if zip is smaller as the printMessageSmaller
        long messageSize = ZipTool.getAllEntrySize(zipLocation, StatusCode.MessageType.MESSAGE_XML_NAME.getFileNameNoSuffix());
        // Only sizes strictly above the limit are rejected. For example, with the 2097152 default,
        // a size of exactly 2097152 still passes.
        if (messageSize > printMessageSmaller) {
            final String errorMessage = String.format("%1$s is bigger (%2$d) than the configured size (%3$d) for printing", zipLocation, messageSize, printMessageSmaller);
            throw new MessageTooBigException(errorMessage, zipLocation.getName(), messageSize, printMessageSmaller);
        }
        
        // All intermediate files (fop.xml, tmp.pdf, first.pdf and the pdfs folder) are written
        // inside this directory.
        File tmpDir = ZipTool.createTempDir("tempZip");
        // Input that is not a zip, such as a plain message XML, is copied unchanged so later steps
        // can find it by name in tmpDir.
        if (ZipTool.isZipFile(zipLocation)) {
            ZipTool.extractZip(zipLocation, tmpDir);
        } else {
            FileUtils.copyFileToDirectory(zipLocation, tmpDir);
        }
        // Removes PDFs named with the result's prefix that came with the input, so they are
        // neither mixed into the merge nor block the final name.
        deleteTriageGeneratedPdfs(tmpDir);

        File pdfWithAttachments = new File(tmpDir, PDF_NAME);
        // getFile returns a default-named File when nothing matches, so a missing message or
        // header only fails when it is read.
        File messageXMLFile = getFile(tmpDir, MessageType.MESSAGE_XML_NAME);
        File headerXMLFile = getFile(tmpDir, MessageType.HEADER_XML_NAME);

        // incoming messages can also be plain message xml files
        if (FilenameUtils.getExtension(zipLocation.getName()).equalsIgnoreCase("xml")) {
            // A plain XML file plays both roles: MessageContentHandler reads its namespace from
            // the same file that gets transformed.
            messageXMLFile = new File(tmpDir, zipLocation.getName());
            headerXMLFile = new File(messageXMLFile.getAbsolutePath());
        }
        
        // The elm check comes first, then the non-grouped case, and grouped is the fallback. The
        // result is one PDF, or the pdfs folder when splitting applies to elm or grouped messages.
        if (ZipTool.isElmMessage(zipLocation)) {
            pdfWithAttachments = exportElmMessage2Pdf(sedexId, zipLocation, locale, receiveDate, tmpDir, pdfWithAttachments, messageType, subMessageType, pdfSplitting);

        } else if (!ZipTool.isGroupedMessage(zipLocation)) {
            pdfWithAttachments = exportSingleMessage2Pdf(sedexId, zipLocation, locale, receiveDate, tmpDir, pdfWithAttachments, messageXMLFile, headerXMLFile, messageType, subMessageType);

        } else {
            pdfWithAttachments = exportGroupedMessage2Pdf(sedexId, zipLocation, locale, receiveDate, tmpDir, pdfWithAttachments, messageType, subMessageType, pdfSplitting);
        }
        return pdfWithAttachments;

    }

    /**
     * Delete pdfs not generated from fop xml
     * @param tmpDir
     */
    private void deleteTriageGeneratedPdfs(File tmpDir) {
        // Matches top-level files starting with "pdfmessage"; the null directory filter keeps
        // subfolders out of the search.
        Collection<File> generatedPdfs = FileUtils.listFiles(tmpDir, FileFilterUtils.prefixFileFilter(FilenameUtils.removeExtension(PDF_NAME)), null);
        for (File file : generatedPdfs) {
            FileUtils.deleteQuietly(file);
        }
    }

    /**
     * Returns the first prefix match in listing order, which is unsorted. With no match it returns
     * a File with the type's default name that may not exist.
     */
    private File getFile(File directory, MessageType messageType) {
        Collection<File> files = FileUtils.listFiles(directory, FileFilterUtils.prefixFileFilter(messageType.getFileNameNoSuffix()), null);
        if (files.isEmpty()) {
            return new File(directory, messageType.getFileName());
        } else {
            return files.iterator().next();
        }
    }

    /**
     * Each XML starting with "Tax" is exported as its own message, with the file serving as both
     * message and header.
     */
    private File exportElmMessage2Pdf(String sedexId, File zipLocation, String locale, Date receiveDate, File tmpDir, File pdfWithAttachments, String messageType, String subMessageType, boolean pdfSplitting) throws FopIoException, IOException, SmClientApplicationException {
        // we are going to do a pdf file for each messageXML
        Collection<File> messagesXml = FileUtils.listFiles(tmpDir, FileFilterUtils.prefixFileFilter("Tax"), null);
        File pdfsDir = new File(tmpDir, "pdfs");
        boolean splitted = false;
        // With more than one Tax file the export counts as split, and files whose name contains
        // "MIXD" are then skipped.
        if (messagesXml.size() > 1) {
            splitted = true;
        }
        int index = 0;
        pdfsDir.mkdir();
        String pdfBaseName = FilenameUtils.getBaseName(PDF_NAME);
        File firstPdf = new File(tmpDir, "first.pdf");
        for (File file : messagesXml) {

            // ignore mixd xml when a splitted message exist
            if (splitted && file.getName().contains("MIXD")) {
                continue;
            }

            // Only processed files are counted, so a skipped MIXD file never becomes the base
            // document.
            index++;
            String suffix = ZipTool.getMessageSuffix(file.getName());
            File currentPdf;
            // Without splitting, the first processed message goes to first.pdf and the rest go
            // into pdfs/. The merge then uses first.pdf as the base and appends everything in
            // pdfs/. For example, two Tax files give first.pdf plus one pdfmessage<suffix>.pdf.
            if (index == 1 && !pdfSplitting) {
                currentPdf = firstPdf;
            } else {
                // The suffix is added only when more than one Tax file was listed, skipped MIXD
                // files included; a lone file yields pdfs/pdfmessage.pdf.
                currentPdf = new File(pdfsDir, pdfBaseName + ((messagesXml.size() > 1) ? suffix : "") + "." + PDF_EXTENSION);
            }
            // we pass the same file for messageXML and messageHeader as
            // this function checks the name space
            currentPdf = exportSingleMessage2Pdf(sedexId, zipLocation, locale, receiveDate, tmpDir, currentPdf, file, file, messageType, subMessageType);
        }
        // Passing null attachments makes addAttachmentsToPdf append every file found recursively
        // under pdfsDir, in listing order, after the pages of first.pdf.
        if (!pdfSplitting) {
            return addAttachmentsToPdf(firstPdf, pdfsDir, null, pdfWithAttachments);
        } else {
            // With splitting, the caller gets the folder holding one PDF per message.
            return pdfsDir;
        }
    }

    /**
     * Exports each file whose name starts with the message XML base name as its own message, then
     * merges the results or returns the folder, as in the elm path.
     */
    private File exportGroupedMessage2Pdf(String sedexId, File zipLocation, String locale, Date receiveDate, File tmpDir, File pdfWithAttachments, String messageType, String subMessageType, boolean pdfSplitting) throws FopIoException, IOException, SmClientApplicationException {
        // we are going to do a pdf file for each messageXML

        Collection<File> messagesXml = FileUtils.listFiles(tmpDir, FileFilterUtils.prefixFileFilter(MessageType.MESSAGE_XML_NAME.getFileNameNoSuffix()), null);
        int index = 0;
        File pdfsDir = new File(tmpDir, "pdfs");
        pdfsDir.mkdir();
        String pdfBaseName = FilenameUtils.getBaseName(PDF_NAME);
        File firstPdf = new File(tmpDir, "first.pdf");
        for (File file : messagesXml) {
            index++;
            String suffix = ZipTool.getMessageSuffix(file.getName());
            File currentPdf;
            if (index == 1 && !pdfSplitting) {
                currentPdf = firstPdf;
            } else {
                // Here the suffix is always appended, unlike the elm path.
                currentPdf = new File(pdfsDir, pdfBaseName + suffix + "." + PDF_EXTENSION);
            }
            // we pass the same file for messageXML and messageHeader as
            // this function checks the name space
            currentPdf = exportSingleMessage2Pdf(sedexId, zipLocation, locale, receiveDate, tmpDir, currentPdf, file, file, messageType, subMessageType);
            // Checked after every message so that a timer on the executor thread can stop a long
            // grouped export between messages.
            if (Thread.currentThread() instanceof ExecutorThread) {
                ExecutorThread myThread = (ExecutorThread) Thread.currentThread();
                if (myThread.shouldStop()) {
                    throw new ExecutorInterruptedError("Timer triggered");
                }
            }
        }
        if (!pdfSplitting) {
            return addAttachmentsToPdf(firstPdf, pdfsDir, null, pdfWithAttachments);
        } else {
            return pdfsDir;
        }
    }

    /**
     * Runs the full single-message chain: read the namespace, build fop.xml, render tmp.pdf,
     * append the message's attachments into the target, and delete the inputs.
     */
    private File exportSingleMessage2Pdf(String sedexId, File zipLocation, String locale, Date receiveDate, File tmpDir, File pdfWithAttachments, File messageXMLFile, File headerXMLFile, String messageType, String subMessageType) throws IOException, SmClientApplicationException, FopIoException {
        MessageContentHandler msgContentHandler;
        File fopDocument;
        File pdfFromMessage;
        // commons-io moveFile refuses an existing destination, so removing the target first keeps
        // the no-attachment path in addAttachmentsToPdf from failing.
        if (pdfWithAttachments.exists()) {
            FileUtils.deleteQuietly(pdfWithAttachments);
        }
        try {
            // If the header file cannot be read, the handler is built over the original zip
            // archive instead.
            msgContentHandler = new MessageContentHandler(headerXMLFile);
        } catch (IOException e) {
            msgContentHandler = new MessageContentHandler(new ZipFile(zipLocation));
        }
        // The namespace URI becomes the version argument that getFopXslt parses to choose the
        // stylesheet.
        fopDocument = createFopDocument(sedexId, msgContentHandler.getNamespaceURI(), new StreamSource(messageXMLFile), locale, receiveDate, tmpDir, messageType, subMessageType);
        // PDF/A is turned off for "la" sub messages
        boolean usePdfA = !"la".equals(subMessageType);
        // createPdf deletes fop.xml in its finally block whether or not rendering succeeds.
        pdfFromMessage = createPdf(tmpDir, fopDocument, usePdfA);
        String messageSuffix = ZipTool.getMessageSuffix(messageXMLFile.getName());
        File attachmentDir = new File(tmpDir, ATTACHMENTS_DIR + messageSuffix);
        // The handler's attachment list limits the merge to the files named in the message, rather
        // than everything in the folder.
        pdfWithAttachments = addAttachmentsToPdf(pdfFromMessage, attachmentDir, msgContentHandler.getAttachments(), pdfWithAttachments);
        // The grouped and elm loops built their file lists beforehand, so deleting processed
        // inputs here does not change what they iterate.
        FileUtils.deleteQuietly(messageXMLFile);
        FileUtils.deleteQuietly(new File(tmpDir, MessageType.HEADER_XML_NAME.getFileName()));
        return pdfWithAttachments;
    }

    /**
     * Static so it can be called without an instance. Any exception from the Seam lookup, for
     * example outside a Seam context, yields the 2097152-byte default.
     */
    public static long getPrintMessageSmaller(String sedexId) {
        FileRepository fileRepository;
        try {
            fileRepository = (FileRepository) Component.getInstance("fileRepository");
        } catch (Exception e) {
            return 2097152L;
        }
        return fileRepository.getPrintMessageSmaller(sedexId);
    }

    /**
     * Writes a new PDF made of the given PDF's pages followed by each attachment: PDFs are
     * imported page by page, images are placed one per page, and other types get a placeholder
     * page. The source PDF is deleted afterwards.
     */
    private File addAttachmentsToPdf(File pdf, File attachmentDir, List<MessageAttachment> msgAttachments, File resultFile) throws FopIoException {
        File result = resultFile;
        // A null target puts PDF_NAME next to the source PDF.
        if (result == null) {
            result = new File(pdf.getParent(), PDF_NAME);
        }

        // With no attachment folder the rendered PDF is simply renamed to the target, and no merge
        // happens.
        if (!attachmentDir.exists()) {
            try {
                FileUtils.moveFile(pdf, result);
                return result;
            } catch (IOException e) {
                throw new FopIoException(e.getMessage(), e);
            }

        }
        OutputStream out = null;
        PdfWriter writer = null;
        // The Document starts at the library's default size (A4 with 36pt margins); copyPdfFile
        // switches the size only while it imports pages.
        Document document = new Document();

        try {
            out = new BufferedOutputStream(new FileOutputStream(result));
            writer = PdfWriter.getInstance(document, out);
            document.open();

            PdfContentByte cb = writer.getDirectContent();

            // Helvetica in CP1252 is used only for the placeholder text of attachments that cannot
            // be converted.
            BaseFont bf = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, true);

            // The message's own pages always come first; attachments follow in the order of
            // attachedFiles.
            copyPdfFile(pdf, document, writer, cb);

            List<String> attachedFiles = new ArrayList<String>();
            // Names from the message metadata take precedence over scanning the folder. The loop
            // below cuts each path by the length of the folder name, so these paths are taken to
            // begin with that name.
            if (msgAttachments != null) {
                for (MessageAttachment msgAttachment : msgAttachments) {
                    for (String path : msgAttachment.getPathFileNames()) {
                        attachedFiles.add(path);
                    }
                }

            } else {

                @SuppressWarnings("unchecked")
                Collection<File> files = FileUtils.listFiles(attachmentDir, FileFilterUtils.trueFileFilter(), FileFilterUtils.trueFileFilter());
                for (File file : files) {
                    // Keeps the path from the folder name onward. For example,
                    // .../attachments-1/a/b.png becomes "attachments-1/a/b.png", and the loop
                    // later cuts it to "/a/b.png".
                    attachedFiles.add(file.getPath().substring(file.getPath().indexOf(attachmentDir.getName())));
                }
            }

            for (String attachedFile : attachedFiles) {
                // What remains is resolved against attachmentDir; in the example above, "/a/b.png"
                // gives attachmentDir/a/b.png.
                attachedFile = attachedFile.substring(attachmentDir.getName().length());
                log.debug("addAttachmentsToPdf(): attachedFile {0}", attachedFile);
                String extension = StringUtils.lowerCase(FilenameUtils.getExtension(attachedFile));
                File attachmentFile = new File(attachmentDir, attachedFile);
                // A name that resolves outside the folder, such as one containing "/../", is
                // logged as not found and skipped, just like a missing file.
                if (attachmentFile.exists() && isInsideDirectory(attachmentDir, attachmentFile)) {
                    if (PDF_EXTENSION.equalsIgnoreCase(extension)) {

                        copyPdfFile(attachmentFile, document, writer, cb);
                        // Each appended attachment is deleted once its pages are copied.
                        FileUtils.forceDelete(attachmentFile);

                    } else if (IMAGE_EXTENSIONS.contains(StringUtils.lowerCase(extension))) {
                        // Each image gets a new page, headed by a paragraph with its relative
                        // path.
                        Image image = Image.getInstance(attachmentFile.getAbsolutePath());

                        document.newPage();

                        document.add(new Paragraph(attachedFile));

                        Rectangle rec = document.getPageSize();

                        float withMargin = document.rightMargin() + document.leftMargin();
                        float heightMargin = document.topMargin() + document.bottomMargin();
                        // Scales to the area inside the margins; on the default A4 page with 36pt
                        // margins that box is 523 by 770 points.
                        image.scaleToFit(rec.getWidth() - withMargin, rec.getHeight() - heightMargin);

                        document.add(image);
                        FileUtils.forceDelete(attachmentFile);
                    } else {

                        // The placeholder text is written at x=30, y=600 with a localized message;
                        // a missing bundle key ends up in the FopIoException below.
                        document.newPage();
                        cb.beginText();
                        cb.setFontAndSize(bf, 12);

                        cb.showTextAligned(PdfContentByte.ALIGN_LEFT, SeamResourceBundle.getBundle().getString("could.not.add.file") + " " + attachedFile, 30, 600, 0);
                        log.info("i-0405 | could not convert attachment '{0}'", attachedFile);
                        cb.endText();
                    }
                } else {
                    log.info("i-0406 | attachment '{0}' not found, could not add it to pdf", attachedFile);
                }
            }

        } catch (Exception e) {
            // Every failure, including image decoding and page import, is wrapped as
            // FopIoException.
            throw new FopIoException("could not add attachments to the pdf", e);
        } finally {
            // The document is closed before the writer and the stream so the PDF is fully written
            // before the output is released.
            document.close();
            if (writer != null) {
                writer.flush();
                writer.close();
            }
            IOUtils.closeQuietly(out);
            // delete file after the document has been closed
            FileUtils.deleteQuietly(pdf);
        }
        return result;
    }

    /**
     * The trailing separator stops a sibling such as "attachments-10" from counting as inside
     * "attachments-1".
     */
    private boolean isInsideDirectory(File directory, File file) throws IOException {
        String directoryPath = directory.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(directoryPath);
    }

    /**
     * Imports every page of pdfFile at its own size onto a fresh page. The document's size is
     * restored in finally, so later image and placeholder pages use the default.
     */
    private void copyPdfFile(File pdfFile, Document document, PdfWriter writer, PdfContentByte cb) throws IOException, FileNotFoundException {
        PdfReader reader;
        PdfImportedPage page;
        int n;

        FileInputStream stream = new FileInputStream(pdfFile);
        Rectangle originalPageSize = document.getPageSize();
        try {
            reader = new PdfReader(stream);
            n = reader.getNumberOfPages();
            // PdfReader numbers pages from 1, so the loop runs 1..n inclusive.
            for (int i = 1; i <= n; i++) {
                document.setPageSize(reader.getPageSize(i));
                document.newPage();
                page = writer.getImportedPage(reader, i);
                cb.addTemplate(page, 0, 0);
            }
        } finally {
            document.setPageSize(originalPageSize);
            IOUtils.closeQuietly(stream);
        }

    }

    /**
     * Renders the XSL-FO file into tmp.pdf in outDir through FOP and always deletes the FO file
     * afterwards.
     */
    private File createPdf(File outDir, File fopDocument, boolean usePdfA) throws FopIoException {
        OutputStream out = null;
        File pdf = null;
        try {
            pdf = new File(outDir, TEMP_PDF);
            out = new BufferedOutputStream(new FileOutputStream(pdf));
            FOUserAgent userAgent = fopFactory.newFOUserAgent();
            // Carries over the base URL that createFopDocument set, so images and includes in the
            // FO resolve against the stylesheet's folder.
            userAgent.setBaseURL(fopFactory.getBaseURL());
            if (usePdfA) {
                // Asks the FOP renderer for PDF/A-1b output through its renderer options.
                userAgent.getRendererOptions().put("pdf-a-mode", "PDF/A-1b");
            }
            // Installs a renderer that embeds the bundled fonts; it overrides the renderer the
            // user agent would otherwise create.
            embedFonts(userAgent);
            Fop fop = fopFactory.newFop(MimeConstants.MIME_PDF, userAgent, out);
            TransformerFactory factory = TransformerFactory.newInstance();
            factory.setAttribute("http://xml.apache.org/xalan/features/incremental", Boolean.TRUE);
            // Identity transform: it only streams fop.xml as SAX events into FOP's handler, which
            // writes the PDF.
            Transformer transformer = factory.newTransformer(); // identity

            Source src = new StreamSource(fopDocument);
            Result res = new SAXResult(fop.getDefaultHandler());

            // While the transform runs, an executor thread's timer watches the growing output
            // file.
            defineWatchFile(pdf);
            transformer.transform(src, res);
            removeWatchFile();

        } catch (Exception e) {
            throw new FopIoException("could not create pdf from fop.xml", e);
        } finally {
            IOUtils.closeQuietly(out);
            FileUtils.deleteQuietly(fopDocument);

        }
        return pdf;
    }

    /**
     * Applies the stylesheet chosen by namespace and locale to the message, passing the receive
     * date as a parameter, and writes the result to tmpDir/fop.xml.
     */
    private File createFopDocument(String sedexId, String version, Source source, String locale, Date receiveDate, File tmpDir, String messageType, String subMessageType) throws SmClientApplicationException {
        OutputStream out = null;
        try {

            TransformerFactory factory = TransformerFactory.newInstance();
            log.debug("createFopDocument(): locale {0}", locale);
            File location = getFopXslt(sedexId, version, locale, messageType, subMessageType);
            // Sets the base URL on the shared factory to the stylesheet's parent folder; createPdf
            // depends on this having happened first.
            fopFactory.setBaseURL(location.getParentFile().toURI().toString());

            factory.setAttribute("http://xml.apache.org/xalan/features/incremental", Boolean.TRUE);
            StreamSource xslt = new StreamSource(location);
            Transformer transformer = factory.newTransformer(xslt);
            File resultFile = new File(tmpDir, "fop.xml");
            out = new BufferedOutputStream(FileUtils.openOutputStream(resultFile));
            Result result = new StreamResult(out);

            // The stylesheet receives the receive date as the parameter dateOfReceipt, formatted
            // as yyyy-MM-dd.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            String formattedDate = formatter.format(receiveDate);
            log.debug("createFopDocument(): receiveDate formatted {0}", formattedDate);
            transformer.setParameter("dateOfReceipt", formattedDate);

            // While the transform runs, the timer of an executor thread watches fop.xml.
            defineWatchFile(resultFile);
            transformer.transform(source, result);
            removeWatchFile();

            return resultFile;
        } catch (TransformerException e) {
            log.debug("Transformation error", e);
            throw new FopTransformationException("could not export the message to pdf", e);
        } catch (IOException e) {
            log.debug("IO Exception", e);
            throw new FopIoException("could not export the message to pdf", e);

        } finally {
            IOUtils.closeQuietly(out);
        }

    }

    /**
     * On any thread that is not an ExecutorThread this does nothing.
     */
    private void defineWatchFile(File resultFile) {
        Thread myThread = Thread.currentThread();
        if (myThread instanceof ExecutorThread) {
            ExecutorThread executorThread = (ExecutorThread) myThread;
            executorThread.getTimer().setWatchedFile(resultFile);
        }
    }

    private void removeWatchFile() {
        Thread myThread = Thread.currentThread();
        if (myThread instanceof ExecutorThread) {
            ExecutorThread executorThread = (ExecutorThread) myThread;
            executorThread.getTimer().removeWatchedFile();
        }
    }

    /**
     * Finds the stylesheet for a namespace URI, locale and message type under the repository's
     * "xsd_xslt" folder, searching subfolders too. A blank namespace fails at once with
     * IOException.
     */
    public File getFopXslt(String sedexId, String version, String locale, String messageType, String messageSubType) throws IOException {
        File baseDir = getDirectoryRepository().getFileRepositoryLocation(sedexId, "xsd_xslt");

        if (StringUtils.isBlank(version)) {
            log.error("e-0404 | could not find fop xslt document for {0} with majorVersion {1}", version);
            throw new IOException("could not find fop xslt document");
        }

        // the namespace is read as .../<name>[-<number>]/<majorVersion>...
        // getting steuerausweiskarten-2-2
        int lastSlash = version.lastIndexOf("/");
        // The segment between the last two slashes is the name. For example,
        // ".../schulferien-2-5/3" gives base "schulferien-2-5".
        int previousSlash = version.lastIndexOf("/", lastSlash - 1);
        String base = version.substring(previousSlash + 1, lastSlash);

        Matcher matcher = Pattern.compile(REGEXP_MESSAGE_TYPE).matcher(base);
        matcher.find();
        
        // The letter group also takes the trailing hyphen, so for "schulferien-2-5" group 1 is
        // "schulferien-" and group 2 is "2-5", which becomes the identifier.
        String identifier = matcher.group(2);
        
        //checks if group 2 is empty, so we have only "Text" without a number following
        if(StringUtils.isBlank(identifier)){
            // A base without digits, such as "eventReport", leaves group 2 empty, so the whole
            // name is used.
            identifier = matcher.group(1);
        }
        
        if (StringUtils.containsIgnoreCase(identifier, "common")){
            // Names containing "common" are looked up in a subfolder of that name and always under
            // the file name "eventReport".
            baseDir = new File(baseDir, identifier);
            identifier = "eventReport";
        }
        
        // The first character after the last slash is the major version; a non-digit becomes '?',
        // which the wildcard filter matches against any single character.
        char majorVersion = version.charAt(lastSlash + 1);

        if (!Character.isDigit(majorVersion)) {
            majorVersion = '?';
        }

        List<String> wildcards = new ArrayList<String>(5);
        // Continuing the example with locale "de", this gives "2-5-3-?_de.xsl".
        wildcards.add(identifier + "-" + majorVersion + "-?_" + locale + ".xsl");

        // For messageType exactly "elm" (case-sensitive), two more patterns are accepted; for
        // example, sub type "la" with locale "fr" adds "elm-la-?_fr.xsl" and "elm-la-?-?_fr.xsl".
        if (messageType != null && messageSubType != null && messageType.equals("elm")) {
            wildcards.add(messageType.toLowerCase() + "-" + messageSubType.toLowerCase() + "-" + "?" + "_" + locale + ".xsl");
            wildcards.add(messageType.toLowerCase() + "-" + messageSubType.toLowerCase() + "-" + "?-?" + "_" + locale + ".xsl");
        }

        IOFileFilter filter = new WildcardFileFilter(wildcards);
        @SuppressWarnings("unchecked")
        List<File> files = (List<File>) FileUtils.listFiles(baseDir, filter, TrueFileFilter.INSTANCE);
        if (files.isEmpty()) {
            log.error("e-0404 | could not find fop xslt document for {0} with majorVersion {1}", base, majorVersion);
            throw new IOException("could not find fop xslt document");
        }

        // With several matches the last file in listing order wins, and that order is not sorted.
        return files.get(files.size() - 1);
    }

    
    
    /**
     * Registers the regular (weight 400) and bold (weight 700) faces from classpath metric XML and
     * TTF files under FONT_NAME, with embedding turned on.
     */
    private void embedFonts(FOUserAgent userAgent) throws URISyntaxException {
        PDFRenderer renderer = new PDFRenderer();
        renderer.setUserAgent(userAgent);

        List<FontTriplet> triplets = new ArrayList<FontTriplet>(1);
        triplets.add(new FontTriplet(FONT_NAME, "normal", 400));
        EmbedFontInfo fontRegular = new EmbedFontInfo(getClass().getClassLoader().getResource("LiberationSans-Regular.xml").toURI().toASCIIString(), true, triplets, getClass().getClassLoader()
                .getResource("LiberationSans-Regular.ttf").toURI().toASCIIString());

        triplets = new ArrayList<FontTriplet>(1);
        triplets.add(new FontTriplet(FONT_NAME, "normal", 700));
        EmbedFontInfo fontBold = new EmbedFontInfo(getClass().getClassLoader().getResource("LiberationSans-Bold.xml").toURI().toASCIIString(), true, triplets, getClass().getClassLoader()
                .getResource("LiberationSans-Bold.ttf").toURI().toASCIIString());

        List<EmbedFontInfo> fontList = new ArrayList<EmbedFontInfo>(2);
        fontList.add(fontRegular);
        fontList.add(fontBold);
        renderer.addFontList(fontList);

        // FOP uses this configured renderer for the user agent instead of building its own.
        userAgent.setRendererOverride(renderer);
    }

    /**
     * The Seam lookup result is not cached, so each call without an injected field asks Seam
     * again.
     */
    DirectoryRepository getDirectoryRepository() {
        DirectoryRepository result;
        if (directoryRepository == null) {
            result = (DirectoryRepository) Component.getInstance("directoryRepository");
        } else {
            result = this.directoryRepository;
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
     * Value key over sedex id, language, message type and sub type; any field may be null, and two
     * nulls count as equal.
     */
    public static class XsltFileKey {
        String sedexId;
        String language;
        String messageType;
        String subMessageType;

        public XsltFileKey(String sedexId, String language, String messageType, String subMessageType) {
            super();
            this.sedexId = sedexId;
            this.language = language;
            this.messageType = messageType;
            this.subMessageType = subMessageType;

        }

        @Override
        public int hashCode() {
            // Combines the four field hashes with the usual multiplier 31, treating null as 0,
            // consistent with equals.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((language == null) ? 0 : language.hashCode());
            result = prime * result + ((messageType == null) ? 0 : messageType.hashCode());
            result = prime * result + ((sedexId == null) ? 0 : sedexId.hashCode());
            result = prime * result + ((subMessageType == null) ? 0 : subMessageType.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Compares exact classes, so an instance of a subclass never equals a plain
            // XsltFileKey.
            if (getClass() != obj.getClass())
                return false;
            XsltFileKey other = (XsltFileKey) obj;
            if (language == null) {
                if (other.language != null)
                    return false;
            } else if (!language.equals(other.language))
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
            if (subMessageType == null) {
                if (other.subMessageType != null)
                    return false;
            } else if (!subMessageType.equals(other.subMessageType))
                return false;
            return true;
        }

    }

}
