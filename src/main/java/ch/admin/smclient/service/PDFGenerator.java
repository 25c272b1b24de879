/*
 * Renders a received message as PDF when the triage rule found for it asks for it, and attaches
 * the result to the message. generatePDF gets the rule from RuleAccessor and checks the size of
 * the message XML against a per-mandant limit from FileRepository. It then has PdfRenderer produce
 * one PDF or a directory of split PDFs. For zipped messages the PDFs go into the original zip, and
 * for plain files the PDF is moved into the rule's destination folder. Oversized messages are
 * moved via MailboxService and rejected with an exception, while rendering failures are only
 * logged so that message processing continues.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.rules.Rule;
import ch.admin.smclient.model.rules.Usecase;
import ch.admin.smclient.service.exceptions.MessageTooBigException;
import ch.admin.smclient.service.exceptions.SmClientApplicationException;
import ch.admin.smclient.service.postfach.MailboxService;
import ch.admin.smclient.util.ServicesUtil;
import ch.admin.smclient.util.ZipTool;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.log.Log;

/**
 * Seam component named pdfGenerator, created on first lookup; ruleAccessor, pdfRenderer and log
 * are injected, while fileRepository and mailboxService are filled by their getters.
 */
@Name("pdfGenerator")
@AutoCreate
public class PDFGenerator {

    @In
    RuleAccessor ruleAccessor;

    @In
    PdfRenderer pdfRenderer;

    @Logger
    Log log;

    /**
     * Not injected; getFileRepository reassigns it on each use, so read it only through that
     * getter.
     */
    FileRepository fileRepository;


    /**
     * Not injected; getMailboxService reassigns it on each use.
     */
    MailboxService mailboxService;

