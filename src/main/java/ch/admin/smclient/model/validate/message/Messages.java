package ch.admin.smclient.model.validate.message;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The message list of the repository ("message.list"): the message types known to the client.
 */
@XmlRootElement(name = "messages")
@XmlAccessorType(XmlAccessType.FIELD)
public class Messages {

	private List<MessageDefinition> message = new ArrayList<MessageDefinition>();

	public List<MessageDefinition> getMessage() {
		return message;
	}
}
