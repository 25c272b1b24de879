/*
 * Exercises the property, domain, mandant, message and process-mapping repositories against the
 * application context from ApplicationTest. Each test writes through one set of components, calls
 * newCall, then fetches the components again by name before reading back, so the assertions check
 * stored data rather than objects the test still holds. The mandant helper creates a mandant and
 * its properties in this way. Each test uses its own range of sedex ids (9-1-x, 9-2-x and so on),
 * which keeps its rows apart from those of other tests.
 */
package ch.admin.smclient.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.admin.smclient.ApplicationTest;
import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.ProcessMapping;
import ch.admin.smclient.model.Property;
import ch.admin.smclient.util.InvalidMandantStateException;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

public class RepositoryTest extends ApplicationTest {

	/**
	 * Persists the mandant, then reads keyValues as alternating keys and values and stores one
	 * property per pair, none bound to a domain. For example ("9-1-1", "config.location",
	 * "a-911.properties") stores one property. An odd count fails with
	 * ArrayIndexOutOfBoundsException when it reads the missing value.
	 */
	private void mandant(String sedexId, String... keyValues) {
		MandantService mandantService = component("mandantService");
		mandantService.persist(new Mandant(sedexId));
		// The mandant goes through newCall before any property is stored against its sedex id.
		newCall();
		PropertyRepository propertyRepository = component("propertyRepository");
		for (int i = 0; i < keyValues.length; i += 2) {
			Property property = new Property();
			property.setKey(keyValues[i]);
			property.setValue(keyValues[i + 1]);
			propertyRepository.persist(sedexId, property);
		}
		newCall();
	}

	@Test
	public void storesAndReadsSettingsPerDomain() {
		mandant("9-1-1", "config.location", "a-911.properties");
		PropertyRepository propertyRepository = component("propertyRepository");
		DomainRepository domainRepository = component("domainRepository");
		Domain elm = domainRepository.findByName("elm");
		Property property = new Property();
		property.setKey("config.location");
		property.setValue("elm-911.properties");
		// Same key as the mandant's domain-less property but bound to elm, so 9-1-1 now holds two
		// values for config.location.
		property.setDomain(elm);
		propertyRepository.persist("9-1-1", property);
		newCall();

		propertyRepository = component("propertyRepository");
		// Without a domain the lookup returns the domain-less value, and with elm it returns the
		// elm value; findByName also resolves to the domain-less one.
		assertEquals("a-911.properties", propertyRepository.findByMandant("9-1-1").getProperty("config.location"));
		assertEquals("elm-911.properties", propertyRepository.findByMandantAndDomain("9-1-1", elm).getProperty("config.location"));
		assertEquals("a-911.properties", propertyRepository.findByName("9-1-1", "config.location").getValue());
		// The query spans every mandant and domain. Filtering on "911" drops values stored by
		// other tests, and sorting fixes the order that is compared.
		assertEquals(Arrays.asList("a-911.properties", "elm-911.properties"), propertyRepository.findForAllMandantsAndDomainsByKey("config.location")
				.stream().map(Property::getValue).filter(v -> v.contains("911")).sorted().collect(Collectors.toList()));
		// An unknown mandant gives an empty result, not null.
		assertTrue(propertyRepository.findByMandant("9-9-9").isEmpty());
	}

	@Test
	public void looksUpDomains() {
		// Only a domain-less property is stored, so 9-2-1 counts as configured for the default
		// domain smclient but not for elm.
		mandant("9-2-1", "config.location", "a.properties");
		DomainRepository domainRepository = component("domainRepository");

		assertEquals("smclient", domainRepository.getDefaultDomain().getName());
		// The ids and the order of findAll are those of the seeded domains: elm has id 4 and
		// eschkg has id 5.
		assertEquals(Long.valueOf(5), domainRepository.findByName("eschkg").getId());
		assertEquals(Arrays.asList("smclient", "ech0058v4", "monitoring", "elm", "eschkg"),
				domainRepository.findAll().stream().map(Domain::getName).collect(Collectors.toList()));
		assertEquals("elm", domainRepository.findById(4L).getName());
		// A null id yields null rather than an exception.
		assertNull(domainRepository.findById(null));
		assertTrue(domainRepository.domainIsConfigured("smclient", "9-2-1"));
		assertFalse(domainRepository.domainIsConfigured("elm", "9-2-1"));
		// An unknown domain name answers false.
		assertFalse(domainRepository.domainIsConfigured("unknown", "9-2-1"));
	}