    /**
     * Tries to generate a pdf rendering of the given message or package for the
     * triage use case (a.k.a. Posteingang).
     */
    public void generatePDF(Message message,Usecase usecase) throws IOException, MessageTooBigException {
        final Rule rule = ruleAccessor.findRule(message, usecase);

        final File newLocation =  new File(rule.getDestinationFolder());
        final File originalLocation =new File(message.getFolder(), message.getFileName());

        log.info("i-0135 | executing rule {0} for message {1}", rule.toString(), message.getMessageId());
        // A missing PDFGeneration element or a false flag ends the method with nothing done beyond
        // the log line.
        if (rule.getPDFGeneration() != null && rule.getPDFGeneration().isBoolean()) {

            final long printMessageSmaller = getFileRepository().getPrintMessageSmaller(message.getMandant().getSedexId());
            long messageSize;
            // Only the message XML entry is measured: a single zipped message uses that entry's
            // size, a grouped one uses getAllEntrySize with the same entry name, and a plain file
            // also goes through getEntrySize.
            if (ZipTool.isZipFile(originalLocation)) {
                if (!ZipTool.isGroupedMessage(originalLocation)) {
                    messageSize = ZipTool.getEntrySize(originalLocation, StatusCode.MessageType.MESSAGE_XML_NAME.getFileNameNoSuffix());
                } else {
                    messageSize = ZipTool.getAllEntrySize(originalLocation, StatusCode.MessageType.MESSAGE_XML_NAME.getFileNameNoSuffix());
                }
            } else {
                messageSize = ZipTool.getEntrySize(originalLocation, StatusCode.MessageType.MESSAGE_XML_NAME.getFileNameNoSuffix());
            }

            // The check is strict: with a limit of 1000, a size of 1000 is still rendered and 1001
            // is rejected. The size lookup and this check lie outside the try, so their exceptions
            // reach the caller.
            if (messageSize > printMessageSmaller) {
                final String errorMessage = String.format("%1$s is bigger (%2$d) than the configured size (%3$d) for printing",
                        originalLocation, messageSize, printMessageSmaller);
                // The message is moved to the rule's destination before the throw; relocateMessage
                // logs and swallows an IOException, so the exception is thrown even when the move
                // failed.
                relocateMessage(message, newLocation);
                throw new MessageTooBigException(errorMessage, message.getMessageId(), messageSize, printMessageSmaller);
            }

            // Deleted in the finally block whether rendering succeeds or not.
            final File tmpDir = ZipTool.createTempDir("pdf");
            File pdf = null;
            try {
                log.info("i-0117 | generating export pdf in triage for messageid: {0}",
                        message.getMessageId());
                final String locale = getFileRepository().getDefaultLocale(message.getMandant().getSedexId());
                if (ZipTool.isZipFile(originalLocation)) {
                    ZipTool.extractZip(originalLocation, tmpDir);
                }

				boolean pdfSplitting = rule.getPDFGeneration().isPdfSplitting();
				if (ZipTool.isElmMessage(originalLocation)) {
					pdfSplitting = true; // always split pdf for elm messages
				}
				// With splitting the renderer can hand back a directory of PDFs instead of one
				// file; the branch below handles both shapes.
				pdf = pdfRenderer.exportZip2Pdf(message.getMandant().getSedexId(), originalLocation, locale, message.getReceivedDate(),
				        message.getMessageType(), message.getSubMessageType(), pdfSplitting);

                // Zipped messages keep their PDFs inside the original archive; a plain message
                // gets its PDF in the rule's destination folder, named by changeExtension with
                // .pdf.
                if (ZipTool.isZipFile(originalLocation)) {
                    if (!pdf.isDirectory()) {
                        ZipTool.addFilesToZip(originalLocation, pdf);
                    } else {
                        ZipTool.addFilesToZip(originalLocation, pdf.listFiles());
                    }
                } else {
                    String pdfName = ZipTool.changeExtension(originalLocation.getName(), ".pdf");
                    File pdfDest = new File(newLocation, pdfName);
                    FileUtils.moveFile(pdf, pdfDest);
                }

                log.info("i-0117 | generated export pdf in triage for messageid: {0}",
                        message.getMessageId());
            } catch (RuntimeException ie) { //NOSONAR
                // the export conversion is not critical so no rollback here
                // message has still to be processed
                log.warn("i-0118 | failed to generate pdf in triage for message: {0}. cause: RuntimeException {1}", message
                        .getMessageId(), ie.getMessage());
            } catch (IOException ioe) {
                // the export conversion is not critical so no rollback here
                // message has still to be processed
                log.warn("i-0118 | failed to generate pdf in triage for message: {0}. cause: IOException {1}", message
                        .getMessageId(), ioe.getMessage());
            } catch (SmClientApplicationException be) {
                // the export conversion is not critical so no rollback here
                // message has still to be processed
                log.warn("i-0118 | failed to generate pdf in triage for message: {0}. cause: SmClientApplicationException {1}", message
                        .getMessageId(), be.getMessage());
            } finally {
                // Removes the extraction directory and the folder the renderer wrote into; after a
                // move the pdf File object still holds the old path, so its parent is the render
                // folder, not the destination.
                FileUtils.deleteQuietly(tmpDir);
                if (pdf != null) {
                    FileUtils.deleteQuietly(pdf.getParentFile());
                }
            }
        }
    }



    /**
     * Calls ServicesUtil.getComponent on every call, passing the current field value and the
     * component name, and stores the result back.
     */
    private FileRepository getFileRepository() {
        fileRepository = ServicesUtil.getComponent(fileRepository, "fileRepository");
        return fileRepository;
    }

    /**
     * Moves a message into the given folder with state TRIAGE, passing null as the third argument.
     * An IOException is logged as w-0209 and not rethrown, so callers get no sign of a failed
     * move.
     */
    public void relocateMessage(Message message, File newLocation) {
        try {
            MailboxService mailboxService = getMailboxService();
            mailboxService.relocateMessage(message, newLocation, null, Message.MessageState.TRIAGE);
        } catch (IOException ioe) {
            log.warn("w-0209 | Unable to move message {0}, cause {1}", message.getMessageId(), ioe.getMessage());
        }
    }

    /**
     * Same lookup pattern as getFileRepository, using the name mailboxService.
     */
    private MailboxService getMailboxService() {
        mailboxService = ServicesUtil.getComponent(mailboxService, "mailboxService");
        return mailboxService;
    }

}
