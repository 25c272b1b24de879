/*
 * JAXB-bound participant entry whose only data is its sedex id, read from an XML attribute and
 * null when the attribute is absent.
 */
package ch.admin.smclient.model.validate.participant;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A sedex participant known to the client.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Participant {

	@XmlAttribute
	private String sedexId;

	public String getSedexId() {
		return sedexId;
	}
}
