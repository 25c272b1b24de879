/*
 * Stand-in for the application server (JBoss AS) that hosts the back end: it starts the
 * application (Seam's components, the persistence unit, the @Startup components) and runs until it
 * is stopped by Ctrl-C or SIGTERM, which stops the application.
 */
package appserver;

import java.util.concurrent.CountDownLatch;

import org.jboss.seam.contexts.Lifecycle;

public class Server {

	public static void main(String[] args) throws InterruptedException {
		CountDownLatch stopped = new CountDownLatch(1);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			Lifecycle.endApplication();
			stopped.countDown();
		}));
		Lifecycle.beginApplication();
		stopped.await();
	}
}
