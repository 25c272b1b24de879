/*
 * Records one snapshot of a message's state as a persistent row that links to the message and its
 * mandant. A caller builds it from a Message, which also copies the message's mandant, then calls
 * updateAudit to stamp the time and copy state, folder and file name; oldFileName and error are
 * set on their own. The named query audit.failedState picks the audits of one message whose error
 * is set and differs from the value passed as protocolTimedOut.
 */
package ch.admin.smclient.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One state change of a message.
 */
@Entity
@NamedQuery(name = "audit.failedState", query = "from Audit a where a.message.id = :messageId and a.error is not null and a.error <> :protocolTimedOut")
public class Audit implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne
	@JoinColumn(name = "message_id")
	private Message message;

	@ManyToOne
	@JoinColumn(name = "MANDANT_SEDEXID")
	private Mandant mandant;

	@Temporal(TemporalType.TIMESTAMP)
	private Date smTimeStamp;

	private int state;
	private String stateMsg;
	private String folder;
	private String fileName;
	private String oldFileName;
	private String error;

	public Audit() {
	}

	public Audit(Message msg) {
		message = msg;
		// The mandant is copied once, here; if the message's mandant is changed later, this audit
		// keeps the old one.
		mandant = msg.getMandant();
	}

	/**
	 * takes over the message's current state, folder and file name
	 */
	public void updateAudit(Message msg) {
		// Each call overwrites the whole previous snapshot, so calling it again after the message
		// changes replaces the values rather than adding a second record.
		smTimeStamp = new Date();
		state = msg.getCurrentState();
		stateMsg = msg.getCurrentStateMsg();
		folder = msg.getFolder();
		fileName = msg.getFileName();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setMessage(Message message) {
		this.message = message;
	}

	public void setOldFileName(String oldFileName) {
		this.oldFileName = oldFileName;
	}

	public void setError(String error) {
		this.error = error;
	}

	@Override
	public String toString() {
		// A null error adds nothing, so an audit without an error prints only its id, state text
		// and path.
		return "Audit " + id + " " + stateMsg + " " + folder + "/" + fileName + (error == null ? "" : " " + error);
	}
}
