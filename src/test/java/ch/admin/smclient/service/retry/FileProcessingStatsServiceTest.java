/*
 * Checks that the retry limit counts processing per file content and per process type. Three
 * processed rounds of one file refuse a second file with the same bytes for RECEIVE but leave SEND
 * open. Deleting the over-tried record opens RECEIVE again.
 */
package ch.admin.smclient.service.retry;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.admin.smclient.ApplicationTest;
import ch.admin.smclient.model.retry.FileProcessingStats.ProcessType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FileProcessingStatsServiceTest extends ApplicationTest {
	@TempDir
	File dir;

	@Test
	public void refusesAFileOnceItsContentReachedTheMaximumRetries() throws Exception {
		// A random UUID makes the content, and so its hash, new to the service on every run.
		String content = UUID.randomUUID().toString();
		File file = new File(dir, "data_1.zip");
		File sameContent = new File(dir, "data_2.zip");
		FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(sameContent, content, StandardCharsets.UTF_8);
		FileProcessingStatsService service = component("fileProcessingStatsService");

		for (int i = 0; i < 3; i++) {
			assertTrue(service.checkIfFileCanBeProcessedAgain(file, ProcessType.RECEIVE));
			service.markProcessed(file, ProcessType.RECEIVE);
		}
		// The copy has never been marked itself and is refused only because its content matches.
		assertFalse(service.checkIfFileCanBeProcessedAgain(sameContent, ProcessType.RECEIVE));
		assertTrue(service.checkIfFileCanBeProcessedAgain(file, ProcessType.SEND));

		service.deleteOverTriedMessage(file, ProcessType.RECEIVE);
		assertTrue(service.checkIfFileCanBeProcessedAgain(file, ProcessType.RECEIVE));
	}
}
