/*
 * Applies the triage rule found for a message and use case: when that rule asks for CSV
 * generation, a CSV is rendered with the mandant's default locale. If the original file is a zip
 * archive, the CSV (or the files of a CSV directory) is added to it, otherwise it is moved to the
 * rule's destination folder. The parent of the rendered CSV path is deleted afterwards, and
 * generation errors are only logged. The file repository and mailbox service are fetched on first
 * use and kept in fields.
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
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.log.Log;

@Name("csvGenerator")
public class CSVGenerator {

    @In RuleAccessor ruleAccessor;

    @In CsvRenderer csvRenderer;

    @Logger Log log;
    
	FileRepository fileRepository;

    MailboxService mailboxService;
    
    /**
     * Only IOException raised outside the try, such as from the rule lookup, reaches the caller;
     * errors during generation are logged and swallowed.
     */
    public void generateCSV(Message message, Usecase usecase) throws IOException, MessageTooBigException {

        Rule rule = ruleAccessor.findRule(message, usecase);

        // The destination folder is used only when the original file is not a zip.
        File newLocation = new File(rule.getDestinationFolder());
        File originalLocation = new File(message.getFolder(), message.getFileName());
        log.info("i-0135 | executing rule {0} for message {1}", rule.toString(), message.getMessageId());
        // A rule with no CSV setting is treated the same as one set to false: nothing is
        // generated.
        if (rule.getCSVGeneration() != null && rule.getCSVGeneration().isBoolean()) {
            File csv = null;
            try {
                log.info("i-0131 | generating export csv in triage for messageid: {0}", message.getMessageId());
                
                String locale = getFileRepository().getDefaultLocale(message.getMandant().getSedexId());
                csv=csvRenderer.export2Csv(message, originalLocation,locale);
                if (ZipTool.isZipFile(originalLocation)) {
                    // A single rendered file is added as one entry; a rendered directory
                    // contributes its direct children.
                    if (!csv.isDirectory()) {
                        ZipTool.addFilesToZip(originalLocation, csv);
                    } else {
                        ZipTool.addFilesToZip(originalLocation, csv.listFiles());
                    }
                } else {
                	// the csv is moved into the destination folder, named after the original file with a .csv extension
                    String csvName=ZipTool.changeExtension(originalLocation.getName(),".csv");
                    File csvDest=new File(newLocation,csvName);
                    FileUtils.moveFile(csv, csvDest);
                }
            } catch (RuntimeException e) {
                // a failed csv generation is only logged, no exception is thrown
                log.warn("i-0132 | failed to generate csv in triage for message: {0}. cause: RuntimeException {1}", message.getMessageId(),e.getMessage());
            } catch (IOException e) {
                log.warn("i-0132 | failed to generate csv in triage for message: {0}. cause: IOException {1}", message.getMessageId(),e.getMessage());
            }catch (SmClientApplicationException e) {
                log.warn("i-0132 | failed to generate csv in triage for message: {0}. cause: SmClientApplicationException {1}", message.getMessageId(),e.getMessage());
            }finally {
                if (csv!=null) {
                    // csv still holds the rendered path even after a move, so this removes the
                    // renderer's own folder and never the destination folder.
                    FileUtils.deleteQuietly(csv.getParentFile());
                }
            }
        }
    }


    /**
     * The looked-up component is kept in the field and passed back in on the next call.
     */
    private FileRepository getFileRepository() {
        fileRepository = ServicesUtil.getComponent(fileRepository, "fileRepository");
        return fileRepository;
    }

    /**
     * Moves the message to newLocation with state TRIAGE; an IOException is logged as a warning
     * and the message stays where it was as far as this method is concerned.
     */
    public void relocateMessage(Message message, File newLocation) {
        try {
            final MailboxService mailboxService=getMailboxService();
            mailboxService.relocateMessage(message, newLocation, null,Message.MessageState.TRIAGE);
        }catch (IOException ioe) {
            log.warn("w-0209 | Unable to move message {0}, cause {1}",message.getMessageId(),ioe.getMessage());
        

        }
    }

	/**
	 * Same lookup-and-keep pattern as getFileRepository, for the mailbox service.
	 */
	private MailboxService getMailboxService(){
		mailboxService = ServicesUtil.getComponent(mailboxService, "mailboxService");
		return mailboxService;
	}
}
