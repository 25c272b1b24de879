package ch.admin.smclient.service;

import ch.admin.smclient.model.Audit;
import ch.admin.smclient.model.GroupedMessageAudit;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.User;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NonUniqueResultException;
import javax.persistence.Query;

import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.TransactionPropagationType;
import org.jboss.seam.annotations.Transactional;
import org.jboss.seam.log.Log;
import org.jboss.seam.log.Logging;

@Name("messageRepository")
@AutoCreate
public class MessageRepository {

	static Log log = Logging.getLog(MessageRepository.class);

	@In
	EntityManager entityManager;

	/**
	 * user must not be null. Messages are matched on its logic sedex id as recipient.
	 */
	public List<Message> findByUserNotDeleted(User user) {
		Query query = entityManager.createNamedQuery("messages.findByUserNotDeleted");
		query.setParameter("recipientId", user.getLogicSedexId());

		return query.getResultList();
	}

	public Message findById(Long id) {
		return entityManager.find(Message.class, id);
	}

	/**
	 * Finds messages based on their sedex messageId
	 * 
	 * @param messageId
	 *            Sedex MessageId
	 * @return All messages with this messageId
	 */
	public List<Message> findByMessageId(String messageId) {
		Query query = entityManager.createNamedQuery("message.findByMessageId");
		query.setParameter("messageId", messageId);

		return query.getResultList();
	}

	/**
	 * Seacrh for specific message id
	 * 
	 * @param messageId
	 * @param sedexId
	 * @param recipientId
	 * @return
	 */
	public List<Message> findByMessageId(String messageId, String sedexId, String recipientId) {
		Query query = entityManager.createNamedQuery("message.findByMessageIdAndMandantAndReceipent");

		// JPA binds a null parameter into "= :recipientId", which in SQL never matches. A separate
		// query using "is null" is built instead, so messages without a recipient can be found.
		if (recipientId == null) {
			// preapre the query when reciepetn is null
			query = entityManager
					.createQuery("from Message where messageId = :messageId and sedexId = :sedexId and recipientId is null");
		} else {
			query.setParameter("recipientId", recipientId);
		}

		query.setParameter("sedexId", sedexId);
		query.setParameter("messageId", messageId);

		return query.getResultList();
	}

	/**
	 * Seacrh for specific message id
	 * 
	 * @param messageId
	 * @param sedexId
	 * @param recipientId
	 * @return
	 */
	public Message findByMessageId(String messageId, String sedexId, String recipientId, String processName) {
		Query query = entityManager.createNamedQuery("message.findByMessageIdAndMandantAndReceipentAndProcessName");

		if (recipientId == null) {
			// preapre the query when reciepetn is null
			query = entityManager
					.createQuery("from Message where messageId = :messageId and sedexId = :sedexId and recipientId is null");
		} else {
			query.setParameter("recipientId", recipientId);
			query.setParameter("procName", processName);
		}
		query.setParameter("sedexId", sedexId);
		query.setParameter("messageId", messageId);
		query.getResultList();
		// getSingleResult throws NoResultException when nothing matches and
		// NonUniqueResultException when several rows match.
		return (Message) query.getSingleResult();
	}

	/**
	 * Perform a generic query for message ids from given date
	 * 
	 * @param queryName
	 * @param messageDate
	 * @param sedexId
	 * @return
	 */
	synchronized private List<String> getMessageIdsFromDate(String queryName, Date messageDate, String sedexId) {
		Query query = entityManager.createNamedQuery(queryName);
		query.setParameter("messageDate", messageDate);
		query.setParameter("sedexId", sedexId);

		return query.getResultList();
	}

	public GroupedMessageAudit getGroupedMessageAuditByMsgAndInternalMessageId(String refMessageId, String internalMessageId)
			throws IOException {
		Query query = entityManager.createNamedQuery("GroupedMessageAudit.byRefMessageIdAndMessageId");
		query.setParameter("messageId", internalMessageId);
		query.setParameter("message", refMessageId);
		try {
			// Only several matches become an IOException. When nothing matches, NoResultException
			// propagates unchanged.
			return (GroupedMessageAudit) query.getSingleResult();
		} catch (NonUniqueResultException e) {
			throw new IOException(internalMessageId + " is present several times in this Grouped Message (" + refMessageId + ")", e);
		}
	}

