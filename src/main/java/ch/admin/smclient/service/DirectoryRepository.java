/*
 * Resolves per-mandant (sedexId) and per-domain configuration into directories, flags, size limits
 * and timeout dates. Mandant properties are read from the files named by the mandant's
 * message-handler.location and repository.location entries and cached in locations. Domain
 * properties are layered over them as Properties defaults and cached in domainLocations, so a key
 * missing for a domain falls back to the mandant value. The public getters read through these
 * getLocations lookups. Directory getters then join a base-directory property with a relative-path
 * property, creating the directory only when makedirs is set.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Pair;
import ch.admin.smclient.util.ServicesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;
import org.jboss.seam.log.Log;

/**
 * Contains methods to get directories in relation to the mandant. Missing dirs are created lazily if makedirs is
 * set.
 * 
 */
@Name("directoryRepository")
@Scope(ScopeType.APPLICATION)
@Synchronized(timeout = 10000)
@AutoCreate
public class DirectoryRepository {

	@Logger
	Log log;

	/**
	 * Both repositories are reached through ServicesUtil.getComponent with their component names
	 * instead of being read directly.
	 */
	PropertyRepository propertyRepository;
	DomainRepository domainRepository;

	/**
	 * Cache of mandant-level properties per sedexId. Loaded entries are never removed, so edited
	 * property files only take effect after a restart.
	 */
	private final Map<String, Properties> locations = new ConcurrentHashMap<String, Properties>();

	/**
	 * Domain-level properties keyed by (sedexId, domain id); an entry is stored only when the
	 * domain has its own property file, and each one is backed by the mandant Properties as
	 * defaults.
	 */
	private final Map<Pair<String, Long>, Properties> domainLocations = new ConcurrentHashMap<Pair<String, Long>, Properties>(2);
	/**
	 * Stays false with the public constructor, so createIfNotExists creates nothing; only the
	 * package-private constructor can turn directory creation on.
	 */
	private boolean makedirs;

	public DirectoryRepository() {
		// default constructor
	}

	DirectoryRepository(boolean makedirs) {
		this.makedirs = makedirs;
	}

	/**
	 * Load available message handler locations for supplied mandant
	 * 
	 * @param sedexId
	 * @return
	 */
	public synchronized Properties getLocations(String sedexId) {
		// The entry is cached before loading. A load that reads nothing removes it again, so a
		// later call reads the files anew.
		Properties locationsProps = locations.get(sedexId);
		// A missing location path in the mandant record makes loadProperties throw
		// IllegalArgumentException; an unreadable or empty file is only logged, which leaves the
		// Properties empty and ends in the exception below.
		if (locationsProps == null) {
			locationsProps = new Properties();
			locations.put(sedexId, locationsProps);
			Properties properties = getPropertyRepository().findByMandant(sedexId);
			if (properties == null || properties.isEmpty()) {
				locations.remove(sedexId);
				throw new RuntimeException("error could not locate message-handler.location or repository.location file for mandant: "
						+ sedexId);
			}
			String location = properties.getProperty("message-handler.location");
			String repository = properties.getProperty("repository.location");
			// Both files load into the same Properties, so for a key defined in both, the value
			// from repository.location wins because it is loaded second.
			loadProperties(locationsProps, location);
			loadProperties(locationsProps, repository);

		}
		// Also reached on cache hits, so an entry left empty by an earlier failed load is dropped
		// here and reported again.
		if (locationsProps.isEmpty()) {
			locations.remove(sedexId);
			throw new RuntimeException("Error loading properties for mandant " + sedexId);
		}
		return locations.get(sedexId);
	}

	private PropertyRepository getPropertyRepository() {
		return ServicesUtil.getComponent(propertyRepository, "propertyRepository");
	}

	/**
	 * Resolves the domain by id and falls back to mandant-only properties when no domain is found.
	 */
	public Properties getLocations(String sedexId, Long domainId) {
		Domain dom = getDomainRepository().findById(domainId);
		if (dom == null) {
			log.info("No domain with id {0} found. Use default properties", domainId);
			return getLocations(sedexId);
		}
		return getLocations(sedexId, dom);
	}

