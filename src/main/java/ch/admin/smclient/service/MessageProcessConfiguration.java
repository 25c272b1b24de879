package ch.admin.smclient.service;

import ch.admin.smclient.model.Domain;

import java.io.IOException;
import java.util.Properties;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.configuration.tree.xpath.XPathExpressionEngine;
import org.apache.log4j.Logger;
import org.jboss.seam.Component;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;

/**
 * Handling of partner specific message process configuration, parts of it,
 * like the message configuration and the list of scripts or one single script. 
 *
 */
@Name("messageProcessConfiguration")
@AutoCreate
public class MessageProcessConfiguration {

	Logger log = Logger.getLogger(MessageProcessConfiguration.class);

	/**
	 * Tests in the config file depend on specific constants like "send" und "both".
	 */
	private static final String SEND_PROCESS   = "send";
	private static final String RECEIVE_PROCESS = "receive";
	private static final String BOTH_PROCESSES  = "both";

	static {
		// Switches the process-wide default engine so that subset keys such as
		// "message[@type='x']" are read as XPath. This affects every HierarchicalConfiguration
		// created afterwards.
		if (!(HierarchicalConfiguration.getDefaultExpressionEngine() instanceof XPathExpressionEngine)) {
			HierarchicalConfiguration.setDefaultExpressionEngine(new XPathExpressionEngine());
		}
	}
	
	@In
	PropertyRepository propertyRepository;

	/**
	 * Get the partner specific configuration file of his message process
	 * 
	 * @param sedexId partner's sedex id
	 * @return The configuration of the partner's message process, empty if
	 *         none is configured
	 * @throws IOException
	 */
	public Configuration getConfiguration(String sedexId) throws IOException {
		return getConfiguration(sedexId, null);
	}

	/**
	 * Get the partner specific configuration file of his message process
	 * 
	 * @param sedexId partner's sedex id
	 * @param domain null == default domain
	 *  
	 * @return The configuration of the partner's message process, empty if
	 *         none is configured
	 * @throws IOException
	 */
	public Configuration getConfiguration(String sedexId, Domain domain) throws IOException {

		XMLConfiguration msgProcConf = null;
		if (domain == null) {
			domain = getDefaultDomain();
		}
		// This check runs only after the default domain has been resolved.
		if (propertyRepository == null) {
			throw new IOException("PropertyRepository not found. (OK if in a test)");
		}
		Properties pr = propertyRepository.findByMandantAndDomain(sedexId, domain);
		// Without "message-process.location" an empty configuration is returned, so later subset
		// lookups yield empty results rather than errors.
		String pathNameFromMandantProperties = pr.getProperty("message-process.location");
		if (pathNameFromMandantProperties != null) {
			try {
				msgProcConf = new XMLConfiguration(pathNameFromMandantProperties);
				// The engine is also set on this instance so its XPath keys work regardless of the
				// global default.
				msgProcConf.setExpressionEngine(new XPathExpressionEngine());
			} catch (ConfigurationException e) {
				throw new IOException("could not find message-process: " + pathNameFromMandantProperties, e);
			}
		} else {
			msgProcConf = new XMLConfiguration();
		}
		return msgProcConf;
	}
	
	/**
	 * When no domainRepository component is available, a new Domain() stands in for the default.
	 */
	private Domain getDefaultDomain() {
		DomainRepository domRepo;
		try {
			domRepo = (DomainRepository) Component.getInstance( "domainRepository");
		} catch (Exception e) {
			return new Domain();
		}
		return domRepo.getDefaultDomain();
	}

	/**
	 * 
	 * Returning sub configuration for the corresponding message tag
	 * 
	 * @param config - configuration of the partner
	 * @param messageType - the messageType as in the message tag of the XML-file
	 * @param subtype - the subtype as in the message tag
	 * @return message tag with its enclosing elements
	 */
	public Configuration getMessageConfiguration(Configuration config, String messageType, String subtype) {

		Configuration result = null;

		// An exact type and subType match wins. Otherwise the message entry of that type without
		// any subType is used. Both may be empty.
		result = config.subset("message[@type='" + messageType
				+ "' and @subType='" + subtype + "']");
		if (!result.isEmpty()) {
			return result;
		}

		result = config.subset("message[@type='" + messageType
				+ "' and not(@subType)]");

		return result;
	}

	/**
	 * get the stack of scripts from the configuration to be used by the given process
	 */
	public Configuration getScriptConfiguration(Configuration config, String messageType,
			String subtype, String processName) {

		Configuration result = null;

		// Any name containing "send" counts as sending, e.g. "sendProcess". Everything else is
		// treated as receiving.
		String process = processName.contains(SEND_PROCESS) ? SEND_PROCESS : RECEIVE_PROCESS;

		// Search order runs from message with type and subType, to message with type and no
		// subType, to top-level scripts. Send accepts only process "send" or "both", while receive
		// also accepts scripts with no process attribute.
		if (process.equals(SEND_PROCESS)) {
			result = config.subset("message[@type='" + messageType + "' and @subType='"
					+ subtype + "']/" + "script[@process='" + BOTH_PROCESSES
					+ "' or @process='" + SEND_PROCESS + "']");

			if (!result.isEmpty()) {
				return result;
			}

			result = config.subset("message[@type='" + messageType + "' and not(@subType)]/"
					+ "script[@process='" + BOTH_PROCESSES + "' or @process='"
					+ SEND_PROCESS + "']");

			if (!result.isEmpty()) {
				return result;
			}

			result = config.subset("script[@process='" + BOTH_PROCESSES
					+ "' or @process='" + SEND_PROCESS + "']");

			if (!result.isEmpty()) {
				return result;
			}
		} else {
			result = config.subset("message[@type='" + messageType + "' and @subType='"
					+ subtype + "']/" + "script[not(@process) or @process='" + BOTH_PROCESSES
					+ "' or @process='" + RECEIVE_PROCESS + "']");

			if (!result.isEmpty()) {
				return result;
			}

			result = config.subset("message[@type='" + messageType
					+ "' and not(@subType)]/"
					+ "script[not(@process) or @process='" + BOTH_PROCESSES
					+ "' or @process='" + RECEIVE_PROCESS + "']");

			if (!result.isEmpty()) {
				return result;
			}

			result = config.subset("script[not(@process) or @process='" + BOTH_PROCESSES + "' or @process='" + RECEIVE_PROCESS + "']");

			if (!result.isEmpty()) {
				return result;
			}
		}

		// Last resort: all top-level scripts regardless of their process attribute, which may be
		// empty.
		result = config.subset("script");

		return result;
	}

	/**
	 * 
	 * get the stack of scripts from the partner's configuration to be used by the given process
	 *
	 * @throws IOException
	 */
	public Configuration getScriptConfiguration(String sedexId, String messageType,
			String subtype, String processName) throws IOException {

		// Loads the partner configuration for the default domain.
		Configuration msgProcConfig = getConfiguration(sedexId);
		return getScriptConfiguration(msgProcConfig, messageType, subtype,
				processName);
	}
}