	/**
	 * A bulk delete skips the persistence context, so GroupedMessageAudit instances already loaded
	 * stay in memory. executeUpdate needs an active transaction.
	 */
	public void deleteGroupedMessageAuditByMsg(Message message) {
		Query query = entityManager.createNamedQuery("GroupedMessageAudit.deleteByMessageId");
		query.setParameter("message", message);
		query.executeUpdate();
	}

	/**
	 * Get the ids of messages from the specified date
	 * 
	 * @param messageDate
	 * @param sedexId
	 * @return
	 */
	public List<String> getMessageIdsFromDate(Date messageDate, String sedexId) {
		return getMessageIdsFromDate("messages.idsFromNdays", messageDate, sedexId);
	}

	/**
	 * Get the ids of messages until the specified date
	 * 
	 * @param messageDate
	 * @param sedexId
	 * @return
	 */
	public List<String> getMessageIdsUntilDate(Date messageDate, String sedexId) {
		return getMessageIdsFromDate("messages.idsUntilNdays", messageDate, sedexId);
	}

	/**
	 * Remove a message
	 * 
	 * @param message
	 */
	public void remove(Message message) {
		entityManager.remove(message);
	}

	/**
	 * The message must still exist. Otherwise find returns null and the next line fails.
	 */
	public void markDeleted(Message message) {
		Message m = findById(message.getId());
		m.setMessageState(Message.MessageState.DELETE);
		entityManager.persist(m);
	}

	/**
	 * Persist a message
	 * 
	 * @param message
	 */
	@Transactional(value = TransactionPropagationType.REQUIRED)
	public void persist(Message message) {
		entityManager.persist(message);
	}

	/**
	 * Persist an audit entry
	 * 
	 * @param audit
	 */
	public void persist(Audit audit) {
		entityManager.persist(audit);
	}

	/**
	 * Append a message status change to the audit trail and update the message
	 * state
	 * 
	 * @param msg
	 * @param state
	 */
	@Transactional(TransactionPropagationType.REQUIRED)
	public void updateAudit(Message msg, Message.MessageState state, String oldFilename, String errorText) {
		log.debug("update audit trail for message with id '{0}', messageId '{1}', messageState {2}", msg.getId(), msg.getMessageId(),
				state);
		// The state is set on msg before audit.updateAudit reads it, so the trail entry sees the
		// new state.
		Audit audit = new Audit(msg);
		msg.setMessageState(state);
		audit.updateAudit(msg);
		audit.setOldFileName(oldFilename);
		audit.setError(errorText);

		// A message with an id is reloaded so the audit is attached to the instance managed by
		// this entity manager. A message without an id is new and becomes managed by the persist
		// below.
		if (msg.getId() != null) {
			// message was already persisted
			msg = findById(msg.getId());
		}
		audit.setMessage(msg);
		msg.addAuditTrail(audit);

		persist(audit);
		persist(msg);
		log.debug("Audit updated for message id '{0}', audit id '{1}'", msg.getMessageId(), audit.getId());
	}

	/**
	 * Persist a groupedMessageAudit entry
	 * 
	 * @param groupedMessageAudit
	 */
	public void persist(GroupedMessageAudit groupedMessageAudit) {
		entityManager.persist(groupedMessageAudit);
	}

	public void delete(String messageId, String sedexId) {
		List<Message> messages = findByMessageId(messageId);
		for (Message m : messages) {
			// sedexId must not be null. Only messages whose mandant has this sedex id are removed,
			// even though the message id may be shared with other mandants.
			if (sedexId.equals(m.getMandant().getSedexId())) {
				entityManager.remove(m);
			}
		}
	}

	/**
	 * get the instance of the repository with the {@link EntityManager}
	 * 
	 * @return MessageRepository
	 */
	public static MessageRepository instance() {
		// The instance is taken from the event context, so it carries an injected entityManager
		// outside injection points.
		return (MessageRepository) Component.getInstance(MessageRepository.class, ScopeType.EVENT);
	}
}
