/*
 * Persistent message of a mandant, one row per recipient, that records where its file lies and its
 * latest processing state. The file location is kept as folder plus file name, set from a File and
 * rebuilt by getMessageLocation; getEnvelope asks MessageHandler for the envelope path beside that
 * file and returns it only if it exists. State is set from the MessageState enum, which stores its
 * code and text together; the code is what the named queries filter on. Audit and
 * GroupedMessageAudit rows point at the message and are deleted with it, and a version column
 * guards concurrent updates.
 */
package ch.admin.smclient.model;

import ch.admin.smclient.service.MessageHandler;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.Version;

import org.dom4j.Document;

/**
 * A message of a mandant: one row per recipient, pointing at its file in a mailbox folder.
 */
@Entity
@NamedQueries({
	// states DELETE (1) and COMPLETE_DELETED (2)
	@NamedQuery(name = "messages.findByUserNotDeleted", query = "from Message m where m.recipientId = :recipientId and m.currentState not in (1, 2)"),
	@NamedQuery(name = "message.findByMessageId", query = "from Message m where m.messageId = :messageId"),
	@NamedQuery(name = "message.findByMessageIdAndMandantAndReceipent", query = "from Message m where m.messageId = :messageId and m.sedexId = :sedexId and m.recipientId = :recipientId"),
	@NamedQuery(name = "message.findByMessageIdAndMandantAndReceipentAndProcessName", query = "select m from Message m, ProcessMapping p where m.messageId = :messageId and m.sedexId = :sedexId and m.recipientId = :recipientId and p.messageId = m.messageId and p.sedexId = m.sedexId and p.processName = :procName"),
	@NamedQuery(name = "messages.idsFromNdays", query = "select m.messageId from Message m where m.sedexId = :sedexId and m.messageDate >= :messageDate"),
	@NamedQuery(name = "messages.idsUntilNdays", query = "select m.messageId from Message m where m.sedexId = :sedexId and m.messageDate < :messageDate")
})
public class Message implements Serializable {

	private static final long serialVersionUID = 1L;

	// Codes are stored as plain ints in currentState; messages.findByUserNotDeleted hard-codes 1
	// and 2, so renumbering DELETE or COMPLETE_DELETED would silently change which messages that
	// query returns.
	public enum MessageState {
		DELETE(1, "deleted"),
		COMPLETE_DELETED(2, "completely deleted"),
		EXPORT(3, "exported"),
		PRINT(4, "printed"),
		TRIAGE(5, "triaged"),
		SCRIPT_START(6, "script started"),
		SCRIPT_END(7, "script ended");

		private final int code;
		private final String message;

		private MessageState(int code, String message) {
			this.code = code;
			this.message = message;
		}

		public int getCode() {
			return code;
		}

		public String getMessage() {
			return message;
		}
	}

	@Id
	@GeneratedValue
	private Long id;

	// Optimistic lock counter kept by the persistence provider; an update made from a stale copy
	// fails instead of overwriting a newer row.
	@Version
	private Integer version;

	private String messageId;
	private String referenceMessageId;
	private String senderId;
	private String recipientId;
	private String messageType;
	private String subMessageType;
	private String action;
	private String subject;
	private String testDeliveryFlag;
	private String messagePriority;

	@Temporal(TemporalType.TIMESTAMP)
	private Date messageDate;

	// Set when the object is constructed, not when it is stored, and no setter changes it
	// afterwards.
	@Temporal(TemporalType.TIMESTAMP)
	private Date receivedDate = new Date();

	// Filled by touch before every insert and update, never by callers.
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastChange;

	private String folder;
	private String fileName;
	private int currentState;
	private String currentStateMsg;
	private Boolean messageRead = Boolean.FALSE;

	// mandant and sedexId share the MANDANT_SEDEXID column; only this association writes it, while
	// sedexId is read-only and holds the stored value once the row is loaded, which lets queries
	// filter on the key without a join.
	@ManyToOne
	@JoinColumn(name = "MANDANT_SEDEXID")
	private Mandant mandant;

	/** the mandant's key, for queries */
	@Column(name = "MANDANT_SEDEXID", insertable = false, updatable = false)
	private String sedexId;

