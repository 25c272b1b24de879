/*
 * Checks how RuleAccessor picks a destination folder from a message's type, sub type, action and
 * test delivery flag for a usecase, with the header given either as fields or as a parsed XML
 * document. The cases show that the specific rule for 9001/01 wins, that a test delivery without
 * such a rule goes to inbox-test, and that anything else falls back to the plain inbox.
 */
package ch.admin.smclient.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.admin.smclient.ApplicationTest;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.rules.Usecase;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

public class RuleAccessorTest extends ApplicationTest {

	/**
	 * Builds an unsaved message for SEDEX_ID and returns the folder of the rule found for it.
	 */
	private String destination(String type, String subType, String action, String testDelivery, Usecase usecase) throws Exception {
		Message message = new Message();
		message.setMandant(new Mandant(SEDEX_ID));
		message.setMessageType(type);
		message.setSubMessageType(subType);
		message.setAction(action);
		message.setTestDeliveryFlag(testDelivery);
		RuleAccessor ruleAccessor = component("ruleAccessor");
		return ruleAccessor.findRule(message, usecase).getDestinationFolder();
	}

	@Test
	public void findsTheSpecificTheTestOrTheDefaultRule() throws Exception {
		assertEquals("config/interface/inbox-demo", destination("9001", "01", "1", "false", Usecase.INBOX));
		// Sub type 02 has no specific rule, so the default applies.
		assertEquals("config/interface/inbox", destination("9001", "02", "1", "false", Usecase.INBOX));
		// A null flag is treated like a non-test delivery.
		assertEquals("config/interface/inbox", destination("9002", "01", "1", null, Usecase.INBOX));
		// Test delivery selects the test folder when there is no specific rule.
		assertEquals("config/interface/inbox-test", destination("9001", "02", "1", "true", Usecase.INBOX));
		// The same message as in the first case gets the default under ADAPTER, so rules depend on
		// the usecase.
		assertEquals("config/interface/inbox", destination("9001", "01", "1", "false", Usecase.ADAPTER));
	}

	/**
	 * Only messageType is always present; the fragment adds whichever other header fields the case
	 * needs.
	 */
	private String parsedDestination(String header) throws Exception {
		Message message = new Message();
		message.setMandant(new Mandant(SEDEX_ID));
		message.setParsedDocument(DocumentHelper.parseText("<message xmlns=\"http://www.example.org/xmlns/demo-9001/1\"><header>"
			+ "<messageType>9001</messageType>" + header + "</header></message>"));
		return ((RuleAccessor) component("ruleAccessor")).findRule(message, Usecase.INBOX).getDestinationFolder();
	}

	@Test
	public void readsAParsedHeaderWithoutItsOptionalFields() throws Exception {
		// A missing testDeliveryFlag still matches the specific rule; a missing subMessageType
		// with the flag set leads to the test folder.
		assertEquals("config/interface/inbox-demo", parsedDestination("<subMessageType>01</subMessageType><action>1</action>"));
		assertEquals("config/interface/inbox-test", parsedDestination("<action>1</action><testDeliveryFlag>true</testDeliveryFlag>"));
	}
}
