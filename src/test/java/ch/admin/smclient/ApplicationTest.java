package ch.admin.smclient;

import org.jboss.seam.Component;
import org.jboss.seam.contexts.Lifecycle;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the application once for all tests, as the server does, and runs each test in a call.
 */
public abstract class ApplicationTest {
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
}
