/*
 * Decides whether a sedex message file should be picked up, combining message ids stored for this
 * sedex id over the last five days (MessageRepository), the message id read from the file or its
 * envelope (MessageHandler) and existing process mappings (ProcessMappingRepository). The file is
 * parsed only when such recent ids exist; otherwise only the file's existence is checked. For
 * processes in processesAcceptSameMessageId, a repeated id removes the old mappings instead of
 * blocking pickup.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.ProcessMapping;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.log.Log;

@Name("messageService")
@AutoCreate
public class MessageService {

	@Logger
	Log log;

	@In
	MessageHandler messageHandler;

	@In
	MessageRepository messageRepository;

	@In
	ProcessMappingRepository processMappingRepository;

	// For this process duplicated MessageIds are acceptable
	List<String> processesAcceptSameMessageId = Arrays.asList(DomainParameters.ELM.getSendProcessName());

	/**
	 * Example: the id is among the recent ids, the file exists and a mapping is found for a
	 * process not in processesAcceptSameMessageId, so existsInProcess is true and false is
	 * returned.
	 */
	public boolean shouldPickupMessage(File message, String sedexId, String processName) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, -5); // TODO externalise
		Date daysBack = cal.getTime();
		List<String> messageIds = messageRepository.getMessageIdsFromDate(daysBack, sedexId);
		log.debug("messageRepository instance: {0}", messageRepository);
		if (messageIds.isEmpty()) {
			return checkMessageExists(message);
		} else {
			// When the message cannot be parsed, the envelope is read instead; failing to read it
			// returns false.
			Message messageObject = messageHandler.parseMessage(message, processName);
			if (messageObject == null) {
				File envelopeFileLocation = MessageHandler.createEnvelopeFileLocation(message);
				try {
					messageObject = messageHandler.parseEnvelope(envelopeFileLocation);
				} catch (IOException e) {
					log.warn("i-0116 | could not parse the envelope file {0}", envelopeFileLocation);
					return false;
				}
			}
			String id = messageObject.getMessageId();
			boolean existsInProcess = false;
			if (messageIds.contains(id)) {
				if (checkMessageExists(message)) {
					existsInProcess = checkMessageExistsInProcess(id, sedexId, processName);
				}
			}
			return checkMessageExists(message) && !existsInProcess;
		}
	}

	/**
	 * A null file counts as existing, so it passes every existence check.
	 */
	private boolean checkMessageExists(File message) {
		return message == null || message.exists();
	}

	/**
	 * For processes that accept duplicated message ids, the existing mappings
	 * of the process are removed and false is returned. For other processes,
	 * returns whether the message is already mapped.
	 * 
	 * 
	 * @param messageId
	 * @param sedexId
	 * @param processName
	 * @return
	 */
	private boolean checkMessageExistsInProcess(String messageId, String sedexId, String processName) {
		List<ProcessMapping> mappings = processMappingRepository.findMessageInProcess(messageId, sedexId, processName);
		// This check has side effects: for these processes it deletes the matching mappings before
		// returning false.
		if (this.processesAcceptSameMessageId.contains(processName)) {
			// delete the old one
			for (ProcessMapping processMapping : mappings) {
				// only remove mappings of this process
				if (processMapping.getProcessName().equals(processName))
					processMappingRepository.removeProcess(processMapping.getProcessId());
			}
			return false;
		} else {
			return mappings.size() > 0;
		}
	}

}