	// REMOVE cascades only deletion: removing the message deletes its audits, but persisting it
	// does not persist new audits, which must be stored themselves.
	@OneToMany(mappedBy = "message", cascade = CascadeType.REMOVE)
	private Set<Audit> auditTrail = new HashSet<Audit>();

	@OneToMany(mappedBy = "message", cascade = CascadeType.REMOVE)
	private Set<GroupedMessageAudit> internalMessages = new HashSet<GroupedMessageAudit>();

	// Parsed XML held only in memory: it is not persisted and, being transient, is lost on
	// serialization, so it is null after a reload until set again.
	@Transient
	private transient Document parsedDocument;

	public Message() {
	}

	// Derives folder and file name from the given file; see setMessageLocation.
	public Message(File location) {
		setMessageLocation(location);
	}

	// Runs on both insert and update so lastChange always holds the time of the latest write.
	@PrePersist
	@PreUpdate
	void touch() {
		lastChange = new Date();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getReferenceMessageId() {
		return referenceMessageId;
	}

	public void setReferenceMessageId(String referenceMessageId) {
		this.referenceMessageId = referenceMessageId;
	}

	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public String getRecipientId() {
		return recipientId;
	}

	public void setRecipientId(String recipientId) {
		this.recipientId = recipientId;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getSubMessageType() {
		return subMessageType;
	}

	public void setSubMessageType(String subMessageType) {
		this.subMessageType = subMessageType;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getTestDeliveryFlag() {
		return testDeliveryFlag;
	}

	public void setTestDeliveryFlag(String testDeliveryFlag) {
		this.testDeliveryFlag = testDeliveryFlag;
	}

	public String getMessagePriority() {
		return messagePriority;
	}

	public void setMessagePriority(String messagePriority) {
		this.messagePriority = messagePriority;
	}

	public Date getMessageDate() {
		return messageDate;
	}

	public void setMessageDate(Date messageDate) {
		this.messageDate = messageDate;
	}

	public Date getReceivedDate() {
		return receivedDate;
	}

	public Date getLastChange() {
		return lastChange;
	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @return the file in its folder, null while the message has no file name
	 */
	public File getMessageLocation() {
		// If folder is null, new File treats the name as a relative path, e.g. folder null and
		// file name a.xml gives a.xml relative to the working directory.
		return fileName == null ? null : new File(folder, fileName);
	}

	public void setMessageLocation(File location) {
		// The absolute form is used so that a relative file such as in/a.xml still yields a full
		// folder path instead of just in or null.
		folder = location.getAbsoluteFile().getParent();
		fileName = location.getName();
	}

	/**
	 * @return the envelope beside the message file, null when there is none
	 */
	public File getEnvelope() {
		File location = getMessageLocation();
		// MessageHandler derives the envelope path from the message file; a missing file, a
		// directory or an unset file name all lead to null.
		File envelope = location == null ? null : MessageHandler.createEnvelopeFileLocation(location);
		return envelope != null && envelope.isFile() ? envelope : null;
	}

	public Document getParsedDocument() {
		return parsedDocument;
	}

	public void setParsedDocument(Document parsedDocument) {
		this.parsedDocument = parsedDocument;
	}

	public Mandant getMandant() {
		return mandant;
	}

	public void setMandant(Mandant mandant) {
		this.mandant = mandant;
	}

	public void setMessageState(MessageState state) {
		// Code and text are set together so the stored text always matches the code the queries
		// select on.
		currentState = state.getCode();
		currentStateMsg = state.getMessage();
	}

	public int getCurrentState() {
		return currentState;
	}

	public String getCurrentStateMsg() {
		return currentStateMsg;
	}

	public Boolean getMessageRead() {
		return messageRead;
	}

	public void setMessageRead(Boolean messageRead) {
		this.messageRead = messageRead;
	}

	public Set<Audit> getAuditTrail() {
		return auditTrail;
	}

	// Only the in-memory set changes; the Audit's own message reference owns the relation, so it
	// must be set as well for the link to be stored.
	public void addAuditTrail(Audit audit) {
		auditTrail.add(audit);
	}

	public Set<GroupedMessageAudit> getInternalMessages() {
		return internalMessages;
	}
}
