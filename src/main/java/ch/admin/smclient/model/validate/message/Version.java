package ch.admin.smclient.model.validate.message;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A version of a message type. The number is the namespace URI of its messages; validFrom and
 * validTo are optional dates in the form dd.MM.yyyy.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Version {

	@XmlAttribute
	private String number;

	@XmlAttribute
	private String validFrom;

	@XmlAttribute
	private String validTo;

	public String getNumber() {
		return number;
	}

	public String getValidFrom() {
		return validFrom;
	}

	public String getValidTo() {
		return validTo;
	}
}
