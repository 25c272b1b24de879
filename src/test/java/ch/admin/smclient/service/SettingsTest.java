/*
 * Checks how per-mandant settings are resolved. The mandant helper stores a mandant with rows that
 * each name a domain, a key and a value. DirectoryRepository, FileRepository and
 * MessageProcessConfiguration are then asked for folders, timeouts, flags and configurations of
 * that mandant or of the sample mandant. A row with a null domain gives the mandant-wide file and
 * a row with a domain gives the file for that domain; keys missing from the domain file are
 * expected to come from the mandant-wide one. Each test uses fresh mandant ids and a JUnit
 * temporary folder for the settings files it writes.
 */
package ch.admin.smclient.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.admin.smclient.ApplicationTest;
import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Property;
import ch.admin.smclient.util.ServicesUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.configuration.Configuration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SettingsTest extends ApplicationTest {

	/** stores a new mandant with a settings row for each domain and file */
	private void mandant(String sedexId, Object... domainKeyAndFile) {
		((MandantService) component("mandantService")).persist(new Mandant(sedexId));
		newCall();
		// The varargs are read as triples of domain, key and value, so a length that is not a
		// multiple of three fails with ArrayIndexOutOfBoundsException. A null domain stores a
		// mandant-wide row.
		for (int i = 0; i < domainKeyAndFile.length; i += 3) {
			Property property = new Property();
			property.setDomain((Domain) domainKeyAndFile[i]);
			property.setKey((String) domainKeyAndFile[i + 1]);
			// toString turns a File or a Path into its path text, so callers can pass either.
			property.setValue(domainKeyAndFile[i + 2].toString());
			((PropertyRepository) component("propertyRepository")).persist(sedexId, property);
		}
		newCall();
	}

	private static File write(Path dir, String name, String... lines) throws IOException {
		return Files.write(dir.resolve(name), Arrays.asList(lines)).toFile();
	}

	private static long daysAhead(Calendar calendar) {
		// Rounding to whole days hides the milliseconds that pass between the call under test and
		// this check. A five-day timeout read 20 ms earlier gives 431999980 / 86400000 =
		// 4.99999977, which rounds to 5. Dates in the past give negative counts.
		return Math.round((calendar.getTimeInMillis() - System.currentTimeMillis()) / 86400000.0);
	}

	@Test
	public void resolvesFoldersAndTimingPerDomain(@TempDir Path dir) throws IOException {
		Domain elm = ((DomainRepository) component("domainRepository")).findByName("elm");
		File handler = write(dir, "handler.properties", "base.dir.smclient.interface=" + dir.resolve("smc"), "base.dir.adapter=" + dir.resolve("adapter"),
				"inbox.location=inbox", "deleted.location=deleted", "adapter.inbox.location=in", "protocol.receipt.timeout.days=5", "max.num.msg=3",
				"jms.sender.timeout.hours=1.5", "should.message.be.converted=true");
		File repository = write(dir, "repository.properties", "ablage.base.dir=" + dir.resolve("ablage"), "documentation=doc");
		// The elm file sets only its own inbox and elm keys. The adapter inbox and the protocol
		// timeout asserted for elm below are expected from the mandant-wide handler file.
		File elmHandler = write(dir, "elm.properties", "inbox.location=elm-inbox", "elm.timeout.days=10", "forward.message.zipped=true");
		// Only these four folders are created. deleted.location is configured, but smc/deleted is
		// never made, and the lookup of it below is expected to fail.
		for (String folder : new String[] { "smc/inbox", "smc/elm-inbox", "adapter/in", "ablage/doc" }) {
			dir.resolve(folder).toFile().mkdirs();
		}
		// Two mandant-wide rows, for the handler file and the repository file, and one elm row for
		// the elm handler file; each stored value is the file's path.
		mandant("9-15-1", null, "message-handler.location", handler, null, "repository.location", repository, elm, "message-handler.location", elmHandler);
		DirectoryRepository directories = component("directoryRepository");

		assertEquals(dir.resolve("smc/inbox").toFile(), directories.getSmclientInbox("9-15-1"));
		assertEquals(dir.resolve("smc/elm-inbox").toFile(), directories.getSmclientInbox("9-15-1", elm));
		assertEquals(dir.resolve("adapter/in").toFile(), directories.getAdapterInbox("9-15-1", elm));
		assertEquals(dir.resolve("ablage/doc").toFile(), directories.getDocumentationLocation("9-15-1"));
		// Three failures are expected: for a configured folder that does not exist, for a key the
		// handler file does not set (the outbox), and for a mandant id that was never stored.
		assertThrows(RuntimeException.class, () -> directories.getSmclientDeleted("9-15-1"));
		assertThrows(RuntimeException.class, () -> directories.getSmclientOutbox("9-15-1"));
		assertThrows(RuntimeException.class, () -> directories.getLocations("9-15-2"));

		assertEquals(5, daysAhead(directories.getProtocolTimeout("9-15-1", "elm")));
		assertEquals(10, daysAhead(directories.getElmTimeout("9-15-1")));
		// With a null second argument the elm file's 10 days is not used, and 60 days is expected
		// instead.
		assertEquals(60, daysAhead(directories.getElmTimeout("9-15-1", null)));
		assertEquals(1, daysAhead(directories.getJMSSenderTimeout("9-15-1")));
		assertTrue(directories.getElmMessageShouldBeZipped("9-15-1", elm));
		assertTrue(directories.getShouldMessageBeConverted("9-15-1", elm));
		assertEquals(3, directories.getMaxNumMsg("9-15-1", false, elm));
		// These two come from the sample mandant's own configuration: PDF splitting is set for
		// type 9001 but not for 9002.
		assertTrue(directories.getShouldSplitPdfonExport(SEDEX_ID, null, "9001", "01"));
		assertFalse(directories.getShouldSplitPdfonExport(SEDEX_ID, null, "9002", "01"));
	}

	@Test
	public void readsBehaviourSettingsAndGlobalJmsSettings(@TempDir Path dir) throws IOException {
		FileRepository files = component("fileRepository");
		// The values up to the update time are those of the sample mandant's configuration.
		assertEquals(30, files.getFileChangeInterval(SEDEX_ID));
		assertEquals(Arrays.asList("documentation", "repository"), files.getUpdateMessageTypes(SEDEX_ID));
		assertTrue(files.isUpdateMessage(SEDEX_ID, "repository"));
		assertFalse(files.isUpdateMessage(SEDEX_ID, "9001"));
		assertEquals(2048 * 1024, files.getPrintMessageSmaller(SEDEX_ID));
		assertEquals(Arrays.asList("unread", "important"), files.getFilterFolders(SEDEX_ID));
		assertTrue(files.getShouldValidateRecipents(SEDEX_ID, "9001"));
		Calendar update = Calendar.getInstance();
		update.setTime(files.getUpdateTime(SEDEX_ID));
		// The update time is the next 03:00 after now, so it lies in the future and at most one
		// rounded day ahead.
		assertEquals(3, update.get(Calendar.HOUR_OF_DAY));
		assertTrue(update.getTime().after(new Date()) && daysAhead(update) <= 1);

		// A print limit of -1 maps to Long.MAX_VALUE, so no message counts as too big. Listing
		// only 9002 for recipient validation turns validation off for 9001.
		mandant("9-16-1", null, "config.location", write(dir, "config.properties", "print.message.smaller=-1", "validate.recipients.message.types=9002"));
		assertEquals(Long.MAX_VALUE, files.getPrintMessageSmaller("9-16-1"));
		assertFalse(files.getShouldValidateRecipents("9-16-1", "9001"));
		// The file has no filechange.listener.interval, and the read is expected to fail with
		// NumberFormatException instead of taking the sample mandant's 30.
		assertThrows(NumberFormatException.class, () -> files.getFileChangeInterval("9-16-1"));
		assertThrows(RuntimeException.class, () -> files.getDefaultLocale("9-16-2"));
		// a settings file that is not there yet is read once it is
		mandant("9-16-3", null, "config.location", dir.resolve("late.properties"));
		assertThrows(RuntimeException.class, () -> files.getConfiguration("9-16-3"));
		write(dir, "late.properties", "filechange.listener.interval=7");
		assertEquals(7, files.getFileChangeInterval("9-16-3"));

		Properties global = files.getGlobalConfiguration();
		// The JMS getters take no mandant; each must return the same value as the matching key of
		// the global properties.
		assertEquals(Arrays.asList(global.getProperty("jms.queue.name.standard"), global.getProperty("jms.queue.name.priority"),
				global.getProperty("jms.queue.name.result"), global.getProperty("jms.context.url"), global.getProperty("jms.rmi.url")),
				Arrays.asList(files.getJMSQueueNameStandard(), files.getJMSQueueNamePriority(), files.getJMSQueueNameResult(),
						files.getJMSContextURL(), files.getJMSRMIURL()));
		assertEquals(15, files.getJMSSubStepTimeout());
	}

	@Test
	public void selectsTheMessageProcessConfiguration() throws IOException {
		// Both the ServicesUtil instance and the component fetched below are used.
		// getScriptConfiguration accepts either the loaded Configuration or the sedex id.
		MessageProcessConfiguration configuration = ServicesUtil.getMessageProcessConfiguration();
		Configuration mandant = configuration.getConfiguration(SEDEX_ID);
		assertTrue(configuration.getMessageConfiguration(mandant, "9001", "01").getBoolean("message-validation"));
		// Lookups that find no matching node return an empty configuration rather than null, as
		// for sub-type 02 here and for the elm-send-process script and the elm domain below.
		assertTrue(configuration.getMessageConfiguration(mandant, "9001", "02").isEmpty());
		assertEquals("config/scripts/receive-demo.groovy", configuration.getScriptConfiguration(mandant, "9001", "01", "receive-process").getString("@path"));
		assertEquals(Arrays.asList("config/script-output"), Arrays.asList(
				configuration.getScriptConfiguration(SEDEX_ID, "9001", "01", "receive-process").getStringArray("args")));
		assertTrue(configuration.getScriptConfiguration(mandant, "9001", "01", "elm-send-process").isEmpty());
		assertTrue(configuration.getConfiguration(SEDEX_ID, ((DomainRepository) component("domainRepository")).findByName("elm")).isEmpty());

		// A relative path to a file that does not exist is expected to make getConfiguration throw
		// IOException.
		mandant("9-17-1", null, "message-process.location", "no/such/message-process.xml");
		MessageProcessConfiguration missing = component("messageProcessConfiguration");
		assertThrows(IOException.class, () -> missing.getConfiguration("9-17-1"));
	}
}
