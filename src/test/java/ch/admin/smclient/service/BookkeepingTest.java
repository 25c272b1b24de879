package ch.admin.smclient.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.admin.smclient.ApplicationTest;
import ch.admin.smclient.model.GroupedMessageAudit;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Message.MessageState;
import ch.admin.smclient.model.ProcessMapping;
import ch.admin.smclient.model.User;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.NoResultException;

import org.junit.jupiter.api.Test;

public class BookkeepingTest extends ApplicationTest {

	private MessageRepository repository() {
		return component("messageRepository");
	}

	private Message message(String messageId, String sedexId, String recipientId) {
		Message message = new Message();
		message.setMessageId(messageId);
		message.setRecipientId(recipientId);
		message.setMessageDate(new Date(System.currentTimeMillis() - 86400000L));
		message.setMandant(((MandantRepository) component("mandantRepository")).findById(sedexId));
		repository().persist(message);
		return message;
	}

	private static List<String> ownIds(List<Message> messages) {
		return messages.stream().map(Message::getMessageId).filter(id -> id.startsWith("bk")).sorted().collect(Collectors.toList());
	}

	@Test
	public void marksRemovesAndDeletesMessages() {
		((MandantService) component("mandantService")).persist(new Mandant("9-18-1"));
		newCall();
		Message marked = message("bk1-1", SEDEX_ID, "bk-recipient");
		Message removed = message("bk1-2", SEDEX_ID, "bk-recipient");
		message("bk1-3", SEDEX_ID, "bk-recipient");
		message("bk1-3", "9-18-1", "bk-recipient");
		repository().updateAudit(removed, MessageState.TRIAGE, null, "failed");
		newCall();
		User user = new User();
		user.setLogicSedexId("bk-recipient");
		assertEquals(Arrays.asList("bk1-1", "bk1-2", "bk1-3", "bk1-3"), ownIds(repository().findByUserNotDeleted(user)));

		repository().markDeleted(marked);
		repository().remove(repository().findById(removed.getId()));
		repository().delete("bk1-3", SEDEX_ID);
		newCall();
		assertEquals("deleted", repository().findById(marked.getId()).getCurrentStateMsg());
		assertNull(repository().findById(removed.getId()));
		assertEquals(Arrays.asList("9-18-1"), repository().findByMessageId("bk1-3").stream().map(m -> m.getMandant().getSedexId()).collect(Collectors.toList()));
		assertEquals(Arrays.asList("bk1-3"), ownIds(repository().findByUserNotDeleted(user)));
	}

	@Test
	public void keepsTheInternalMessagesOfAGroupedMessage() throws IOException {
		Message grouped = message("bk2-1", SEDEX_ID, null);
		for (String internalId : new String[] { "in-1", "in-2", "in-2" }) {
			GroupedMessageAudit internal = new GroupedMessageAudit();
			internal.setMessage(grouped);
			internal.setMessageId(internalId);
			repository().persist(internal);
		}
		newCall();

		MessageRepository repository = repository();
		assertEquals("in-1", repository.getGroupedMessageAuditByMsgAndInternalMessageId("bk2-1", "in-1").getMessageId());
		assertThrows(IOException.class, () -> repository.getGroupedMessageAuditByMsgAndInternalMessageId("bk2-1", "in-2"));
		assertThrows(NoResultException.class, () -> repository.getGroupedMessageAuditByMsgAndInternalMessageId("bk2-1", "in-3"));
		repository.deleteGroupedMessageAuditByMsg(repository.findById(grouped.getId()));
		newCall();
		assertThrows(NoResultException.class, () -> repository().getGroupedMessageAuditByMsgAndInternalMessageId("bk2-1", "in-1"));
	}

	@Test
	public void findsMessagesOfAProcessAndRemovesAMapping() {
		Date now = new Date();
		message("bk3-1", SEDEX_ID, "bk-3");
		message("bk3-2", SEDEX_ID, null);
		ProcessMappingRepository mappings = component("processMappingRepository");
		mappings.save(new ProcessMapping(31L, "smclient-send-process", "bk3-1", SEDEX_ID, now));
		newCall();

		MessageRepository repository = repository();
		assertEquals("bk3-1", repository.findByMessageId("bk3-1", SEDEX_ID, "bk-3", "smclient-send-process").getMessageId());
		assertThrows(NoResultException.class, () -> repository.findByMessageId("bk3-1", SEDEX_ID, "bk-3", "smclient-receive-process"));
		assertEquals("bk3-2", repository.findByMessageId("bk3-2", SEDEX_ID, null, "smclient-send-process").getMessageId());
		assertTrue(repository.getMessageIdsUntilDate(now, SEDEX_ID).containsAll(Arrays.asList("bk3-1", "bk3-2")));
		assertTrue(repository.getMessageIdsFromDate(now, SEDEX_ID).stream().noneMatch(id -> id.startsWith("bk3-")));

		mappings = component("processMappingRepository");
		mappings.remove(mappings.findMessageInProcess("bk3-1", SEDEX_ID, "smclient-send-process").get(0));
		newCall();
		assertTrue(((ProcessMappingRepository) component("processMappingRepository")).findMessageInProcess("bk3-1", SEDEX_ID, "smclient-send-process").isEmpty());
	}
}
