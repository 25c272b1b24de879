package ch.admin.smclient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import ch.admin.smclient.model.Message;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.jboss.seam.Component;
import org.jboss.seam.contexts.Lifecycle;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the application once for all tests, as the server does, and runs each test in a call.
 * The tests run in target/test-run, on a copy of the sample configuration.
 */
public abstract class ApplicationTest {
	/** the sample mandant of import.sql */
	protected static final String SEDEX_ID = "1-4711-1";

	private static boolean started;

	@BeforeAll
	public static void startApplication() {
		if (!started) {
			Lifecycle.beginApplication();
			Runtime.getRuntime().addShutdownHook(new Thread(Lifecycle::endApplication));
			started = true;
		}
	}

	@BeforeEach
	public void beginCall() {
		Lifecycle.beginCall();
	}

	@AfterEach
	public void endCall() {
		Lifecycle.endCall();
	}

	/** commits what the test did so far and goes on in a new call */
	protected void newCall() {
		Lifecycle.endCall();
		Lifecycle.beginCall();
	}

	@SuppressWarnings("unchecked")
	protected static <T> T component(String name) {
		return (T) Component.getInstance(name);
	}

	/** the message ids of the given messages, in their order */
	protected static List<String> ids(List<Message> messages) {
		return messages.stream().map(Message::getMessageId).collect(Collectors.toList());
	}

	/** writes a zip of the given entry names and contents */
	protected static File zip(File zip, String... namesAndContents) throws IOException {
		zip.getParentFile().mkdirs();
		try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(new FileOutputStream(zip))) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				out.putArchiveEntry(new ZipArchiveEntry(namesAndContents[i]));
				out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
				out.closeArchiveEntry();
			}
		}
		return zip;
	}
}
