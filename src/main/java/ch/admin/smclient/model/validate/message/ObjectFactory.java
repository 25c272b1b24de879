/*
 * JAXB registry for the message list classes; each factory method returns a new, empty instance
 * for the unmarshaller to fill.
 */
package ch.admin.smclient.model.validate.message;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

	public Messages createMessages() {
		return new Messages();
	}

	public MessageDefinition createMessageDefinition() {
		return new MessageDefinition();
	}

	public RedirectFrom createRedirectFrom() {
		return new RedirectFrom();
	}

	public Version createVersion() {
		return new Version();
	}
}
