package ch.admin.smclient.model.rules;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Whether a rule generates a PDF (or CSV) of its messages; pdfSplitting applies to PDFs only.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Generation {

	@XmlElement(name = "boolean")
	private boolean enabled;

	private boolean pdfSplitting;

	public boolean isBoolean() {
		return enabled;
	}

	public boolean isPdfSplitting() {
		return pdfSplitting;
	}
}
