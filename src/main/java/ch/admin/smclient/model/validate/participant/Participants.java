package ch.admin.smclient.model.validate.participant;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The participant list of the repository ("participants.list").
 */
@XmlRootElement(name = "participants")
@XmlAccessorType(XmlAccessType.FIELD)
public class Participants {

	private List<Participant> participant = new ArrayList<Participant>();

	public List<Participant> getParticipant() {
		return participant;
	}
}
