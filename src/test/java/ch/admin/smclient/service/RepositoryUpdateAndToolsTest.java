/*
 * Checks the repository updater and several small services through files under config/. A
 * repository update is staged in config/ablage/temprepository and applied, then verified through
 * the copied files, the replaced definition cache and a receipt zip in the outbox. Asynchronous
 * work is observed by polling with await, by capturing a class's log4j messages with logOf, and by
 * reading the queue of Seam Lifecycle's scheduler through reflection. New outbox zips are found by
 * diffing directory listings taken before and after, and takeMessageXml deletes each zip it reads.
 */
package ch.admin.smclient.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.admin.smclient.ApplicationTest;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.User;
import ch.admin.smclient.service.testplatform.MessagePackService;
import ch.admin.smclient.util.ThreadRegistry;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import javax.persistence.EntityManager;

import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.jboss.seam.async.QuartzTriggerHandle;
import org.jboss.seam.contexts.Lifecycle;
import org.junit.jupiter.api.Test;

public class RepositoryUpdateAndToolsTest extends ApplicationTest {
	private static final File ABLAGE = new File("config/ablage");
	private static final File OUTBOX = new File("config/interface/outbox");
	/**
	 * A demo-9001 update message from 2-4712-1 to 1-4711-1 with id update-1; the receipt must
	 * refer back to that id.
	 */
	private static final String UPDATE_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<message xmlns=\"http://www.example.org/xmlns/demo-9001/1\" minorVersion=\"0\">"
			+ "<header><senderId>2-4712-1</senderId><recipientId>1-4711-1</recipientId><messageId>update-1</messageId><messageType>9001</messageType>"
			+ "<subMessageType>01</subMessageType><messageDate>2024-01-15T10:00:00</messageDate><action>1</action><subject>Update</subject>"
			+ "<testDeliveryFlag>false</testDeliveryFlag></header><content><text>Update</text></content></message>";

