package ch.admin.smclient.service.backup;

import ch.admin.smclient.service.BackupUtility;

import java.io.IOException;
import java.util.Date;

import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.async.Asynchronous;
import org.jboss.seam.annotations.async.Expiration;
import org.jboss.seam.annotations.async.IntervalDuration;
import org.jboss.seam.async.QuartzTriggerHandle;

/**
 * Timer bean running the table and file backups.
 */
@Name(value = "fileBackupJob")
@AutoCreate
public class FileBackupJob {

    /**
     * Seam injects this handle; each async method returns it so the caller can later pause or
     * cancel the scheduled job.
     */
    @In(create = true)
    private QuartzTriggerHandle timer;

    private BackupUtility backupUtility;

    /**
     * Asynchronous method
     * 
     * @param start
     *            when job should run
     * @param interval
     *            when over only interval time
     * @param sedexId
     *            sedex adress of the job
     * @param location
     *            not used
     * @throws IOException
     *             any IO Error
     */
    @Asynchronous
    public QuartzTriggerHandle backupTables(String sedexId, @Expiration Date start,
            @IntervalDuration Long interval, String location) throws IOException {
        // A new BackupUtility is built per run and replaces the previous one in the field.
        backupUtility = new BackupUtility(sedexId);
        backupUtility.backupTables(sedexId);
        return timer;
    }

    @Asynchronous
    public QuartzTriggerHandle backupFiles(String sedexId, @Expiration Date start,
            @IntervalDuration Long interval, String location) throws IOException {
        backupUtility = new BackupUtility(sedexId);
        backupUtility.backupFiles(sedexId);
        return timer;
    }
}
