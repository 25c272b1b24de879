/*
 * JAXB-bound entry of the message list: type, subtype, domain and inFormService come from
 * attributes, while redirectFrom, currentVersion and the version list are child elements. The
 * version list starts empty, so a definition without version elements yields an empty list rather
 * than null, and inFormService is false when its attribute is absent.
 */
package ch.admin.smclient.model.validate.message;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A message type and subtype, the domain handling it and its versions.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MessageDefinition {

	@XmlAttribute
	private String type;

	@XmlAttribute
	private String subtype;

	@XmlAttribute
	private String domain;

	@XmlAttribute
	private boolean inFormService;

	private RedirectFrom redirectFrom;

	private Version currentVersion;

	private List<Version> version = new ArrayList<Version>();

	public String getType() {
		return type;
	}

	public String getSubtype() {
		return subtype;
	}

	public String getDomain() {
		return domain;
	}

	public boolean isInFormService() {
		return inFormService;
	}

	public RedirectFrom getRedirectFrom() {
		return redirectFrom;
	}

	public Version getCurrentVersion() {
		return currentVersion;
	}

	public List<Version> getVersion() {
		return version;
	}
}
