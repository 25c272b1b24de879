/*
 * Checks that JMSTimerImpl calls restart on its QueueListener once its waiting time has passed,
 * and that stop prevents that call. Listener records restart in a latch of count one and ignores
 * run and shutdown.
 */
package ch.admin.smclient.service.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class JMSTimerImplTest {

	static class Listener implements QueueListener {
		final CountDownLatch restarted = new CountDownLatch(1);

		public void run() {
		}

		public void shutdown() {
		}

		public void restart() {
			restarted.countDown();
		}
	}

	@Test
	public void restartsTheListenerWhenTheWaitingTimeHasPassed() throws InterruptedException {
		Listener listener = new Listener();
		// A waiting time of 0 lets the restart come at once. The latch wait bounds the test at
		// five seconds.
		new JMSTimerImpl("elapsed", 0, listener).start();
		assertTrue(listener.restarted.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void doesNotRestartTheListenerAfterStop() throws InterruptedException {
		Listener listener = new Listener();
		JMSTimerImpl timer = new JMSTimerImpl("stopped", 1, listener);
		timer.start();
		timer.stop();

		// The timer thread is found by its name. If it has already ended it is not listed, and the
		// join is skipped.
		Thread timerThread = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().equals("Timer for:stopped")).findFirst().orElse(null);
		if (timerThread != null) {
			timerThread.join(5000);
			assertFalse(timerThread.isAlive());
		}
		// A count still at 1 means restart was never called.
		assertEquals(1, listener.restarted.getCount());
	}
}
