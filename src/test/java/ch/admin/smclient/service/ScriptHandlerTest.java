/*
 * Runs ScriptHandler on received messages and checks the outcome through audit rows and the file
 * that the receive script writes under config/script-output. The received helper persists a
 * message built from a zip holding message.xml, and handle starts the receive process for it.
 * Because the audits are checked by polling, audits queries the database until the expected number
 * of rows exists or 20 seconds have passed.
 */
package ch.admin.smclient.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.admin.smclient.ApplicationTest;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.script.ScriptHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ScriptHandlerTest extends ApplicationTest {
	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<message xmlns=\"http://www.example.org/xmlns/demo-9001/1\" minorVersion=\"0\">"
			+ "<header><senderId>2-4712-1</senderId><recipientId>1-4711-1</recipientId><messageId>%s</messageId><messageType>9001</messageType>"
			+ "<subMessageType>01</subMessageType><messageDate>2024-01-15T10:00:00</messageDate><action>1</action><subject>Script</subject>"
			+ "<testDeliveryFlag>false</testDeliveryFlag></header><content><text>Hallo</text></content></message>";

	/**
	 * JUnit supplies a fresh directory for each test, which holds the message zips.
	 */
	@TempDir
	File dir;

	private Message received(String messageId, String type) throws Exception {
		Message message = new Message(zip(new File(dir, messageId + ".zip"), "message.xml", String.format(XML, messageId)));
		message.setMessageId(messageId);
		// The type field, not the XML, selects the script: script-3 carries a 9001 document with
		// type 9002, and no script runs for it.
		message.setMessageType(type);
		message.setSubMessageType("01");
		message.setMandant(((EntityManager) component("entityManager")).find(Mandant.class, SEDEX_ID));
		((MessageRepository) component("messageRepository")).persist(message);
		newCall();
		return message;
	}

	private void handle(Message message) {
		((ScriptHandler) component("scriptHandler")).handle(message, SEDEX_ID, "receive-process", null);
	}

	@SuppressWarnings("unchecked")
	private List<Object[]> audits(String messageId, int count) throws Exception {
		// Calls newCall before each query and returns the rows ordered by id once count is reached
		// or the 20000 ms deadline passes. A timeout returns fewer rows, so the caller's get
		// fails.
		for (long end = System.currentTimeMillis() + 20000;; Thread.sleep(100)) {
			newCall();
			List<Object[]> rows = ((EntityManager) component("entityManager"))
					.createQuery("select a.stateMsg, a.error from Audit a where a.message.messageId = :id order by a.id")
					.setParameter("id", messageId).getResultList();
			// A count of 0 returns after the first query.
			if (rows.size() >= count || System.currentTimeMillis() > end) {
				return rows;
			}
		}
	}

	@Test
	public void runsTheReceiveScriptOfTheMessageType() throws Exception {
		File output = new File("config/script-output/script-1.txt");
		// Removes earlier output so the read below sees only this run.
		FileUtils.deleteQuietly(output);
		handle(received("script-1", "9001"));

		List<Object[]> audits = audits("script-1", 2);
		assertEquals("script started", audits.get(0)[0]);
		// A successful run leaves two audits, started then ended, and the second has a null error.
		assertEquals("script ended", audits.get(1)[0]);
		assertEquals(null, audits.get(1)[1]);
		String text = FileUtils.readFileToString(output, StandardCharsets.UTF_8);
		// The script writes lines for messageId, messageType, the message.xml path and a pdf path.
		assertTrue(text.startsWith("messageId=script-1\nmessageType=9001\nxml="), text);
		assertTrue(text.contains("message.xml\npdf="), text);
		assertTrue(text.endsWith(".pdf\n"), text);
	}

	@Test
	public void auditsTheScriptsErrorAndRunsNoneForATypeWithoutScript() throws Exception {
		// the script cannot write its output where a directory stands
		new File("config/script-output/script-2.txt").mkdirs();
		// Its audits still end with "script ended", with a generic error text.
		handle(received("script-2", "9001"));
		List<Object[]> audits = audits("script-2", 2);
		assertEquals("script ended", audits.get(1)[0]);
		assertEquals("error in script. See logs for details", audits.get(1)[1]);

		handle(received("script-3", "9002"));
		// With a count of 0 this checks for no audits at that moment, and for no output file.
		assertEquals(0, audits("script-3", 0).size());
		assertFalse(new File("config/script-output/script-3.txt").exists());

		// The integrity script name resolves to config/ablage/integrity/check.groovy.
		assertEquals(new File("config/ablage/integrity/check.groovy").getAbsoluteFile(),
				((FileRepository) component("fileRepository")).getIntegrityCheckGroovyScript(SEDEX_ID, "check.groovy").getAbsoluteFile());
	}
}