	private DomainRepository getDomainRepository() {
		return ServicesUtil.getComponent(domainRepository, "domainRepository");
	}

	/**
	 * Load available message handler locations for supplied mandant and domain
	 * 
	 * @param sedexId
	 * @param domain
	 * @return
	 */
	public Properties getLocations(String sedexId, Domain domain) {
		// Keyed by the domain id, so two Domain objects with the same id share one cache entry.
		Pair<String, Long> key = new Pair<String, Long>(sedexId, domain.getId());
		Properties locationsDomainProps = domainLocations.get(key);
		if (locationsDomainProps == null) {
			// The mandant Properties become defaults: getProperty on a key absent here returns the
			// mandant value, while isEmpty and keySet see only domain entries.
			locationsDomainProps = new Properties(getLocations(sedexId));
			Properties prop = getPropertyRepository().findByMandantAndDomain(sedexId, domain);
			// Without a domain file the default-backed object is returned uncached, so each such
			// call queries the property repository again.
			if (prop == null || prop.isEmpty()) {
				log.info("error could not locate message-handler.location or repository.location file for mandant {0} and domainId {1}. Will use default properties", sedexId,
						domain.getId());
				return locationsDomainProps;
			}
			// Only message-handler.location is read for a domain; no domain-level repository file
			// is consulted.
			String messageHandlerLoc = prop.getProperty("message-handler.location");
			loadProperties(locationsDomainProps, messageHandlerLoc);
			domainLocations.put(key, locationsDomainProps);
		}
		return domainLocations.get(key);
	}

	/**
	 * Gets the directory related to a message context (inbox,outbox,faild,deleted)
	 * 
	 * @param sedexId
	 * @param key
	 * @return
	 */
	public File getDirectoryLocation(String sedexId, String key, Domain domain) {
		Properties loc;

		if (domain == null) {
			loc = getLocations(sedexId);
		} else {
			loc = getLocations(sedexId, domain);
		}

		String baseDir;
		// The key prefix picks the base property: 'adapter.inbox.location' uses base.dir.adapter,
		// keys starting with 'cantonal' use ablage.cantonal.base.dir, and keys such as
		// 'outbox.location' fall to base.dir.smclient.interface.
		if (key.startsWith("adapter")) {
			baseDir = loc.getProperty("base.dir.adapter");
		} else if (key.startsWith("cantonal")) {
			baseDir = loc.getProperty("ablage.cantonal.base.dir");
		} else if (key.startsWith("sedex")) {
			// Keys starting with 'sedex' take the mandant-level adapter base, ignoring any domain
			// override.
			baseDir = getLocations(sedexId).getProperty("base.dir.adapter");
		} else {
			baseDir = loc.getProperty("base.dir.smclient.interface");
		}
		baseDir = StringUtils.trim(baseDir);
		// The correct baseDir is found properly through key
		// and the directory location is a sub directory of baseDir
		File location = getFile(sedexId, new File(baseDir), key, domain);

		// Checked after getFile, so with makedirs set a missing directory has already been created
		// and only a failed creation reaches this error.
		if (!location.exists()) {
			log.error("e-0401 | Could not find location '{0}' please check the configuration", location);
			throw new RuntimeException("could not find location with '" + location + "' please check the configuration");
		}

		return location;
	}

	public File getDirectoryLocation(String sedexId, String key) {
		return getDirectoryLocation(sedexId, key, null);
	}

	public String getFileRepositoryProperty(String sedexId, String propName) {
		return getLocations(sedexId).getProperty(propName);
	}

	public String getFileRepositoryProperty(String sedexId, String propName, Domain domain) {
		return getLocations(sedexId, domain).getProperty(propName);
	}

	public File getFileRepositoryLocation(String sedexId, String key) {
		return getFile(sedexId, "ablage.base.dir", key);
	}

	public File getDocumentationLocation(String sedexId) {
		return getFileRepositoryLocation(sedexId, "documentation");
	}

	public File getMessagePacksLocation(String sedexId) {
		return getFileRepositoryLocation(sedexId, "message-packages");
	}

	File getFile(String sedexId, String baseDir, String key) {
		return getFile(sedexId, baseDir, key, null);
	}

