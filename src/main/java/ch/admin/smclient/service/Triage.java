package ch.admin.smclient.service;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.rules.Rule;
import ch.admin.smclient.model.rules.Usecase;
import ch.admin.smclient.service.postfach.MailboxService;
import ch.admin.smclient.util.ServicesUtil;
import ch.lambdaj.Lambda;
import ch.lambdaj.function.convert.Converter;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.log.Log;

/**
 * This class is used to perform the Triage on messages with no rule appliying to them or that were mapped to default
 * rules.
 * 
 * <pre>
 * The triage tries to determine
 * 1. if it can move the message to the rule defined in the db
 *    1.1 if it can't, it moves the message to the location of the default rule
 * </pre>
 */
@Name("triage")
@AutoCreate
public class Triage {

	/**
	 * Receipts carry their sender in place of a recipient, so both are collected as recipient ids.
	 */
	private static final String RECIPIENT_IDS_XPATH =
		"//ns:envelope/ns:recipientId | //ns:receipt/ns:senderId";

	private static final String MESSAGE_TYPE_XPATH =
		"//ns:envelope/ns:messageType | //ns:receipt/ns:messageType";

	@Logger
	Log log;

	@In
	RuleAccessor ruleAccessor;

	FileRepository fileRepository;

	MailboxService mailboxService;

	/**
	 * The fallback folder from the default rule is used without checking that it exists.
	 */
	public void executeTriage(Message message, Usecase usecase) throws IOException {
		Rule rule = ruleAccessor.findRule(message, usecase);
		File newLocation = new File(rule.getDestinationFolder());
		if (newLocation.exists()) {
			relocateMessage(message, newLocation);
		} else {
			log.warn("w-0209 | Unable to move message {0} to {1}, cause {1} doesn't exist.",
				message.getMessageId(), newLocation);
			// find the default rule for triage
			Rule defaultRule = ruleAccessor.findDefaultRule(message.getMandant().getSedexId(), usecase);
			File defaultLocation = new File(defaultRule.getDestinationFolder());
			relocateMessage(message, defaultLocation);
			log.warn(
				"w-0209 | Unable to move message {0} to {1}, cause {1} doesn't exist. Message has been moved to default folder {2}",
				message.getMessageId(), newLocation, defaultLocation);
		}
	}

	/**
	 * Method to decide wether or not a message should be picked up by the adapter
	 * 
	 * @param sedexId
	 * @param message
	 * @return boolean telling you if the fileLike given to the method should be picked up by the adapter
	 */
	public boolean shouldPickupMessage(String sedexId, File message) {
		// With a default adapter rule the criteria rules are never consulted; only envelope
		// presence matters, and only when waiting for envelopes is configured.
		if (ruleAccessor.findDefaultRule(sedexId, Usecase.ADAPTER) != null) {
			if (getFileRepository().getShouldWaitForEnvelope(sedexId)) {
				boolean envlIsPresent = message.exists();
				if (!envlIsPresent) {
					log.info("Envlope {0} does not exist. Message will be ignored", message);
				}
				return envlIsPresent;
			} else {
				return true;
			}
		}
		if (!message.exists()) {
			return false;
		}
		try {
			Document parsedMessage = MessageParser.parseMessage(message);
			@SuppressWarnings("unchecked")
			List<String> recipientIds = Lambda.collect(MessageParser.findNodes(parsedMessage, RECIPIENT_IDS_XPATH),
				Lambda.on(Element.class).getText());

			// normalize the participant ids before comparing them with the rules
			Converter<String, String> recipientIdsHandler = new Converter<String, String>() {
				public String convert(String from) {
					return MessageHandler.handleParticipantId(from);
				}
			};

			recipientIds = Lambda.convert(recipientIds, recipientIdsHandler);

			String typeValue =
				MessageParser.findNode(parsedMessage, MESSAGE_TYPE_XPATH).getText();
			// Messages for this recipient id bypass all rule criteria.
			if (recipientIds.contains(MessageHandler.SEDEX_ID_SEDEX_SERVER)) {
				return message.exists();
			} else {

				List<Rule> rulesWithCriteria =
					ruleAccessor.findAdapterRulesWithCriteria(sedexId);
				// the first rule with criteria that matches decides
				for (Rule rule : rulesWithCriteria) {
					// A null criterion matches only if the other criterion matches, and a rule
					// with both criteria null matches no message.
					if (recipientIds.contains(rule.getCriteria().getRecipientId()) &&
						typeValue.equals(rule.getCriteria().getMessageType())) {
						return message.exists();
					} else if (recipientIds.contains(rule.getCriteria().getRecipientId()) &&
						rule.getCriteria().getMessageType() == null) {
						return message.exists();
					} else if (typeValue.equals(rule.getCriteria().getMessageType()) &&
						rule.getCriteria().getRecipientId() == null) {
						return message.exists();
					}
				}
				// no rule with criteria matches
				if (!rulesWithCriteria.isEmpty()) {
					return false;
				}

			}

		} catch (IOException e) {
			// catch, display and continue ...
			log.info("i-0115 | could not parse message {0} so we "
				+ "could not determine rule leaving it ({1})", message, e.getMessage());

		}
		// Reached when there are no rules with criteria or parsing failed, so the message is
		// picked up whenever the file exists.
		return message.exists();
	}

	public void relocateMessage(Message message, File newLocation) throws IOException {
		String originalFolder = message.getFolder();

		try {
			MailboxService mailboxService = getMailboxService();
			mailboxService.relocateMessage(message, newLocation, null, Message.MessageState.TRIAGE);
		} catch (IOException ioe) {
			log.warn("w-0209 | Unable to move message {0}, cause {1}",
				message.getMessageId(), ioe.getMessage());
			// Restores the folder in case the failed relocation had already changed it on the
			// message.
			message.setFolder(originalFolder);
			throw ioe;
		}
	}

	/******************* Injection methods ***********************/
	private MailboxService getMailboxService() {
		// The looked-up component is stored back in the field for later calls.
		mailboxService = ServicesUtil.getComponent(mailboxService, "mailboxService");
		return mailboxService;
	}

	private FileRepository getFileRepository() {
		fileRepository = ServicesUtil.getComponent(fileRepository, "fileRepository");
		return fileRepository;
	}
}
