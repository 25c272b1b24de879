/*
 * JAXB-bound match criteria of a rule, read from the rules file field by field. Equality and
 * hashing use only message type, subtype and action, so two criteria that differ only in
 * testMessage or recipientId are equal and collapse into one entry of a set or map.
 */
package ch.admin.smclient.model.rules;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * What a rule matches. A non-null testMessage makes the rule a test rule. Two criteria are equal
 * when messageType, messageSubType and messageAction are equal.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Criteria {

	private String messageType;

	private String messageSubType;

	private String messageAction;

	/**
	 * testMessage and recipientId have no setters; with field access only unmarshalling fills
	 * them.
	 */
	private String testMessage;

	private String recipientId;

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getMessageSubType() {
		return messageSubType;
	}

	public void setMessageSubType(String messageSubType) {
		this.messageSubType = messageSubType;
	}

	public String getMessageAction() {
		return messageAction;
	}

	public void setMessageAction(String messageAction) {
		this.messageAction = messageAction;
	}

	public String getTestMessage() {
		return testMessage;
	}

	public String getRecipientId() {
		return recipientId;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Criteria)) {
			return false;
		}
		Criteria o = (Criteria) other;
		return Objects.equals(messageType, o.messageType) && Objects.equals(messageSubType, o.messageSubType)
				&& Objects.equals(messageAction, o.messageAction);
	}

	@Override
	public int hashCode() {
		return Objects.hash(messageType, messageSubType, messageAction);
	}

	@Override
	public String toString() {
		// Prints all five fields, including the two that equals ignores.
		return "Criteria[messageType=" + messageType + ", messageSubType=" + messageSubType + ", messageAction="
				+ messageAction + ", testMessage=" + testMessage + ", recipientId=" + recipientId + "]";
	}
}