	/**
	 * Here baseDir is the name of a property holding the base path, not the path itself; its value
	 * is looked up at mandant or domain level and then passed to the File variant.
	 */
	File getFile(String sedexId, String baseDir, String key, Domain domain) {
		String dir;
		if (domain == null) {
			dir = getFileRepositoryProperty(sedexId, baseDir);
		} else {
			dir = getFileRepositoryProperty(sedexId, baseDir, domain);
		}
		if (dir == null) {
			log.error("e-0402 | could not find baseDir with found for key '{0}' please check the configuration", key);
			// A missing base property is fatal except when its name contains 'cantonal', where
			// null is returned instead.
			if (baseDir != null && !baseDir.contains("cantonal")) {
				throw new RuntimeException("could not find baseDir with found for key '" + key + "' please check the configuration");
			} else if (baseDir != null) {
				log.debug("baseDir {0} not configured", baseDir);
				return null;
			}
		}
		return getFile(sedexId, new File(dir), key, domain);
	}

	/**
	 * Gets a subdirectory of supplied baseDir. If the subDir does not exist and makedirs is set, it is created.
	 * 
	 * @param sedexId
	 * @param baseDir
	 * @param key
	 * @return
	 */
	File getFile(String sedexId, File baseDir, String key) {
		return getFile(sedexId, baseDir, key, null);
	}

	/**
	 * The relative path for key is read at the same level (mandant or domain), trimmed and
	 * resolved under baseDir; e.g. base '/data/sm' with 'inbox.location=inbox ' gives
	 * '/data/sm/inbox'.
	 */
	File getFile(String sedexId, File baseDir, String key, Domain domain) {
		String relativePath;
		if (domain == null) {
			relativePath = getLocations(sedexId).getProperty(key);
		} else {
			relativePath = getLocations(sedexId, domain).getProperty(key);
		}
		relativePath = StringUtils.trim(relativePath);
		if (relativePath != null) {
			File location = new File(baseDir, relativePath);
			return createIfNotExists(location);
		} else {
			log.error("e-0403 | could not find property with name '{0}' please check the configuration", key);
			throw new RuntimeException("could not find property with name '" + key + "' please check the configuration");
		}
	}

	private File createIfNotExists(File location) {
		if (!location.exists() && makedirs) {
			location.mkdirs();
		}
		return location;
	}

	/**
	 * Returns now plus the configured number of days; e.g. protocol.receipt.timeout.days=7 gives a
	 * date one week ahead, with Calendar rolling over month ends.
	 */
	public Calendar getProtocolTimeout(String sedexId, Domain domain) {
		String value;

		if (domain == null) {
			value = getLocations(sedexId).getProperty("protocol.receipt.timeout.days", "31");
		} else {
			value = getLocations(sedexId, domain).getProperty("protocol.receipt.timeout.days", "31");
		}
		value = StringUtils.trim(value);
		// A blank value or one that is no whole number falls back to 31 days.
		if (StringUtils.isBlank(value) || !NumberUtils.isDigits(value)) {
			value = "31";
		}
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, Integer.valueOf(value));

