/*
 * Checks that partialMessageService is one shared instance. It stores XML under distinct integer
 * keys, gives it back, removes it on request and drops entries that are too old.
 */
package ch.admin.smclient.service.partialMessage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import ch.admin.smclient.ApplicationTest;

import org.junit.jupiter.api.Test;

public class PartialMessageServiceTest extends ApplicationTest {

	@Test
	public void registersReadsRemovesAndExpiresPartialMessages() {
		PartialMessageService service = component("partialMessageService");
		assertSame(service, component("partialMessageService"));
		Integer kept = service.registerMessage("<a/>");
		Integer removed = service.registerMessage("<b/>");
		Integer expired = service.registerMessage("<c/>");
		assertNotEquals(kept, removed);

		assertEquals("<a/>", service.getPartialMessageAsXml(kept));
		assertEquals("<b/>", service.removePartialMessage(removed).getXml());
		assertNull(service.getPartialMessage(removed));
		// getCreated returns the stored Date itself. Moving it back 120 minutes (7,200,000 ms)
		// ages the entry enough for the next read to return null, while the fresh entry stays.
		service.getPartialMessage(expired).getCreated().setTime(System.currentTimeMillis() - 120 * 60 * 1000L);
		assertNull(service.getPartialMessage(expired));
		assertEquals("<a/>", service.getPartialMessageAsXml(kept));
	}
}