	@Test
	public void togglesMandantsAndRefusesOneWithoutSettings() throws Exception {
		// 9-3-1 has a property and 9-3-2 has none, which decides whether each may be activated.
		mandant("9-3-1", "config.location", "a.properties");
		mandant("9-3-2");
		MandantService mandantService = component("mandantService");

		// After one toggle, findAll lists 9-3-1 but not the inactive 9-3-2, while findAllAdmin
		// still includes 9-3-2.
		mandantService.toggleActiveStateMandanten(Arrays.asList("9-3-1"));
		newCall();
		mandantService = component("mandantService");
		List<String> active = mandantService.findAll().stream().map(Mandant::getSedexId).collect(Collectors.toList());
		assertTrue(active.contains("9-3-1"));
		assertFalse(active.contains("9-3-2"));
		assertTrue(mandantService.findAllAdmin().stream().anyMatch(m -> m.getSedexId().equals("9-3-2")));

		// Toggling the same id again deactivates it; this is read back without a newCall in
		// between.
		mandantService.toggleActiveStateMandanten(Arrays.asList("9-3-1"));
		assertFalse(mandantService.findAll().stream().anyMatch(m -> m.getSedexId().equals("9-3-1")));
		// Effectively final copy so the lambda can capture it.
		MandantService service = mandantService;
		// Activating a mandant with no properties is refused with InvalidMandantStateException.
		assertThrows(InvalidMandantStateException.class, () -> service.toggleActiveStateMandanten(Arrays.asList("9-3-2")));
	}

	@Test
	public void persistsAndFindsMessagesWithTheirAudits() {
		mandant("9-4-1", "config.location", "a.properties");
		MandantRepository mandantRepository = component("mandantRepository");
		MessageRepository messageRepository = component("messageRepository");
		Message message = new Message();
		message.setMessageId("m-4");
		message.setSenderId("9-4-2");
		message.setRecipientId("9-4-1");
		message.setMandant(mandantRepository.findById("9-4-1"));
		messageRepository.persist(message);
		// Second message under the same id, with no sender or recipient set.
		Message noRecipient = new Message();
		noRecipient.setMessageId("m-4");
		noRecipient.setMandant(message.getMandant());
		messageRepository.persist(noRecipient);
		// Adds one TRIAGE audit to the first message, which then also becomes its current state
		// message.
		messageRepository.updateAudit(message, Message.MessageState.TRIAGE, "old.zip", null);
		newCall();

		messageRepository = component("messageRepository");
		// The id alone matches both messages.
		assertEquals(2, messageRepository.findByMessageId("m-4").size());
		// The cases show that the second argument selects the mandant and the third the recipient:
		// 9-4-1 and 9-4-1 give the first message, a null recipient gives the one without
		// recipient, and mandant 9-4-2 gives nothing.
		Message found = messageRepository.findByMessageId("m-4", "9-4-1", "9-4-1").get(0);
		assertEquals("9-4-2", found.getSenderId());
		assertEquals(Message.MessageState.TRIAGE.getMessage(), found.getCurrentStateMsg());
		assertEquals(1, found.getAuditTrail().size());
		assertNull(messageRepository.findByMessageId("m-4", "9-4-1", null).get(0).getRecipientId());
		assertTrue(messageRepository.findByMessageId("m-4", "9-4-2", "9-4-1").isEmpty());
	}

	@Test
	public void savesFindsAndRemovesProcessMappings() {
		ProcessMappingRepository repository = component("processMappingRepository");
		// 86400000 ms is 24 hours, so this mapping is dated a day back.
		Date yesterday = new Date(System.currentTimeMillis() - 86400000L);
		repository.save(new ProcessMapping(7L, "send-process", "m-5", "9-5-1", yesterday));
		repository.save(new ProcessMapping(8L, "receive-process", "m-6", "9-5-1", new Date()));
		newCall();

		repository = component("processMappingRepository");
		// Message id, mandant and process name must all match; the same message under
		// receive-process finds nothing.
		assertEquals(1, repository.findMessageInProcess("m-5", "9-5-1", "send-process").size());
		assertTrue(repository.findMessageInProcess("m-5", "9-5-1", "receive-process").isEmpty());
		assertEquals(2, repository.findByMessageIds(Arrays.asList("m-5", "m-6")).size());
		// An empty id list gives an empty result.
		assertTrue(repository.findByMessageIds(Collections.<String>emptyList()).isEmpty());
		// The cutoff lies one hour back (3600000 ms). Only mapping 7, dated yesterday, is earlier,
		// so only process id 7 is returned; mapping 8, dated now, is excluded.
		assertEquals(Arrays.asList(7L), repository.findByMessageUntilDate(new Date(System.currentTimeMillis() - 3600000L), "9-5-1")
				.stream().map(ProcessMapping::getProcessId).collect(Collectors.toList()));
		repository.removeProcess(7L);
		newCall();
		repository = component("processMappingRepository");
		assertTrue(repository.findMessageInProcess("m-5", "9-5-1", "send-process").isEmpty());
		// Only mapping 8 is left once process 7 has been removed.
		assertEquals(1, repository.findAll().size());
	}
}
