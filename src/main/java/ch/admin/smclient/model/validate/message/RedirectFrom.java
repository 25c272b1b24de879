/*
 * JAXB-bound child element of a message definition whose type and subtype come from XML
 * attributes; each is null when its attribute is missing.
 */
package ch.admin.smclient.model.validate.message;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * The message type and subtype a definition replaces.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RedirectFrom {

	@XmlAttribute
	private String type;

	@XmlAttribute
	private String subtype;

	public String getType() {
		return type;
	}

	public String getSubtype() {
		return subtype;
	}
}
