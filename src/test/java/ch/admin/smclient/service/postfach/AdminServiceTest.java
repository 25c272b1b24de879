/*
 * Checks AdminService's audit search, audit trail, user and role management and log-in lookups,
 * plus the LDAP settings that FileRepository reads from a mandant's config file. Helpers store
 * messages of the sample mandant with a subject of the id plus " audit", attach grouped internal
 * messages, and create users with role ids through updateUser. Message ids, user names and
 * internal ids carry a per-test prefix such as ad1-, so rows of other tests are filtered out.
 */
package ch.admin.smclient.service.postfach;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.admin.smclient.ApplicationTest;
import ch.admin.smclient.model.GroupedMessageAudit;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Message.MessageState;
import ch.admin.smclient.model.Property;
import ch.admin.smclient.model.Role;
import ch.admin.smclient.model.User;
import ch.admin.smclient.model.page.DataPage;
import ch.admin.smclient.service.FileRepository;
import ch.admin.smclient.service.LDAPProperties;
import ch.admin.smclient.service.MandantRepository;
import ch.admin.smclient.service.MandantService;
import ch.admin.smclient.service.MessageRepository;
import ch.admin.smclient.service.PropertyRepository;
import ch.admin.smclient.service.StatusCode;
import ch.admin.smclient.service.postfach.AdminService.MemberInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AdminServiceTest extends ApplicationTest {

	private AdminService service() {
		return component("adminService");
	}

	private Message store(String messageId) {
		Message message = new Message();
		message.setMessageId(messageId);
		message.setSubject(messageId + " audit");
		message.setMandant(((MandantRepository) component("mandantRepository")).findById(SEDEX_ID));
		((MessageRepository) component("messageRepository")).persist(message);
		return message;
	}

	private void internal(Message message, String messageId) {
		GroupedMessageAudit internal = new GroupedMessageAudit();
		internal.setMessage(message);
		internal.setMessageId(messageId);
		((MessageRepository) component("messageRepository")).persist(internal);
	}

	private User user(String name, Mandant mandant, String password, Long... roleIds) {
		User user = new User();
		user.setUsername(name);
		user.setPassword(password);
		user.setMandant(mandant);
		// Each role id is looked up by getRoleById; with no ids the user gets an empty role set.
		user.setRole(Arrays.stream(roleIds).map(service()::getRoleById).collect(Collectors.toSet()));
		service().updateUser(user);
		return user;
	}

	@Test
	public void searchesMessagesForTheAuditScreen() {
		Date before = new Date(System.currentTimeMillis() - 1000);
		Message triaged = store("ad1-1");
		Message grouped = store("ad1-2");
		((MessageRepository) component("messageRepository")).updateAudit(triaged, MessageState.TRIAGE, null, null);
		internal(grouped, "inner-ad1");
		newCall();

		AdminService service = service();
		Map<String, Object> like = Collections.singletonMap("subject", "d1-");
		// Page 0 with size 1 returns one row, while getDatasetSize still counts both matches. The
		// like value d1- matches inside "ad1-1 audit" and "ad1-2 audit".
		DataPage<Message> page = service.selectMessageForAudit(0, 1, "messageId", like, before, before, true, SEDEX_ID, null);
		assertEquals(2, page.getDatasetSize());
		assertEquals(Arrays.asList("ad1-1"), ids(page.getData()));
		// With ascending false the order by messageId is reversed.
		assertEquals(Arrays.asList("ad1-2", "ad1-1"), ids(service.selectMessageForAudit(0, 5, "messageId", like, null, null, false, SEDEX_ID, null).getData()));
		// a key that is a nested property path
		assertEquals(Arrays.asList("ad1-1", "ad1-2"), ids(service.selectMessageForAudit(0, 5, "messageId",
				Map.of("subject", "d1-", "mandant.sedexId", "4711"), null, null, true, SEDEX_ID, null).getData()));
		// A MemberInfo filters through a collection of the message. Here it selects audit rows
		// whose stateMsg is like triag, which only ad1-1 has.
		MemberInfo audit = service.new MemberInfo("Audit", "stateMsg", "p1", "triag");
		assertEquals(Arrays.asList("ad1-1"), ids(service.selectMessageForAudit(0, 5, "messageId", like, null, null, true, SEDEX_ID,
				Collections.singletonMap("auditTrail", audit)).getData()));
		// The same kind of filter on internalMessages finds only ad1-2, the message with a grouped
		// internal message.
		MemberInfo inner = service.new MemberInfo("GroupedMessageAudit", "messageId", "p2", "inner-ad");
		assertEquals(Arrays.asList("ad1-2"), ids(service.selectMessageForAudit(0, 5, "messageId", like, null, null, true, SEDEX_ID,
				Collections.singletonMap("internalMessages", inner)).getData()));
		Date later = new Date(System.currentTimeMillis() + 1000);
		// Either date set one second ahead excludes both messages.
		assertEquals(0, service.selectMessageForAudit(0, 5, "messageId", like, later, null, true, SEDEX_ID, null).getDatasetSize());
		assertEquals(0, service.selectMessageForAudit(0, 5, "messageId", like, null, later, true, SEDEX_ID, null).getDatasetSize());
		// A null sort column is refused here, while MailboxService accepts it.
		assertThrows(IllegalArgumentException.class, () -> service.selectMessageForAudit(0, 5, null, like, null, null, true, SEDEX_ID, null));
	}

	@Test
	public void showsAuditTrailFailureAndInternalMessages() {
		Message failed = store("ad2-1");
		Message timedOut = store("ad2-2");
		MessageRepository messageRepository = component("messageRepository");
		messageRepository.updateAudit(failed, MessageState.TRIAGE, null, null);
		// The script state carries the script name and an error text, and the trail is expected to
		// end with that text.
		messageRepository.updateAudit(failed, MessageState.SCRIPT_END, "a.groovy", "script failed");
		messageRepository.updateAudit(timedOut, MessageState.TRIAGE, null, StatusCode.TIMEOUT_PROTOCOL_RECEIPT.getMessage());
		for (int i = 1; i <= 3; i++) {
			internal(timedOut, "inner-ad2-" + i);
		}
		newCall();

		AdminService service = service();
		List<String> trail = service.getAuditInfobyMsgId(failed.getId()).stream().map(Object::toString).collect(Collectors.toList());
		assertEquals(2, trail.size());
		assertTrue(trail.get(0).contains(" triaged ") && trail.get(1).contains(" script ended ") && trail.get(1).endsWith("script failed"), trail.toString());
		assertTrue(service.messageHasFailed(failed.getId()));
		// A timeout status text alone does not count as failed, nor does a message with no audit
		// rows.
		assertFalse(service.messageHasFailed(timedOut.getId()));
		assertFalse(service.messageHasFailed(store("ad2-3").getId()));
		// A limit of 2 returns two of the three internal messages, and a limit of 0 returns all
		// three.
		assertEquals(2, service.getFirstInternalMessages(timedOut, 2).size());
		assertEquals(new HashSet<>(Arrays.asList("inner-ad2-1", "inner-ad2-2", "inner-ad2-3")),
				service.getFirstInternalMessages(timedOut, 0).stream().map(GroupedMessageAudit::getMessageId).collect(Collectors.toSet()));
	}

	@Test
	public void managesUsersAndRoles() {
		Mandant mandant = ((MandantRepository) component("mandantRepository")).findById(SEDEX_ID);
		// Role ids 1 and 4 are used as Admin and SuperUser; the lookup below checks id 1.
		Long admin = 1L, superUser = 4L;
		assertEquals(Arrays.asList("ActiveUser", "Admin", "PassiveUser", "SuperUser"),
				service().selectAllRoles().stream().map(Role::getName).collect(Collectors.toList()));
		assertEquals("Admin", service().getRoleById(admin).getName());
		User anna = user("ad3-anna", mandant, "secret", admin);
		user("ad3-bert", mandant, "secret");
		user("ad3-root", mandant, "secret", superUser);
		newCall();

		// The user with the super-user role is not in the mandant's list; only anna and bert are.
		assertEquals(Arrays.asList("ad3-anna", "ad3-bert"), service().selectAllUsers(SEDEX_ID).stream().map(User::getUsername)
				.filter(n -> n.startsWith("ad3-")).collect(Collectors.toList()));
		User edited = service().getUserById(anna.getId());
		newCall();
		edited.setFirstname("Anna");
		// An empty password and a null role set leave the stored password and roles as they were,
		// while the first name is updated.
		edited.setPassword("");
		edited.setRole(null);
		service().updateUser(edited);
		newCall();
		User stored = service().getUserById(anna.getId());
		assertEquals("Anna", stored.getFirstname());
		assertEquals("secret", stored.getPassword());
		assertEquals(Arrays.asList("Admin"), stored.getRole().stream().map(Role::getName).collect(Collectors.toList()));

		// After deletion getUserById returns null rather than throwing.
		service().deleteUsers(Arrays.asList(anna.getId()));
		newCall();
		assertNull(service().getUserById(anna.getId()));
		assertEquals(Arrays.asList("ad3-bert"), service().selectAllUsers(SEDEX_ID).stream().map(User::getUsername)
				.filter(n -> n.startsWith("ad3-")).collect(Collectors.toList()));
	}

	@Test
	public void looksUpUsersForLogInAndReadsLdapSettings(@TempDir Path dir) throws IOException {
		MandantService mandantService = component("mandantService");
		mandantService.persist(new Mandant("9-14-1"));
		// The config of 9-14-1 enables LDAP and sets only the provider URL and the admin role
		// mapper.
		File config = Files.write(dir.resolve("config.properties"), Arrays.asList("LDAP.enabled=true", "ldap.provider.url=ldap://ldap.example:389", "AdminRoleMapper=smc-admins")).toFile();
		newCall();
		Property property = new Property();
		property.setKey("config.location");
		property.setValue(config.getPath());
		((PropertyRepository) component("propertyRepository")).persist("9-14-1", property);
		MandantRepository mandants = component("mandantRepository");
		user("ad4-user", mandants.findById(SEDEX_ID), "pw");
		user("ad4-idle", mandants.findById("9-14-1"), "pw");
		user("ad4-root", null, "pw", 4L);
		user("ad4-none", null, "pw", 1L);
		newCall();

		AdminService service = service();
		assertEquals("ad4-user", service.getUserByName("ad4-user", SEDEX_ID).getUsername());
		// The user of the LDAP-enabled mandant is not returned by name, while the user of the
		// sample mandant is.
		assertNull(service.getUserByName("ad4-idle", "9-14-1"));
		assertEquals("ad4-root", service.getSuperUser("ad4-root").getUsername());
		// Only a user with the SuperUser role is found; ad4-none has Admin.
		assertNull(service.getSuperUser("ad4-none"));

		FileRepository fileRepository = component("fileRepository");
		LDAPProperties ldap = fileRepository.getLDAPProperties("9-14-1");
		assertTrue(ldap.isLdapEnabled());
		assertEquals("ldap://ldap.example:389", ldap.getProviderURL());
		// Mappers not set in the file default to the role names.
		assertEquals(Arrays.asList("smc-admins", "ActiveUser", "PassiveUser", "SuperUser"), Arrays.asList(ldap.getAdminRoleMapper(),
				ldap.getActiveUserRoleMapper(), ldap.getPassiveUserRoleMapper(), ldap.getSuperUserRoleMapper()));
		assertTrue(fileRepository.isLDAPEnabled("9-14-1"));
		// The sample mandant's config does not enable LDAP.
		assertFalse(fileRepository.isLDAPEnabled(SEDEX_ID));
	}
}
