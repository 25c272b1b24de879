package ch.admin.smclient.model.rules;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The rules file of a mandant ("rules.location"), rules in file order.
 */
@XmlRootElement(name = "triageRule")
@XmlAccessorType(XmlAccessType.FIELD)
public class TriageRule {

	private List<Rule> rule = new ArrayList<Rule>();

	public List<Rule> getRule() {
		return rule;
	}
}
