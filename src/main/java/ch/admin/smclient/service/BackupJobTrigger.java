package ch.admin.smclient.service;

import ch.admin.smclient.service.backup.FileBackupJob;
import ch.admin.smclient.util.ServicesUtil;

import java.io.IOException;
import java.util.Calendar;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Startup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Name("backupJobTrigger")
@Scope(ScopeType.APPLICATION)
@Startup
public class BackupJobTrigger {

    private static final Logger log = LoggerFactory.getLogger(BackupJobTrigger.class);

    MandantRepository mandantRepository;

    FileRepository fileRepository;

    /**
     * 24 * 60 * 60 * 1000 = 86400000, the repeat interval of each timer.
     */
    private static final Long HOURS_24 = 86400000L; // 24 hours in milliseconds

    /**
     * At startup, schedules the table and the file backup of each mandant whose backup is enabled.
     */
    @Create
    public void initTimers() {
        mandantRepository = ServicesUtil.getComponent(mandantRepository, "mandantRepository");
        fileRepository = ServicesUtil.getComponent(fileRepository, "fileRepository");
        mandantRepository.findAll().forEach(
                m -> {
                    if (fileRepository.isBackupEnabled(m.getSedexId())) {
                        Integer backupTime = fileRepository.getBackupTime(m.getSedexId());
                        FileBackupJob backupJob = ServicesUtil.getComponent(FileBackupJob.class);

                        Calendar cal = Calendar.getInstance();
                        log.debug("backup config time: {} for {}", backupTime, m);
                        // backupTime is used as the hour of day. Only the minute is reset, so
                        // seconds and milliseconds keep their current values. If that hour has
                        // already passed, the first run is at once.
                        cal.set(Calendar.HOUR_OF_DAY, backupTime);
                        cal.set(Calendar.MINUTE, 0);
                        log.debug("backup time: {} for {}", cal.getTime(), m);
                        try {
                            backupJob.backupTables(m.getSedexId(), cal.getTime(), HOURS_24, null);
                            backupJob.backupFiles(m.getSedexId(), cal.getTime(), HOURS_24, null);
                        } catch (IOException e) {
                            log.error("Error while scheduling the backup for {}", m, e);
                        }
                    }
                }
        );
    }
}
