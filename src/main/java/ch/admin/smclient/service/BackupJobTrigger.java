package ch.admin.smclient.service;

import ch.admin.smclient.util.ServicesUtil;

import java.io.IOException;
import java.util.Calendar;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerService;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@Startup
public class BackupJobTrigger {

    private static final Logger log = LoggerFactory.getLogger(BackupJobTrigger.class);

    @Resource
    TimerService timerService;

    @Inject
    MandantRepository mandantRepository;

    @Inject
    FileRepository fileRepository;

    /**
     * 24 * 60 * 60 * 1000 = 86400000, the repeat interval of each timer.
     */
    private static final Long HOURS_24 = 86400000L; // 24 hours in milliseconds

    /**
     * At startup, creates one repeating timer for each mandant whose backup is enabled. The
     * BackupUtility goes in as timer info and comes back in execute.
     */
    @PostConstruct
    public void initTimers() {
        mandantRepository.findAll().forEach(
                m -> {
                    if (fileRepository.isBackupEnabled(m.getSedexId())) {
                        Integer backupTime = fileRepository.getBackupTime(m.getSedexId());
                        BackupUtility backupUtility = ServicesUtil.getComponent(BackupUtility.class);

                        Calendar cal = Calendar.getInstance();
                        log.debug("backup config time: {} for {}", backupTime, m);
                        // backupTime is used as the hour of day. Only the minute is reset, so
                        // seconds and milliseconds keep their current values. If that hour has
                        // already passed, the first expiration lies earlier today.
                        cal.set(Calendar.HOUR_OF_DAY, backupTime);
                        cal.set(Calendar.MINUTE, 0);
                        log.debug("backup time: {} for {}", cal.getTime(), m);
                        backupUtility.setSedexId(m.getSedexId());

                        timerService.createTimer(cal.getTime(), HOURS_24, backupUtility);
                    }
                }
        );
    }

    @Timeout
    public void execute(Timer timer) {
        BackupUtility backupJob = (BackupUtility) timer.getInfo();
        backupJob.init();

        // A failed table backup is only logged, so the file backup below still runs.
        try {
            // backup of tables
            backupJob.backupTables();
        } catch (IOException e) {
            log.error("Error while creating backup for the Table Message", e);
        }

        // backup of files
        backupJob.backupFiles();
    }
}
