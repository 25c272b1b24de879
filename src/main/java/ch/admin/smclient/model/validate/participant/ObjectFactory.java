/*
 * JAXB registry returning new, empty participant list and participant instances.
 */
package ch.admin.smclient.model.validate.participant;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

	public Participants createParticipants() {
		return new Participants();
	}

	public Participant createParticipant() {
		return new Participant();
	}
}
