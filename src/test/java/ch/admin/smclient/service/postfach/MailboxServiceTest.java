/*
 * Checks MailboxService against stored messages of the sample mandant: paged and filtered
 * listings, counts per folder view, lookups by id, folder resolution, moving, copying, purging and
 * read marks. The store helper zips a small file into the directory that the folder's location key
 * resolves to. It then persists a Message with subject id plus " page" and type 9001/01, so each
 * row has its file. Test ids carry a prefix such as mb1-, which the like filters and the cleanup
 * before all tests rely on. Counts are read before and after each change, since the shared folders
 * and the database may hold rows of other tests.
 */
package ch.admin.smclient.service.postfach;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.admin.smclient.ApplicationTest;
import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Message.MessageState;
import ch.admin.smclient.model.page.DataPage;
import ch.admin.smclient.service.DomainRepository;
import ch.admin.smclient.service.MandantRepository;
import ch.admin.smclient.service.MessageRepository;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class MailboxServiceTest extends ApplicationTest {

	/** the folders of target/test-run outlive a run: files of an earlier one would be in the way */
	@BeforeAll
	public static void removeFilesOfEarlierRuns() {
		// The pattern matches names such as data_mb1-1.zip, mb5-1.pdf or envl_mb8-1.xml in any
		// folder below config.
		FileUtils.listFiles(new File("config"), new RegexFileFilter(".*mb[1-8]-\\d\\.(zip|xml|pdf)"), TrueFileFilter.INSTANCE).forEach(File::delete);
	}

	private MailboxService service() {
		return component("mailboxService");
	}

	/** stores a message of the sample mandant, subject "page", with its file in the given folder */
	private Message store(String messageId, MailboxFolder folder, long messageDate) throws IOException {
		File dir = service().getDirLocation(SEDEX_ID, folder.getLocationKey());
		Message message = new Message(zip(new File(dir, "data_" + messageId + ".zip"), "message.xml", "<m/>"));
		message.setMessageId(messageId);
		message.setSubject(messageId + " page");
		message.setMessageType("9001");
		message.setSubMessageType("01");
		message.setMessageDate(new Date(messageDate));
		message.setMandant(((MandantRepository) component("mandantRepository")).findById(SEDEX_ID));
		((MessageRepository) component("messageRepository")).persist(message);
		return message;
	}

	private List<String> auditStates(Long messageId) {
		EntityManager entityManager = component("entityManager");
		// Ordering by id gives the audit states in the order they were written.
		return entityManager.createQuery("select a.stateMsg from Audit a where a.message.id = :id order by a.id", String.class)
				.setParameter("id", messageId).getResultList();
	}

	@Test
	public void listsPagesWithFiltersAndSortAndRefusesBadNames() throws IOException {
		long now = System.currentTimeMillis();
		Date before = new Date(now - 1000);
		store("mb1-1", MailboxFolder.INBOX, now - 3000);
		store("mb1-2", MailboxFolder.INBOX, now - 1000);
		store("mb1-3", MailboxFolder.INBOX, now - 2000).setMessageRead(true);
		newCall();
		MailboxService mailboxService = service();
		Map<String, Object> like = Collections.singletonMap("subject", "b1-");

		// With no sort column the newest message date comes first: mb1-2 (now-1000), mb1-3
		// (now-2000), then mb1-1 (now-3000). The dataset size counts all three, though the page
		// holds two.
		DataPage<Message> page = mailboxService.selectMessagesByMailbox(0, 2, null, like, null, null, false, SEDEX_ID);
		assertEquals(3, page.getDatasetSize());
		assertEquals(Arrays.asList("mb1-2", "mb1-3"), ids(page.getData()));
		// The first argument is a row offset, so offset 2 with size 2 yields only the third row.
		page = mailboxService.selectMessagesByMailbox(2, 2, null, like, null, null, false, SEDEX_ID);
		assertEquals(Arrays.asList("mb1-1"), ids(page.getData()));
		// The map after the like map requires equal values, here messageRead true, which only
		// mb1-3 has.
		page = mailboxService.selectMessagesByMailbox(0, 5, "messageId", like, Collections.<String, Object>singletonMap("messageRead", true), before, true, SEDEX_ID);
		assertEquals(1, page.getDatasetSize());
		assertEquals(Arrays.asList("mb1-3"), ids(page.getData()));
		// A nested path is accepted as a sort column. A date of now excludes all three messages,
		// though a date one second earlier still found mb1-3.
		assertEquals(0, mailboxService.selectMessagesByMailbox(0, 5, "mandant.sedexId", like, null, new Date(), true, SEDEX_ID).getDatasetSize());
		// Another sedex id sees none of the sample mandant's messages.
		assertEquals(0, mailboxService.selectMessagesByMailbox(0, 5, null, like, null, null, false, "9-9-9").getDatasetSize());

		// A sort column with a direction word and a nested like key are both refused with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> mailboxService.selectMessagesByMailbox(0, 5, "subject desc", like, null, null, false, SEDEX_ID));
		assertThrows(IllegalArgumentException.class, () -> mailboxService.selectMessagesByMailbox(0, 5, null, Collections.singletonMap("mandant.sedexId", "1"), null, null, false, SEDEX_ID));
	}

	@Test
	public void countsFolderViewsAndListsTypesAndStates() throws IOException {
		MailboxService mailboxService = service();
		MailboxFolder[] views = { MailboxFolder.INBOX, MailboxFolder.INBOX_UNREAD, MailboxFolder.INBOX_IMPORTANT, MailboxFolder.INBOX_READ, MailboxFolder.SENT };
		int[] before = new int[views.length];
		for (int i = 0; i < views.length; i++) {
			before[i] = mailboxService.getNumberOfMessages(SEDEX_ID, views[i]);
		}
		Message read = store("mb2-1", MailboxFolder.INBOX, 0);
		read.setMessageRead(true);
		read.setMessagePriority("1");
		read.setMessageType("9902");
		store("mb2-2", MailboxFolder.INBOX, 0);
		((MessageRepository) component("messageRepository")).updateAudit(read, MessageState.TRIAGE, null, null);
		newCall();

		mailboxService = service();
		// mb2-1 is read with priority 1 and mb2-2 is unread. The inbox gains two, the unread,
		// important and read views gain one each, and the sent folder gains none.
		int[] added = { 2, 1, 1, 1, 0 };
		for (int i = 0; i < views.length; i++) {
			assertEquals(before[i] + added[i], mailboxService.getNumberOfMessages(SEDEX_ID, views[i]), views[i].name());
		}
		List<String> types = mailboxService.getMessageTypes(SEDEX_ID, MailboxFolder.INBOX).stream()
				.map(row -> row[0] + "/" + row[1]).collect(Collectors.toList());
		assertTrue(types.containsAll(Arrays.asList("9001/01", "9902/01")), types.toString());
		assertFalse(mailboxService.getMessageTypes(SEDEX_ID, MailboxFolder.SENT).stream().anyMatch(row -> "9902".equals(row[0])));
		assertTrue(mailboxService.getMessageStatuses().contains("triaged"));
	}

	@Test
	public void loadsMessagesByIdAndTheirLastChange() throws IOException {
		Date before = new Date(System.currentTimeMillis() - 1000);
		Message first = store("mb3-1", MailboxFolder.INBOX, 0);
		Message second = store("mb3-2", MailboxFolder.INBOX, 0);
		newCall();

		MailboxService mailboxService = service();
		List<String> ids = ids(mailboxService.getMessageById(Arrays.asList(first.getId(), second.getId())));
		assertTrue(ids.size() == 2 && ids.containsAll(Arrays.asList("mb3-1", "mb3-2")), ids.toString());
		// An empty id list gives an empty result, and an unknown id gives null.
		assertTrue(mailboxService.getMessageById(Collections.<Long>emptyList()).isEmpty());
		assertEquals("mb3-2", mailboxService.getMessageById(second.getId()).getMessageId());
		assertNull(mailboxService.getMessageById(-1L));
		Date lastChange = mailboxService.getLastMessageChange(first.getId());
		// The last change lies between one second before the store and now.
		assertTrue(lastChange.after(before) && !lastChange.after(new Date()), lastChange.toString());
	}

	@Test
	public void listsTheZipFilesOfAFolderAndResolvesItsDirectory() throws IOException {
		MailboxService mailboxService = service();
		Domain elm = ((DomainRepository) component("domainRepository")).findByName("elm");
		File dir = mailboxService.getDirLocation(SEDEX_ID, "failed.location", elm);
		// With elm the failed folder resolves to the same place as without a domain.
		assertEquals(new File("config/interface/failed").getAbsoluteFile(), dir.getAbsoluteFile());
		assertEquals(dir, mailboxService.getDirLocation(SEDEX_ID, "failed.location"));
		zip(new File(dir, "mb4-1.zip"), "a.xml", "<a/>");
		zip(new File(dir, "mb4-2.zip"), "a.xml", "<a/>");
		// mb4-3.xml is a zip archive too but is left out, so the listing goes by the .zip name
		// ending.
		zip(new File(dir, "mb4-3.xml"), "a.xml", "<a/>");

		assertEquals(Arrays.asList("mb4-1.zip", "mb4-2.zip"), mailboxService.getFileMessageList(MailboxFolder.FAILED, SEDEX_ID).stream()
				.map(File::getName).filter(n -> n.startsWith("mb4-")).sorted().collect(Collectors.toList()));
		// A key without a configured location fails.
		assertThrows(RuntimeException.class, () -> mailboxService.getDirLocation(SEDEX_ID, "unknown.location"));
	}

	@Test
	public void movesAMessageWithStateAuditAndFile() throws Exception {
		Message message = store("mb5-1", MailboxFolder.INBOX, 0);
		File inbox = message.getMessageLocation().getParentFile();
		File pdf = new File(inbox, "mb5-1.pdf");
		// The zip gets one entry only so that a file exists under the PDF name; its content does
		// not matter.
		zip(pdf, "x", "x");
		newCall();

		MailboxService mailboxService = service();
		// The PDF passed in moves along with the message.
		mailboxService.moveMessage(message, MailboxFolder.DELETED, pdf, MessageState.DELETE);
		newCall();
		mailboxService = service();
		Message moved = mailboxService.getMessageById(message.getId());
		File deleted = mailboxService.getDirLocation(SEDEX_ID, "deleted.location");
		// The move updates the folder and the state, writes one audit row and takes the zip out of
		// the inbox.
		assertEquals(deleted.getAbsolutePath(), moved.getFolder());
		assertEquals("deleted", moved.getCurrentStateMsg());
		assertTrue(new File(deleted, "data_mb5-1.zip").isFile());
		assertTrue(new File(deleted, "mb5-1.pdf").isFile());
		assertFalse(new File(inbox, "data_mb5-1.zip").exists());
		assertEquals(Arrays.asList("deleted"), auditStates(message.getId()));

		// triage hands over a message that is not stored yet
		Message received = new Message(zip(new File(inbox, "data_mb5-2.zip"), "message.xml", "<m/>"));
		received.setMessageId("mb5-2");
		received.setMandant(moved.getMandant());
		File failed = mailboxService.getDirLocation(SEDEX_ID, "failed.location");
		// relocateMessage stores a message that had no row yet. It is then found by its message
		// id, with its file in the failed folder and one triaged audit row.
		mailboxService.relocateMessage(received, failed, null, MessageState.TRIAGE);
		newCall();
		Message triaged = ((MessageRepository) component("messageRepository")).findByMessageId("mb5-2").get(0);
		assertEquals(new File(failed, "data_mb5-2.zip").getAbsoluteFile(), triaged.getMessageLocation());
		assertTrue(triaged.getMessageLocation().isFile());
		assertEquals(Arrays.asList("triaged"), auditStates(triaged.getId()));

		// a file that is not stored, and its envelope, moved by their paths
		mailboxService = service();
		File adapterInbox = mailboxService.getDirLocation(SEDEX_ID, "adapter.inbox.location");
		File unstored = zip(new File(adapterInbox, "data_mb5-3.zip"), "message.xml", "<m/>");
		// An archive with no entries is enough for the envelope file to exist.
		File envelope = zip(new File(adapterInbox, "envl_mb5-3.xml"));
		Message forMessage = new Message();
		forMessage.setMandant(moved.getMandant());
		// The Message carries only the mandant, which decides the folders. The file and its
		// envelope are moved by path into adapter.failed.receive.
		mailboxService.moveMessage(forMessage, MailboxFolder.FAILED_TO_RECEIVE, unstored, envelope, MessageState.TRIAGE, null);
		File failedToReceive = mailboxService.getDirLocation(SEDEX_ID, "adapter.failed.receive");
		assertTrue(new File(failedToReceive, "data_mb5-3.zip").isFile() && new File(failedToReceive, "envl_mb5-3.xml").isFile());
	}

	@Test
	public void purgesDeletedMessagesOlderThanADate() throws IOException {
		Date before = new Date(System.currentTimeMillis() - 1000);
		Message message = store("mb6-1", MailboxFolder.DELETED, 0);
		store("mb6-2", MailboxFolder.INBOX, 0);
		newCall();

		MailboxService mailboxService = service();
		// A date one second before storing excludes mb6-1, so the comparison uses a time set at
		// storing, not the message date of 0.
		assertFalse(ids(mailboxService.getMessageOlderThan(SEDEX_ID, before)).contains("mb6-1"));
		List<Message> old = mailboxService.getMessageOlderThan(SEDEX_ID, new Date(System.currentTimeMillis() + 1000)).stream()
				.filter(m -> m.getMessageId().startsWith("mb6-")).collect(Collectors.toList());
		// Only mb6-1 of the two is listed, since mb6-2 lies in the inbox, not among the deleted
		// messages.
		assertEquals(Arrays.asList("mb6-1"), ids(old));
		mailboxService.completeDelete(old.get(0));
		newCall();

		Message purged = service().getMessageById(message.getId());
		// completeDelete keeps the row but sets its state, folder and file name all to "completely
		// deleted", and it writes one audit row.
		assertEquals("completely deleted", purged.getCurrentStateMsg());
		assertEquals("completely deleted", purged.getFolder());
		assertEquals("completely deleted", purged.getFileName());
		assertEquals(Arrays.asList("completely deleted"), auditStates(message.getId()));
	}

	@Test
	public void marksMessagesReadAndUnread() throws IOException {
		MailboxService mailboxService = service();
		int unread = mailboxService.getNumberOfMessages(SEDEX_ID, MailboxFolder.INBOX_UNREAD);
		Message message = store("mb7-1", MailboxFolder.INBOX, 0);
		newCall();

		mailboxService = service();
		Message gone = new Message();
		gone.setId(-1L);
		// The message with id -1 has no row, so the returned count is 1 of the 2 given.
		assertEquals(1, mailboxService.markRead(Arrays.asList(mailboxService.getMessageById(message.getId()), gone), true));
		newCall();
		mailboxService = service();
		// Marking the message read takes it out of the unread view, and the count returns to its
		// value before storing.
		assertEquals(unread, mailboxService.getNumberOfMessages(SEDEX_ID, MailboxFolder.INBOX_UNREAD));
		assertTrue(mailboxService.getMessageById(message.getId()).getMessageRead());

		mailboxService.markRead(mailboxService.getMessageById(message.getId()), false);
		newCall();
		assertEquals(unread + 1, service().getNumberOfMessages(SEDEX_ID, MailboxFolder.INBOX_UNREAD));
	}

	@Test
	public void copiesAMessageAndItsEnvelope() throws IOException {
		Message message = store("mb8-1", MailboxFolder.SENT, 0);
		File sent = message.getMessageLocation().getParentFile();
		zip(new File(sent, "envl_mb8-1.xml"), "x", "x");
		MailboxService mailboxService = service();
		Domain elm = ((DomainRepository) component("domainRepository")).findByName("elm");

		// Copying to the elm adapter outbox drops the data_ prefix and brings the envl_ file
		// along, while the original stays.
		mailboxService.copyMessage(message, MailboxFolder.ADAPTER_OUTBOX, elm);
		File outbox = mailboxService.getDirLocation(SEDEX_ID, "adapter.outbox.location", elm);
		assertTrue(new File(outbox, "mb8-1.zip").isFile());
		assertTrue(new File(outbox, "envl_mb8-1.xml").isFile());
		assertTrue(message.getMessageLocation().isFile());

		// Copying to the failed folder keeps the data_ name.
		mailboxService.copyMessage(message, MailboxFolder.FAILED, null);
		File failed = mailboxService.getDirLocation(SEDEX_ID, "failed.location");
		assertTrue(new File(failed, "data_mb8-1.zip").isFile());
		assertTrue(new File(failed, "envl_mb8-1.xml").isFile());
	}
}
