/*
 * Selects the triage rule that decides how a received message is handled, from a per-mandant rules
 * XML file. findAllRulesForSedex unmarshals the file named by the mandant's rules.location
 * property with JAXB and caches the result per sedex id. findRule(Message, Usecase) builds match
 * criteria from the parsed message header, or from the message's own fields when no header nodes
 * are found. It then tries test rules for test deliveries, then ordinary rules, then the default
 * rule without criteria. isMatch lets blank criteria fields act as wildcards in a fixed set of
 * combinations.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.rules.Criteria;
import ch.admin.smclient.model.rules.ObjectFactory;
import ch.admin.smclient.model.rules.Rule;
import ch.admin.smclient.model.rules.TriageRule;
import ch.admin.smclient.model.rules.Usecase;
import ch.lambdaj.Lambda;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.hamcrest.CoreMatchers;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;

@Name("ruleAccessor")
@AutoCreate
public class RuleAccessor {

    /**
     * The result is read by element name (messageType, subMessageType, action, testDeliveryFlag);
     * the optional subMessageType and testDeliveryFlag may be missing.
     */
    private static final String XPATH = "//ns:header/ns:messageType | //ns:header/ns:subMessageType | //ns:header/ns:action | //ns:reportHeader/ns:messageType | //ns:reportHeader/ns:subMessageType | //ns:reportHeader/ns:action | //ns:testDeliveryFlag";

    /**
     * Parsed rule sets per sedex id. Weak keys let an entry disappear once the key string is no
     * longer strongly referenced elsewhere, after which the file is read and parsed again.
     */
    private final Map<String, TriageRule> rules = new WeakHashMap<String, TriageRule>();

    @In
    PropertyRepository propertyRepository;

    /**
     * A cached rule set is returned without checking whether the file has changed since. Any
     * failure while reading or unmarshalling, including a missing rules.location property, is
     * wrapped in a RuntimeException, and nothing is cached then.
     */
    public TriageRule findAllRulesForSedex(String sedexId) {
        TriageRule rule = rules.get(sedexId);
        if (rule != null) {
            return rule;
        }
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(ObjectFactory.class);

            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();

            Properties properties = propertyRepository.findByMandant(sedexId);

            // try-with-resources closes the stream before the result is cached.
            try (FileInputStream rulesStream = new FileInputStream(properties.getProperty("rules.location"))) {
                rule = (TriageRule) unmarshaller.unmarshal(rulesStream);
            }
            rules.put(sedexId, rule);
            return rule;
        } catch (Exception e) {
            throw new RuntimeException("could not parse rules xml file", e);
        }

    }

    /**
     * Ordinary rules only: those whose criteria carry no testMessage value.
     */
    private List<Rule> getRules(String sedexId) {
        return Lambda.select(findAllRulesForSedex(sedexId).getRule(), Lambda.having(Lambda.on(Rule.class).getCriteria().getTestMessage(), CoreMatchers.nullValue()));
    }

    /**
     * The first matching rule in file order wins; rules without criteria are skipped here and left
     * to findDefaultRule, and null means no match.
     */
    public Rule findRule(String sedexId, Usecase type, Criteria criteria) {
        Rule rule = null;


        for (Iterator<Rule> iterator = getRules(sedexId).iterator(); iterator.hasNext();) {
            rule = iterator.next();
            Usecase usecase = Usecase.valueOfXml(rule.getUseCase());
            Criteria ruleCriteria = rule.getCriteria();
			if (usecase == type && ruleCriteria != null
					&& isMatch(ruleCriteria, criteria)) {
                return rule;
            }

        }
        return null;

    }

    /**
     * Picks the rule that has no criteria and the given use case.
     */
    public Rule findDefaultRule(String sedexId, Usecase type) {
        Rule rule = Lambda.on(Rule.class);
        return Lambda.selectUnique(findAllRulesForSedex(sedexId).getRule(), Lambda.having(rule.getCriteria(), CoreMatchers.nullValue()).and(Lambda.having(rule.getUsecase(), CoreMatchers.equalTo(type))));

    }

    /**
     * Same scan as the criteria-based findRule, but over rules whose criteria set testMessage, so
     * a test delivery can be routed apart from a normal one.
     */
    public Rule findTestRule(String sedexId, Usecase type, Criteria criteria) {
        List<Rule> rules = Lambda.select(findAllRulesForSedex(sedexId).getRule(), Lambda.having(Lambda.on(Rule.class).getCriteria().getTestMessage(), CoreMatchers.notNullValue()));

        if (rules != null && !rules.isEmpty()) {
            for (Rule rule : rules) {
                Usecase usecase = Usecase.valueOfXml(rule.getUseCase());
                Criteria ruleCriteria = rule.getCriteria();
				if (usecase == type && ruleCriteria != null
						&& isMatch(ruleCriteria, criteria)) {
                    return rule;
                }
            }
        }
        return null;
    }

    /**
     * Adapter rules with criteria, in file order; an adapter rule without criteria is left out.
     */
    public List<Rule> findAdapterRulesWithCriteria(String sedexId) {

        Rule r = Lambda.on(Rule.class);
        return Lambda.select(findAllRulesForSedex(sedexId).getRule(), Lambda.having(r.getUsecase(), CoreMatchers.equalTo(Usecase.ADAPTER)).and(Lambda.having(r.getCriteria(), CoreMatchers.notNullValue())));
    }

	/**
	 * Blank rule fields are tested with StringUtils.isBlank, while set fields must equal the
	 * message value exactly, case included. Example: a rule with type T, blank subtype and action
	 * A matches a message with type T, subtype S and action A through the second test, since its
	 * subtype is ignored.
	 */
	private boolean isMatch(Criteria ruleCriteria, Criteria criteria) {
        if (ruleCriteria.equals(criteria)) {
            return true;
        }
		if (StringUtils.isBlank(ruleCriteria.getMessageSubType())
				&& StringUtils.equals(ruleCriteria.getMessageType(),
						criteria.getMessageType())
				&& StringUtils.equals(ruleCriteria.getMessageAction(),
						criteria.getMessageAction())) {
			// submessage type is missing. Found expected values for message
			// type and action
            return true;
        }
		if (StringUtils.isBlank(ruleCriteria.getMessageAction())
				&& StringUtils.equals(ruleCriteria.getMessageType(),
						criteria.getMessageType())
				&& StringUtils.equals(ruleCriteria.getMessageSubType(),
						criteria.getMessageSubType())) {
			// action is missing. Found expected values for message type and
			// submessage type
            return true;
		}
		if (StringUtils.isBlank(ruleCriteria.getMessageAction())
				&& StringUtils.isBlank(ruleCriteria.getMessageSubType())
				&& StringUtils.equals(ruleCriteria.getMessageType(),
						criteria.getMessageType())) {
			// action and submessage type are missing. Found expected value for
			// message type
            return true;
        }
		if (StringUtils.isBlank(ruleCriteria.getMessageType())
				&& StringUtils.isBlank(ruleCriteria.getMessageSubType())
				&& StringUtils.equals(ruleCriteria.getMessageAction(),
						criteria.getMessageAction())) {
			// message type and submessage type are missing. Found expected
			// value for action
            return true;
		}
		// A rule whose type, subtype and action are all blank but whose testMessage is set matches
		// any criteria, so among test rules it acts as a catch-all.
		if (StringUtils.isBlank(ruleCriteria.getMessageType())
				&& StringUtils.isBlank(ruleCriteria.getMessageSubType())
				&& StringUtils.isBlank(ruleCriteria.getMessageAction())
				&& ruleCriteria.getTestMessage() != null) {
			// message type, submessage type and action are missing. Found
			// expected indication for ruleTest
            return true;
        }
        return false;
    }

    private boolean isTestDelivery(Message message, List<Element> nodes) {
        // Without parsed nodes the message flag is used, where null counts as false. Otherwise
        // the testDeliveryFlag node counts as true only for the text "true", ignoring case, and a
        // missing one as false.
        return nodes.isEmpty() ? BooleanUtils.toBoolean(message.getTestDeliveryFlag()) : Boolean.valueOf(nodeText(nodes, "testDeliveryFlag"));
    }

    /**
     * Returns the text of the first node in the list with that element name, so if both header and
     * reportHeader carry a field the earlier one wins; null when absent.
     */
    private static String nodeText(List<Element> nodes, String name) {
        for (Element node : nodes) {
            if (name.equals(node.getName())) {
                return node.getText();
            }
        }
        return null;
    }

    /**
     * The criteria come either wholly from the parsed nodes or wholly from the message fields,
     * never mixed; a field missing from the nodes stays null even when the message object has a
     * value.
     */
    private Criteria createCriteria(Message message, List<Element> nodes) {
        String messageTypeNodeValue = nodes.isEmpty() ? message.getMessageType() : nodeText(nodes, "messageType");
        String subMessageTypeNodeValue = nodes.isEmpty() ? message.getSubMessageType() : nodeText(nodes, "subMessageType");
        String actionNodeValue = nodes.isEmpty() ? message.getAction() : nodeText(nodes, "action");

        Criteria criteria = new Criteria();
        criteria.setMessageAction(actionNodeValue);
        criteria.setMessageSubType(subMessageTypeNodeValue);
        criteria.setMessageType(messageTypeNodeValue);
        return criteria;
    }

    /**
     * A parsed document whose XPath finds no nodes is treated like no document, so criteria and
     * the test flag then come from the message fields. Each step runs only if the one before
     * returned null, so a matching test rule beats an ordinary rule, which beats the default.
     */
    public Rule findRule(Message message, Usecase type) throws IOException {
        String sedexId = message.getMandant().getSedexId();
        Document parsedMessage = message.getParsedDocument();
        List<Element> nodes;

        if (parsedMessage != null) {
            nodes = MessageParser.findNodes(parsedMessage, XPATH);
        }
        else {
            nodes = Collections.emptyList();
        }

        Criteria criteria = createCriteria(message, nodes);

        Rule rule = null;

        // Test rules are consulted only for test deliveries; otherwise the search starts with
        // ordinary rules.
        if (isTestDelivery(message, nodes)) {
            rule = findTestRule(sedexId, type, criteria);

        }

        if (rule == null) {
            rule = findRule(sedexId, type, criteria);
        }

        if (rule == null) {
            rule = findDefaultRule(sedexId, type);
        }

        return rule;
    }
}
