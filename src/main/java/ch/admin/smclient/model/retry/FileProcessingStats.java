/*
 * Persistent counter of how often content with a given hash was processed for sending or
 * receiving, one row per hash and type found through the named query. The counter starts at zero
 * for a new instance and markProcessed adds one per call, so after the first processing it reads
 * 1.
 */
package ch.admin.smclient.model.retry;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQuery;

/**
 * How often a file of this content was processed.
 */
@Entity
@NamedQuery(name = "fileProcessingStats.findByHashAndType", query = "from FileProcessingStats f where f.contentHash = :contentHash and f.type = :type")
public class FileProcessingStats {

	public enum ProcessType {
		SEND, RECEIVE
	}

	@Id
	@GeneratedValue
	private Long id;

	private String contentHash;

	@Enumerated(EnumType.STRING)
	private ProcessType type;

	private Integer amountOfRetries = 0;

	public FileProcessingStats() {
	}

	public FileProcessingStats(String contentHash, ProcessType type) {
		this.contentHash = contentHash;
		this.type = type;
	}

	public Integer getAmountOfRetries() {
		return amountOfRetries;
	}

	public void markProcessed() {
		amountOfRetries++;
	}

	@Override
	public String toString() {
		return type + " " + contentHash + " retries " + amountOfRetries;
	}
}
