/*
 * Persistent record of one internal message id that belongs to a grouped Message, linked
 * many-to-one to that message. byRefMessageIdAndMessageId matches the internal id together with
 * the parent's messageId string, not its primary key; deleteByMessageId removes every row of one
 * parent entity in a single bulk statement.
 */
package ch.admin.smclient.model;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

/**
 * An internal message of a grouped message.
 */
@Entity
@NamedQueries({
	@NamedQuery(name = "GroupedMessageAudit.byRefMessageIdAndMessageId", query = "from GroupedMessageAudit gm where gm.messageId = :messageId and gm.message.messageId = :message"),
	@NamedQuery(name = "GroupedMessageAudit.deleteByMessageId", query = "delete from GroupedMessageAudit gm where gm.message = :message")
})
public class GroupedMessageAudit implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private Long id;

	// The internal message's own id, separate from the parent Message's messageId.
	private String messageId;

	@ManyToOne
	private Message message;

	public void setId(Long id) {
		this.id = id;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public void setMessage(Message message) {
		this.message = message;
	}
}
