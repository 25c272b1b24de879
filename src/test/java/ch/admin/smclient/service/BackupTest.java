package ch.admin.smclient.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.admin.smclient.ApplicationTest;
import ch.admin.smclient.model.Audit;
import ch.admin.smclient.model.GroupedMessageAudit;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.backup.FileBackupJob;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.EntityManager;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.jboss.seam.async.QuartzTriggerHandle;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class BackupTest extends ApplicationTest {
	private static final File BACKUP_DIR = new File("config/backup");
	private static final long HOURS_24 = 86400000L;

	@TempDir
	File dir;

	private EntityManager em() {
		return component("entityManager");
	}

	private long count(String entity) {
		return (Long) em().createQuery("select count(*) from " + entity + " e where e.mandant.sedexId = :s")
				.setParameter("s", SEDEX_ID).getSingleResult();
	}

	private String read(File file) throws Exception {
		return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
	}

	@Test
	@Order(1)
	public void schedulesTheDailyBackupAtStart() throws Exception {
		long start = ManagementFactory.getRuntimeMXBean().getStartTime();
		Calendar due = Calendar.getInstance();
		due.set(Calendar.HOUR_OF_DAY, 2);
		due.set(Calendar.MINUTE, 0);
		File messages = new File(BACKUP_DIR, "messages.db");
		File[] zips = { new File(BACKUP_DIR, "smClient0.zip"), new File(BACKUP_DIR, "smClient1.zip") };
		if (due.getTimeInMillis() > System.currentTimeMillis()) {
			// first run at 2 o'clock, nothing written since start
			assertFalse(messages.lastModified() >= start);
			return;
		}
		// due: tables and files were backed up at once after start
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try (ZipFile zip0 = new ZipFile(zips[0]); ZipFile zip1 = new ZipFile(zips[1])) {
				assertTrue(messages.lastModified() >= start && zips[0].lastModified() >= start && zips[1].lastModified() >= start);
				assertTrue(new BackupUtility(SEDEX_ID).readSerializedObject(messages.getPath()) instanceof List);
				break;
			} catch (Throwable e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}

	@Test
	@Order(2)
	public void backsUpAndRestoresTheTables() throws Exception {
		Mandant mandant = em().find(Mandant.class, SEDEX_ID);
		for (String id : new String[] { "bk-1", "bk-2" }) {
			Message message = new Message();
			message.setMessageId(id);
			message.setSubject("subject " + id);
			message.setMandant(mandant);
			em().persist(message);
			Audit audit = new Audit(message);
			audit.updateAudit(message);
			em().persist(audit);
			GroupedMessageAudit grouped = new GroupedMessageAudit();
			grouped.setMessageId(id + "-internal");
			grouped.setMessage(message);
			em().persist(grouped);
		}
		newCall();
		long messages = count("Message"), audits = count("Audit");
		long grouped = (Long) em().createQuery("select count(*) from GroupedMessageAudit g where g.message.sedexId = :s")
				.setParameter("s", SEDEX_ID).getSingleResult();

		new BackupUtility(SEDEX_ID).backupTables(SEDEX_ID);
		em().createQuery("delete from Audit a where a.message.id in (select m.id from Message m where m.messageId = 'bk-1')").executeUpdate();
		em().createQuery("delete from GroupedMessageAudit g where g.messageId = 'bk-1-internal'").executeUpdate();
		em().createQuery("delete from Message m where m.messageId = 'bk-1'").executeUpdate();
		newCall();
		assertEquals(messages - 1, count("Message"));

		assertTrue(new BackupUtility(SEDEX_ID).restoreTables(SEDEX_ID));
		newCall();
		assertEquals(messages, count("Message"));
		assertEquals(audits, count("Audit"));
		assertEquals(grouped, (long) (Long) em().createQuery("select count(*) from GroupedMessageAudit g where g.message.sedexId = :s")
				.setParameter("s", SEDEX_ID).getSingleResult());
		Message restored = (Message) em().createQuery("from Message m where m.messageId = 'bk-1'").getSingleResult();
		assertEquals("subject bk-1", restored.getSubject());
		assertEquals(1, restored.getAuditTrail().size());
		assertEquals("bk-1-internal", restored.getInternalMessages().iterator().next().getMessageId());

		// a backup of a class that is gone restores nothing and keeps the messages
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(new ArrayList<Object>(Collections.singletonList(new Lost())));
		}
		FileUtils.writeByteArrayToFile(new File(BACKUP_DIR, "messages.db"),
				new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1).replace("$Lost", "$Gone").getBytes(StandardCharsets.ISO_8859_1));
		assertFalse(new BackupUtility(SEDEX_ID).restoreTables(SEDEX_ID));
		newCall();
		assertEquals(messages, count("Message"));
	}

	private static class Lost implements Serializable {
		private static final long serialVersionUID = 1L;
	}

	@Test
	@Order(3)
	public void backsUpTheTablesWithTheScriptWhenFullDbIsEnabled() throws Exception {
		File script = new File(dir, "backup.sh");
		File out = new File(dir, "out.txt");
		FileUtils.writeStringToFile(script, "#!/bin/sh\necho \"$1\" > " + out.getAbsolutePath() + "\n", StandardCharsets.UTF_8);
		script.setExecutable(true);
		Properties settings = ((FileRepository) component("fileRepository")).getConfiguration(SEDEX_ID);
		settings.setProperty("backup.fullDB.enabled", "true");
		settings.setProperty("backupBatch", script.getAbsolutePath());
		try {
			new BackupUtility(SEDEX_ID).backupTables(SEDEX_ID);
			FileUtils.writeStringToFile(script, "#!/bin/sh\nexit 3\n", StandardCharsets.UTF_8);
			assertThrows(IOException.class, () -> new BackupUtility(SEDEX_ID).backupTables(SEDEX_ID));
		} finally {
			settings.setProperty("backup.fullDB.enabled", "false");
			settings.remove("backupBatch");
		}
		assertEquals("backup\n", read(out));
	}

	@Test
	@Order(4)
	public void backsUpAndRestoresTheFiles() throws Exception {
		File inbox = new File("config/interface/inbox/bk-file.txt");
		File work = new File(System.getProperty("java.io.tmpdir"), "receive-process-bk/work.txt");
		FileUtils.writeStringToFile(inbox, "kept", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(work, "working", StandardCharsets.UTF_8);
		try {
			new BackupUtility(SEDEX_ID).backupFiles(SEDEX_ID);
			FileUtils.writeStringToFile(inbox, "changed", StandardCharsets.UTF_8);
			FileUtils.forceDelete(work);

			assertTrue(new BackupUtility(SEDEX_ID).restoreFiles(SEDEX_ID));
			assertEquals("kept", read(inbox));
			assertEquals("working", read(work));
			try (ZipFile zip = new ZipFile(new File(BACKUP_DIR, "smClient2.zip"))) {
				assertTrue(zip.getEntry("receive-process-bk/work.txt") != null);
			}

			// a missing archive fails its own directory, the later archives are still restored
			FileUtils.forceDelete(new File(BACKUP_DIR, "smClient0.zip"));
			FileUtils.forceDelete(work);
			assertFalse(new BackupUtility(SEDEX_ID).restoreFiles(SEDEX_ID));
			assertEquals("working", read(work));
			// an archive that cannot be written fails the backup
			new File(BACKUP_DIR, "smClient0.zip").mkdir();
			assertThrows(IOException.class, () -> new BackupUtility(SEDEX_ID).backupFiles(SEDEX_ID));
		} finally {
			FileUtils.deleteQuietly(new File(BACKUP_DIR, "smClient0.zip"));
			FileUtils.deleteQuietly(inbox);
			FileUtils.deleteQuietly(work.getParentFile());
		}
	}

	@Test
	@Order(5)
	public void backsUpAndRestoresTheConfiguration() throws Exception {
		File backup = zip(new File(dir, "conf.zip"));
		File rules = new File("config/rules.xml");
		String original = read(rules);
		new BackupUtility(SEDEX_ID).backupConf(SEDEX_ID, backup);
		try (ZipFile zip = new ZipFile(backup)) {
			assertEquals(Stream.of("config.properties", "formservice.properties", "global-config.properties", "message-handler.properties",
					"repository.properties", "rules.xml").map(name -> "configuration_filesA/" + name).collect(Collectors.toList()),
					Collections.list(zip.getEntries()).stream().map(ZipArchiveEntry::getName).sorted().collect(Collectors.toList()));
		}
		FileUtils.writeStringToFile(rules, "changed", StandardCharsets.UTF_8);
		new BackupUtility(SEDEX_ID).restoreConfig(SEDEX_ID, backup);
		assertEquals(original, read(rules));
	}

	@Test
	@Order(6)
	public void repeatsAPassedScheduleAtItsOwnTimes() throws Exception {
		// due a day less three seconds ago, every day: one run at once, the next in three seconds
		File messages = new File(BACKUP_DIR, "messages.db");
		long start = System.currentTimeMillis();
		FileBackupJob job = component("fileBackupJob");
		QuartzTriggerHandle handle = job.backupTables(SEDEX_ID, new Date(start - HOURS_24 + 3000), HOURS_24, null);
		try {
			for (long end = start + 2000; messages.lastModified() < start; Thread.sleep(50)) {
				assertTrue(System.currentTimeMillis() < end, "no run at once");
			}
			Thread.sleep(1000);
			long first = messages.lastModified();
			for (long end = start + 10000; messages.lastModified() == first; Thread.sleep(100)) {
				assertTrue(System.currentTimeMillis() < end, "no run at the next time");
			}
		} finally {
			handle.cancel();
		}
	}
}
