/*
 * JAXB registry that lets the context create each rules-file class; each method returns a new,
 * empty instance for the unmarshaller to fill.
 */
package ch.admin.smclient.model.rules;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

	public TriageRule createTriageRule() {
		return new TriageRule();
	}

	public Rule createRule() {
		return new Rule();
	}

	public Criteria createCriteria() {
		return new Criteria();
	}

	public Generation createGeneration() {
		return new Generation();
	}
}
