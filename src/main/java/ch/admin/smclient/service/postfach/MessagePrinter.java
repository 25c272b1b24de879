package ch.admin.smclient.service.postfach;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.PdfRenderer;
import ch.admin.smclient.service.exceptions.SmClientApplicationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaSizeName;

import net.sf.ghost4j.Ghostscript;
import net.sf.ghost4j.GhostscriptException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.log.Log;

@Name("messagePrinter")
@AutoCreate
public class MessagePrinter {

	@Logger
	Log log;

	@In
	PdfRenderer pdfRenderer;

	/**
	 * This method print messages, after converting them from ZIP files to PS.
	 * 
	 * @param messageList
	 *            the message list to print
	 * @param locale
	 *            the locale to use for print the message
	 * @param ps
	 *            the printer service
	 * @return the list of successfully printed message(s)
	 */
	public List<Message> printMessages(List<Message> messageList, String locale, PrintService ps)
		throws IOException, SmClientApplicationException {

		List<Message> printedMessages = new ArrayList<Message>();

		// A failed export, conversion or print is logged and skips only its own message.
		for (Message message : messageList) {
			String sedexId = message.getMandant().getSedexId();
			File generatedPdf = null;
			File psFile = null;
			try {
				generatedPdf =
					pdfRenderer.exportZip2Pdf(sedexId, message.getMessageLocation(), locale,
						message.getReceivedDate(), message.getMessageType(), message.getSubMessageType(), false);
				psFile = convertToPostscript(generatedPdf);
				printMessage(psFile, ps);
				printedMessages.add(message);
			} catch (PrintException e) {
				log.warn("could not print this message {0} because of {1}", message.getMessageId(), e.getMessage());
				log.debug("error printing", e);
			} catch (Exception e) {
				log.warn("w-0202 | Unable to print message {0}", e, message.getMessageId());
			} finally {
				FileUtils.deleteQuietly(psFile);
				// Deleting the parent directory also removes the PDF itself.
				if (generatedPdf != null) {
					FileUtils.deleteQuietly(generatedPdf.getParentFile());
				}
			}
		}

		return printedMessages;
	}

	/**
	 * Converts the given PDF file to a PostScript file next to it using Ghostscript.
	 */
	File convertToPostscript(File generatedPdf) throws IOException {
		String fileName = generatedPdf.getAbsoluteFile().toString();
		// For example "/tmp/x/msg.pdf" gives "/tmp/x/msg.ps" in the same directory.
		String outputFileName = FilenameUtils.removeExtension(fileName) + ".ps";
		//@formatter:off
		String[] gsArgs = new String[] {
			"-pdf2ps",
			"-dNOPAUSE",
			"-sDEVICE=pswrite",
			"-sOutputFile=" + outputFileName, "-f", fileName };
		//@formatter:on
		// The one shared instance is got, run and deleted under the class lock, so that concurrent
		// conversions neither interleave nor delete the instance that another one still uses.
		synchronized (Ghostscript.class) {
			Ghostscript gs = Ghostscript.getInstance();
			try {
				gs.initialize(gsArgs);
				gs.exit();
			} catch (GhostscriptException e) {
				throw new IOException("Ghostscript exception:" + e.getMessage(), e);
			} finally {
				try {
					// delete Gohstscript instance
					Ghostscript.deleteInstance();
				} catch (GhostscriptException e) {
				}
			}
		}

		return new File(outputFileName);
	}

	/**
	 * Print content of the PostScript file on the given printer service.
	 * 
	 * @param psFile
	 * @param printService
	 * @throws IOException
	 * @throws PrintException
	 */
	void printMessage(File psFile, PrintService printService) throws IOException, PrintException {
		FileInputStream fis = new FileInputStream(psFile);
		try {

			DocFlavor psInFormat = DocFlavor.INPUT_STREAM.POSTSCRIPT;
			Doc doc = new SimpleDoc(fis, psInFormat, null);
			PrintRequestAttributeSet attributeSet = new HashPrintRequestAttributeSet();
			// Every print job requests A4 paper.
			attributeSet.add(MediaSizeName.ISO_A4);
			DocPrintJob job = printService.createPrintJob();
			job.print(doc, attributeSet);
		} finally {
			IOUtils.closeQuietly(fis);
		}
	}

}
