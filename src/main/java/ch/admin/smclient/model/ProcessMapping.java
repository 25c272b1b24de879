/*
 * Persistent link between a message, identified by messageId and sedex id, and a process,
 * identified by id and name; the message date is copied in so rows can be selected by age without
 * joining Message. Rows are built through the full constructor and never changed, since no setters
 * exist. The named queries find rows by process id, by a list of message ids, by mandant and date
 * bound, or by message, mandant and process name; Message's process query joins on the same
 * messageId and sedexId pair.
 */
package ch.admin.smclient.model;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Maps a message of a mandant to the process that handles it.
 */
@Entity
@NamedQueries({
	@NamedQuery(name = "processMapping.findAll", query = "from ProcessMapping p"),
	@NamedQuery(name = "processMapping.findByProcessId", query = "from ProcessMapping p where p.processId = :processId"),
	@NamedQuery(name = "processMapping.findByMessageIds", query = "from ProcessMapping p where p.messageId in (:ids)"),
	@NamedQuery(name = "processMapping.findByMessageUntilDate", query = "from ProcessMapping p where p.sedexId = :sedexId and p.messageDate < :messageDate"),
	@NamedQuery(name = "processMapping.findMessageInProcess", query = "from ProcessMapping p where p.messageId = :messageId and p.sedexId = :sedexId and p.processName = :processName")
})
public class ProcessMapping {

	@Id
	@GeneratedValue
	private Long id;

	private Long processId;
	private String processName;
	private String messageId;
	private String sedexId;

	@Temporal(TemporalType.TIMESTAMP)
	private Date messageDate;

	public ProcessMapping() {
	}

	public ProcessMapping(Long processId, String processName, String messageId, String sedexId, Date messageDate) {
		this.processId = processId;
		this.processName = processName;
		this.messageId = messageId;
		this.sedexId = sedexId;
		this.messageDate = messageDate;
	}

	public Long getProcessId() {
		return processId;
	}

	public String getProcessName() {
		return processName;
	}

	@Override
	public String toString() {
		return "ProcessMapping " + processName + " " + processId + " " + messageId;
	}
}