		return calendar;
	}

	public Calendar getJMSSenderTimeout(String sedexId) {

		return getJMSSenderTimeout(sedexId, (Domain) null);
	}

	public Calendar getProtocolTimeout(String sedexId, String domainName) {
		Domain domain = getDomainRepository().findByName(domainName);
		return getProtocolTimeout(sedexId, domain);
	}

	public Calendar getElmTimeout(String sedexId, Domain domain) {
		String key = "elm.timeout.days";
		String defaultValue = "60";

		String value;
		if (domain == null) {
			value = getLocations(sedexId).getProperty(key, defaultValue);
		} else {
			value = getLocations(sedexId, domain).getProperty(key, defaultValue);
		}

		// Unlike the protocol timeout the value is not trimmed, so ' 45' fails isDigits and falls
		// back to 60 days.
		if (StringUtils.isBlank(value) || !NumberUtils.isDigits(value)) {
			value = defaultValue;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, Integer.valueOf(value));

		return calendar;
	}

	public Calendar getElmTimeout(String sedexId) {
		// If findByName yields null, the overload below reads the mandant-level value.
		Domain domain = getDomainRepository().findByName(DomainParameters.ELM.getName());
		return getElmTimeout(sedexId, domain);
	}

	public boolean getShouldMessageBeConverted(String sedexId, Domain domain) {
		String result = getFileRepositoryProperty(sedexId, "should.message.be.converted", domain);
		// Boolean.parseBoolean gives false for a missing property and for any text other than
		// 'true' in any letter case.
		return Boolean.parseBoolean(result);
	}

	public boolean getShouldSplitPdfonExport(String sedexId, Domain domain, String messageType, String subType) {
		Domain defaultDomain = getDomainRepository().getDefaultDomain();
		if (domain == null) {
			domain = defaultDomain;
		}

		// The properties value is the fallback: the given domain's setting, else the default
		// domain's; a non-null export-pdf-splitting entry in the message configuration for
		// messageType and subType overrides it.
		String propKey = "export.pdf.splitting";
		String defaultValue = getFileRepositoryProperty(sedexId, propKey, domain);
		if (defaultValue == null) {
			defaultValue = getFileRepositoryProperty(sedexId, propKey, defaultDomain);
		}

		MessageProcessConfiguration config = ServicesUtil.getMessageProcessConfiguration();

		try {
			Configuration mandantConfig = config.getConfiguration(sedexId, domain);
			// An empty configuration for the domain switches to the default domain's
			// configuration.
			if (mandantConfig.isEmpty()) {
				mandantConfig = config.getConfiguration(sedexId, defaultDomain);
			}
			Configuration msgConfig = config.getMessageConfiguration(mandantConfig, messageType, subType);

			Boolean exportPdfSplitting = msgConfig.getBoolean("export-pdf-splitting", null);
			if (exportPdfSplitting != null) {
				defaultValue = exportPdfSplitting.toString();
			}

		} catch (IOException e) {
			// On IOException the properties fallback stands, and a null fallback parses to false.
			log.info("could not get message-process.xml, will use default property for {2}: {1}. cause:{0}", e.getMessage(), defaultValue,
					propKey);
			log.debug("stacktrace", e);
		}

		return Boolean.parseBoolean(defaultValue);
	}

	public boolean getElmMessageShouldBeZipped(String sedexId, Domain domain) {
		String result = getFileRepositoryProperty(sedexId, "forward.message.zipped", domain);
		return Boolean.parseBoolean(result);
	}

	/**
	 * Gets the Receipt location.
	 * 
	 * @param sedexId
	 * @return
	 */
	public File getReceiptLocation(String sedexId, Domain domain) {
		String baseDir = "base.dir.adapter";
		return getFile(sedexId, baseDir, "adapter.receipt.location", domain);
	}

	public File getReceiptLocation(String sedexId) {
		return getReceiptLocation(sedexId, (Domain) null);
	}

	public File getSmclientOutbox(String sedexId) {
		return getDirectoryLocation(sedexId, "outbox.location");
	}

	public File getSmclientOutbox(String sedexId, Domain domain) {
		return getDirectoryLocation(sedexId, "outbox.location", domain);
	}

	public File getSmclientInbox(String sedexId) {
		return getDirectoryLocation(sedexId, "inbox.location");
	}

	public File getSmclientInbox(String sedexId, Domain domain) {
		return getDirectoryLocation(sedexId, "inbox.location", domain);
	}

	public File getSmclientFailed(String sedexId) {
		return getSmclientFailed(sedexId, (Domain) null);
	}

	public File getSmclientFailed(String sedexId, Domain domain) {
		return getDirectoryLocation(sedexId, "failed.location", domain);
	}

	public File getSmclientDeleted(String sedexId) {
		return getSmclientDeleted(sedexId, (Domain) null);
	}

	public File getSmclientDeleted(String sedexId, Domain domain) {
		return getDirectoryLocation(sedexId, "deleted.location", domain);
	}

	public File getAdapterInbox(String sedexId, Domain domain) {
		return getFile(sedexId, "base.dir.adapter", "adapter.inbox.location", domain);
	}

	public File getAdapterInbox(String sedexId) {
		return getAdapterInbox(sedexId, (Domain) null);
	}

	/**
	 * Properties.load adds to the given object, overwriting existing keys. A null location is an
	 * argument error that propagates; an empty file or any read failure is only logged and leaves
	 * properties unchanged.
	 */
	private void loadProperties(Properties properties, String location) {

		FileInputStream fis = null;

		if (location == null) {
			throw new IllegalArgumentException("location should not be empty");
		}

		try {
			fis = new FileInputStream(location);

			if (fis.getChannel().size() > 0) {
				properties.load(fis);
			} else {
				log.error("e-0405 | {0} sounds to be empty", location);
			}
		} catch (Exception ex) {
			log.error("e-0405 | Can't read configuratioin file", ex);
		} finally {
			// closeQuietly also accepts the null stream left when opening the file failed.
			IOUtils.closeQuietly(fis);
		}
	}

	public boolean getShouldSedexReceiptBeAdded(String sedexId, Domain domain) {
		String key = "should.sedex.receipt.be.added";
		String defaultValue = "false";

		String value;
		if (domain == null) {
			value = getLocations(sedexId).getProperty(key, defaultValue);
		} else {
			value = getLocations(sedexId, domain).getProperty(key, defaultValue);
		}
		// Boolean.valueOf ignores case, so 'TRUE' counts; anything else, including the default
		// 'false', gives false.
		return Boolean.valueOf(value);
	}

	public File getAdapterSent(String sedexId, Domain domain) {
		return getFile(sedexId, "base.dir.adapter", "adapter.sent.location", domain);
	}

	public File getAdapterFailedToTransmit(String sedexId, Domain domain) {
		return getFile(sedexId, "base.dir.adapter", "adapter.failed.transmit.location", domain);
	}

	public Calendar getProtocolTimeout(String sedexId) {
		return getProtocolTimeout(sedexId, (Domain) null);
	}

	public Calendar getJMSSenderTimeout(String sedexId, Domain domain) {
		String value;
		if (domain == null) {
			value = getLocations(sedexId).getProperty("jms.sender.timeout.hours", "24");
		} else {
			value = getLocations(sedexId, domain).getProperty("jms.sender.timeout.hours", "24");
		}
		// isNumber accepts forms such as '1.5' or '2e1' that Integer.valueOf rejects; those reach
		// the catch below and become 24 hours.
		if (StringUtils.isBlank(value) || !NumberUtils.isNumber(value)) {
			value = "24";
		}
		Calendar calendar = Calendar.getInstance();

		Integer intValue;
		try {
			intValue = Integer.valueOf(value);
		} catch (NumberFormatException e) {
			intValue = 24;
		}

		// Calendar.HOUR adds whole hours to now; e.g. 24 moves the result one day forward.
		calendar.add(Calendar.HOUR, intValue);

		return calendar;
	}

	public Calendar getJMSSenderTimeout(String sedexId, String domainName) {
		Domain domain = getDomainRepository().findByName(domainName);
		return getJMSSenderTimeout(sedexId, domain);
	}

	/**
	 * dom is dereferenced for its id, so it must be non-null; missing or non-digit values become
	 * 1.
	 */
	public int getMaxNumMsg(String sedexId, boolean isPdfGeneration, Domain dom) {
		String value;
		if (isPdfGeneration) {
			value = getLocations(sedexId, dom).getProperty("max.num.msg.pdf", "1");
		} else {
			value = getLocations(sedexId, dom).getProperty("max.num.msg", "1");
		}

		if (StringUtils.isBlank(value) || !NumberUtils.isDigits(value)) {
			value = "1";
		}
		return Integer.parseInt(value);
	}

	/**
	 * Same pattern with a default of 1024 for max.size or max.size.pdf.
	 */
	public int getMaxSize(String sedexId, boolean isPdfGeneration, Domain dom) {
		String value;
		if (isPdfGeneration) {
			value = getLocations(sedexId, dom).getProperty("max.size.pdf", "1024");
		} else {
			value = getLocations(sedexId, dom).getProperty("max.size", "1024");
		}

		if (StringUtils.isBlank(value) || !NumberUtils.isDigits(value)) {
			value = "1024";
		}
		return Integer.parseInt(value);
	}
}
