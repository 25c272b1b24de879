/*
 * Applies a repository update that has been unpacked into a directory whose name starts with
 * "temp" under the repository base directory. The text after "temp" names the update type, and the
 * type picks which repository directories are replaced from the update's attachments folder. When
 * no directory fails, update moves a receipt to the outbox, deletes the temp directory and raises
 * the "ablage-updated" event. When a directory fails, update schedules itself again through the
 * Seam component. isUpdateAvailable checks for the same temp directory without changing anything.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.rules.UpdateType;
import ch.admin.smclient.util.file.CleanDirectory;
import ch.admin.smclient.util.file.FileOperation;
import ch.admin.smclient.util.file.TransactionalFileResource;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.jboss.seam.Component;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.async.Asynchronous;
import org.jboss.seam.annotations.async.Expiration;
import org.jboss.seam.async.QuartzTriggerHandle;
import org.jboss.seam.core.Events;
import org.jboss.seam.log.Log;
import org.xadisk.bridge.proxies.interfaces.Session;

@Name("fileRepositoryUpdator")
@AutoCreate
@Deprecated
public class FileRepositoryUpdator {

    @Logger
    Log log;

    /**
     * Optional injection, so this can be null; update returns it unchanged as its trigger handle.
     */
    @In(required = false)
    private QuartzTriggerHandle timer;

    static final String DOCUMENTATION_DIR = "documentation";
    static final String INTEGRITY_DIR = "integrity";

    static final String PARTICIPANTS = "participants";

    /**
     * Keys replaced for the OTHER_DIRECTORIES type. Each key is resolved to a repository location,
     * and the attachments subfolder read is that location's base name, not the key itself.
     */
    private static final String[] OTHER_DIRS = {"xsd_xslt", INTEGRITY_DIR, PARTICIPANTS};

    @In
    DirectoryRepository directoryRepository;

    @In
    FileRepository fileRepository;

    @In
    MessageHandler messageHandler;

    @In
    TransactionalFileResource transactionalFileResource;

    /**
     * Runs asynchronously at the time given by start, through Seam's scheduler.
     */
    @Asynchronous
    public QuartzTriggerHandle update(@Expiration final Date start, final String sedexId) {

        log.debug("Starting update of file repository");


        final File file = new File(directoryRepository.getFileRepositoryProperty(sedexId, "ablage.base.dir"));

        // File.list returns null when the base directory is missing or not a directory, and then
        // list[0] throws. An empty result also throws. When several entries match, only the first
        // returned is used, and File.list does not define an order.
        String[] list = file.list(FileFilterUtils.prefixFileFilter("temp"));

        final String tmpDir = list[0];

        final File tmpDirFile = new File(file, tmpDir);

        // The prefix is cut off to give the message type, e.g. "temp" followed by a type name
        // yields just that type name.
        String messageType = tmpDir.substring("temp".length());

        final UpdateType type = UpdateType.valueOfMessageType(messageType);

        boolean updateSucessfull = true;

        // A type matched by neither case leaves the flag true, so the temp directory is treated as
        // a successful update.
        switch (type) {

            case DOCUMENTATION:

                updateSucessfull = updateDir(tmpDirFile, DOCUMENTATION_DIR, sedexId);
                break;

            case OTHER_DIRECTORIES:


                // The loop goes on after a failure so every directory is tried. A single failure
                // still marks the whole update failed, and the retry processes all three
                // directories again.
                for (String key : OTHER_DIRS) {
                    if (!updateDir(tmpDirFile, key, sedexId)) {
                        updateSucessfull = false;
                    }
                }


           break;
        }

        if (updateSucessfull) {
            try {
                // The receipt is built from the temp directory, so it must be created before that
                // directory is deleted below.
                MessageHandler.ProtocolReceipt receipt = messageHandler.createReceipt(sedexId, tmpDirFile);
                File directoryLocation = directoryRepository.getDirectoryLocation(sedexId, "outbox.location");
                File zipFile = receipt.getMessage();
                FileUtils.moveFile(zipFile, new File(directoryLocation, zipFile.getName()));

            } catch (Exception e) {
                e.printStackTrace();
                log.warn("w-0420 | could not send feedback message, but update was successful", e.getMessage());
            }
            try {
                FileUtils.deleteDirectory(tmpDirFile);
            } catch (IOException e) {
                log.warn("w-0421 | could not remove update direcoty, but update was successful");
            }

            fireEvent(sedexId);
        } else {
            // Schedules update again through the component, once for all failed directories, to
            // start one hour from now.
            Calendar c = Calendar.getInstance();
            // Going through the component rather than calling this method directly lets Seam's
            // asynchronous handling schedule the retry instead of running it at once in this call.
            c.add(Calendar.HOUR_OF_DAY, 1);
            ((FileRepositoryUpdator) Component.getInstance("fileRepositoryUpdator")).update(c.getTime(), sedexId);
        }

        return timer;

    }

    /**
     * Replaces the contents of the repository directory for key with attachments/<base name of
     * that directory> from the update. Example: a destination ending in "participants" reads from
     * attachments/participants. A missing source is not an error; the method returns false only
     * after an exception, and update then tries again in an hour.
     */
    private boolean updateDir(final File tmpDirFile, String key, final String sedexId) {
        final File dest = directoryRepository.getFileRepositoryLocation(sedexId, key);
        // getBaseName also drops any extension, e.g. a location ending in "xsd_xslt" gives
        // "xsd_xslt".
        String dirName = FilenameUtils.getBaseName(dest.toString());
        final File source = new File(tmpDirFile, "attachments" + File.separator + dirName);

        try {
            if (source.exists()) {
                transactionalFileResource.executeInTransaction(new FileOperation() {
                    @Override
                    public void execute(Session session) throws Exception {
                        new CleanDirectory(dest).execute(session);
                    }
                });
                // The clean deletes at its commit, so the copy follows it: copied before, files of
                // the same name would be deleted too.
                File[] files = source.listFiles();
                for (File sourceFile : files) {
                    if (sourceFile.isDirectory()) {
                        // Subdirectories are copied whole into dest under their own names; plain
                        // files go directly into dest.
                        FileUtils.copyDirectoryToDirectory(sourceFile, dest);
                    } else {
                        FileUtils.copyFileToDirectory(sourceFile, dest);
                    }
                }
                log.info("i-0420 | Update of file repository successfull for directory {0}", source.getName());
            } else {
                log.info("i-0421 | nothing found in update message for directory {0}", source.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.warn("w-422 | could not perform the update... because of exception '{0}' will try again in an hours time", e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * True only when the base directory lists at least one entry beginning with "temp". A missing
     * base directory makes list null, which gives false instead of an exception.
     */
    public boolean isUpdateAvailable(String sedexId) {

        final File file = new File(directoryRepository.getFileRepositoryProperty(sedexId, "ablage.base.dir"));

        String[] list = file.list(FileFilterUtils.prefixFileFilter("temp"));

        if(list != null && list.length > 0) {
	
	        final String tmpDir = list[0];
	
	        final File tmpDirFile = new File(file, tmpDir);
	
	        return tmpDirFile.exists();
        }
        return false;

    }

    /**
     * Raises the event in the same call, passing the participant id so listeners know which
     * repository changed.
     */
    void fireEvent(String sedexId) {
        Events.instance().raiseEvent("ablage-updated", sedexId);
    }


}