	/** the messages logged by the class from now on */
	private static List<String> logOf(Class<?> clazz) {
		// Copy-on-write, because the appender adds lines on logging threads while the test streams
		// over the list.
		List<String> lines = new CopyOnWriteArrayList<String>();
		// The appender stays on the class's logger until a test removes the appenders again.
		Logger.getLogger(clazz).addAppender(new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				lines.add(event.getRenderedMessage());
			}

			@Override
			public void close() {
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}
		});
		return lines;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 100 ms. Once 20000 ms have passed and the condition is still false, the
		// assertion fails the test with "timed out".
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(100)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
		}
	}

	private static void write(File file, String content) throws Exception {
		FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
	}

	private static List<String> outbox() {
		// Wrapped in an ArrayList because callers use removeAll, which the fixed-size list from
		// Arrays.asList does not support.
		return new ArrayList<String>(Arrays.asList(OUTBOX.list()));
	}

	/** the message.xml of a zip in the outbox, which is then removed */
	private static String takeMessageXml(String name) throws Exception {
		File zip = new File(OUTBOX, name);
		// The finally deletes the zip even when reading fails, so later outbox diffs do not pick
		// it up.
		try (ZipFile file = new ZipFile(zip)) {
			return IOUtils.toString(file.getInputStream(file.getEntry("message.xml")), StandardCharsets.UTF_8);
		} finally {
			zip.delete();
		}
	}

	@Test
	public void appliesARepositoryUpdateAndClearsTheCaches() throws Exception {
		// Staged layout: message.xml plus attachments/<dir>/ files; the assertions below expect
		// each such dir to end up under ABLAGE with the same name.
		File temp = new File(ABLAGE, "temprepository");
		write(new File(temp, "message.xml"), UPDATE_XML);
		write(new File(temp, "attachments/integrity/check.groovy"), "// check");
		write(new File(temp, "attachments/participants/version.properties"), "smclient.repository.version=1.0\n");
		write(new File(temp, "attachments/participants/new.list"), "new");
		FileRepository fileRepository = component("fileRepository");
		// Loaded before the update so a different object afterwards proves the cache was rebuilt.
		Object definitions = fileRepository.getValidMessageDefinitions(SEDEX_ID);
		List<String> before = outbox();
		FileRepositoryUpdator updator = component("fileRepositoryUpdator");
		// The staged temprepository is what makes an update available.
		assertTrue(updator.isUpdateAvailable(SEDEX_ID));

		updator.update(new Date(), SEDEX_ID);
		// done when the temp directory is gone and the event has cleared the cached definitions
		await(() -> {
			try {
				// Compared by reference: a new object means the cached definitions were cleared.
				// Checked exceptions are wrapped because a BooleanSupplier cannot throw them.
				return !temp.exists() && fileRepository.getValidMessageDefinitions(SEDEX_ID) != definitions;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});

		assertFalse(updator.isUpdateAvailable(SEDEX_ID));
		// Only the new script remains in integrity.
		assertArrayEquals(new String[] { "check.groovy" }, new File(ABLAGE, "integrity").list());
		String[] participants = new File(ABLAGE, "participants").list();
		Arrays.sort(participants);
		assertArrayEquals(new String[] { "new.list", "version.properties" }, participants);
		assertTrue(new File(ABLAGE, "xsd_xslt/demo-9001-1.xsd").isFile());
		List<String> receipts = outbox();
		// Whatever was not in the outbox before the update is the receipt.
		receipts.removeAll(before);
		assertEquals(1, receipts.size());
		String receipt = takeMessageXml(receipts.get(0));
		// The receipt must reference update-1 and name the recipient 1-4711-1.
		assertTrue(receipt.contains("<referenceMessageId>update-1</referenceMessageId>") && receipt.contains("Update successfull for: 1-4711-1"), receipt);
	}

	@Test
	public void retriesAFailedUpdateAnHourLater() throws Exception {
		File temp = new File(ABLAGE, "temprepository");
		File integrity = new File(ABLAGE, "integrity");
		File aside = new File(ABLAGE, "integrity-aside");
		File participants = new File(ABLAGE, "participants");
		File participantsAside = new File(ABLAGE, "participants-aside");
		// the repository directories to clean are missing
		FileUtils.moveDirectory(integrity, aside);
		FileUtils.moveDirectory(participants, participantsAside);
		write(new File(temp, "message.xml"), UPDATE_XML);
		write(new File(temp, "attachments/integrity/check.groovy"), "// check");
		write(new File(temp, "attachments/participants/new.list"), "new");
		List<String> log = logOf(FileRepositoryUpdator.class);
		// Reads Lifecycle's private static scheduler field as a ScheduledThreadPoolExecutor; its
		// queue size counts the pending scheduled tasks.
		Field field = Lifecycle.class.getDeclaredField("scheduler");
		field.setAccessible(true);
		BlockingQueue<?> scheduled = ((ScheduledThreadPoolExecutor) field.get(null)).getQueue();
		int before = scheduled.size();
		try {
			((FileRepositoryUpdator) component("fileRepositoryUpdator")).update(null, SEDEX_ID);
			// With two directories missing, waits for two log lines starting with w-422 and at
			// least one newly scheduled task.
			await(() -> log.stream().filter(line -> line.startsWith("w-422")).count() == 2 && scheduled.size() > before);
			// Leaves time for any further retry to be queued before asserting that there is
			// exactly one.
			Thread.sleep(500);
			// one retry for the whole update
			assertEquals(before + 1, scheduled.size());
			// The staged update stays in place for the retry.
			assertTrue(temp.exists());
		} finally {
			FileUtils.deleteDirectory(temp);
			FileUtils.moveDirectory(aside, integrity);
			FileUtils.moveDirectory(participantsAside, participants);
			// Drops the capturing appender so later tests do not feed this list.
			Logger.getLogger(FileRepositoryUpdator.class).removeAllAppenders();
		}
	}

	@Test
	public void showsTheProductAndRepositoryVersions() {
		assertEquals("1.0.0", ((ProductVersion) component("productVersion")).getProductVersion());
		assertEquals("1.0", ((RepositoryVersionInfo) component("repositoryVersionInfo")).getVersionName(SEDEX_ID));
	}

	@Test
	public void sendsATestMessagePackToTheUser() throws Exception {
		MessagePackService service = component("messagePackService");
		// Only the demo pack is offered.
		assertArrayEquals(new String[] { "demo" }, service.getMessagePacks(SEDEX_ID));
		User user = new User();
		// The user's logic sedex id becomes the recipient of the pack.
		user.setLogicSedexId("9-9999-9");
		user.setMandant(((EntityManager) component("entityManager")).find(Mandant.class, SEDEX_ID));
		List<String> before = outbox();

		service.send(Arrays.asList("demo"), user);

		List<String> sent = outbox();
		sent.removeAll(before);
		assertEquals(1, sent.size());
		// Zips are named data_demo<messageId>.zip. Stripping the prefix and the ".zip" suffix, for
		// example "data_demoX.zip" to "X", yields the id that the XML must carry.
		String id = sent.get(0).substring("data_demo".length(), sent.get(0).length() - ".zip".length());
		String xml = takeMessageXml(sent.get(0));
		assertTrue(xml.contains("<messageId>" + id + "</messageId>"), xml);
		assertTrue(xml.contains("<recipientId>9-9999-9</recipientId>"), xml);
		assertTrue(xml.contains("<senderId>1-4711-1</senderId>"), xml);
	}

	@Test
	public void logsTheMemoryUseOnASchedule() throws Exception {
		List<String> log = logOf(GetMemoryUsageInfo.class);
		// The job starts now; waiting for two "Scheduled execution" lines shows that it repeats.
		QuartzTriggerHandle handle = ((GetMemoryUsageInfo) component("getMemoryUsageInfo")).scheduleGetMemoryUsageInfo(new Date(), 100L);
		try {
			await(() -> log.stream().filter(line -> line.startsWith("Scheduled execution")).count() >= 2);
		} finally {
			// Cancelled in the finally, so the job does not outlive a failed wait.
			handle.cancel();
			Logger.getLogger(GetMemoryUsageInfo.class).removeAllAppenders();
		}
		// Computed the same way as the logged value, in whole MB: 2147483648 bytes / 1024 / 1024
		// gives 2048.
		long max = Runtime.getRuntime().maxMemory() / 1024 / 1024;
		assertTrue(log.contains("Maximum amount of memory that the JVM attempts to use is " + max + " MB"), log.toString());
		assertTrue(log.stream().anyMatch(line -> line.matches("Amount of free memory in the JVM now is \\d+ MB, current usage is \\d+ MB")), log.toString());
	}

	@Test
	public void keepsTheRegistryOfWorkerThreads() {
		ThreadRegistry registry = component("threadRegistry");
		// A thread that is never started is enough as a registry key.
		Thread worker = new Thread("worker");
		registry.addThread(worker);
		// getThreads is a map keyed by thread, and adding stores a non-null value for it.
		assertTrue(registry.getThreads().get(worker) != null);
		registry.removeThread(worker);
		assertFalse(registry.getThreads().containsKey(worker));
	}
}
