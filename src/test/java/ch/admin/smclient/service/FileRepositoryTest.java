package ch.admin.smclient.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ch.admin.smclient.ApplicationTest;
import ch.admin.smclient.model.validate.message.MessageDefinition;
import ch.admin.smclient.model.validate.participant.Participant;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

public class FileRepositoryTest extends ApplicationTest {

	@Test
	public void readsTheMessageDefinitionsAndParticipantsOfTheMandant() throws Exception {
		FileRepository fileRepository = component("fileRepository");

		assertEquals(Arrays.asList("9001/01", "9002/01", "10301/eschkg", "elm/qst", "elm/la"),
				fileRepository.getValidMessageDefinitions(SEDEX_ID).stream().map(d -> d.getType() + "/" + d.getSubtype())
						.collect(Collectors.toList()));
		MessageDefinition demo = fileRepository.getMessageDefinition(SEDEX_ID, "9001", "01");
		assertEquals("http://www.example.org/xmlns/demo-9001/1", demo.getCurrentVersion().getNumber());
		assertEquals("eschkg", fileRepository.getMessageDefinition(SEDEX_ID, "10301", "eschkg").getDomain());
		assertEquals(2, fileRepository.getMessageDefinition(SEDEX_ID, "elm").size());
		assertNull(fileRepository.getMessageDefinition(SEDEX_ID, "9001", "99"));
		assertEquals(Arrays.asList("1-4711-1", "2-4712-1"), fileRepository.getParticipants(SEDEX_ID, "9001", "01").stream()
				.map(Participant::getSedexId).collect(Collectors.toList()));
	}
}
