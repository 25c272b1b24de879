/*
 * Serves one application-wide, per-mandant view of configuration and reference files, keyed by
 * sedexId. getConfiguration loads a mandant's properties files, whose locations come from
 * PropertyRepository, and the many small getters read single keys from that cached Properties.
 * getGlobalConfiguration does the same for the one shared global file. getValidMessageDefinitions
 * joins the JAXB-parsed message list with the dom4j participants document, keeping the definitions
 * of the groups the mandant belongs to, and the lambdaj lookups and getParticipants filter that
 * result further. getSchemas collects the xsd files that createCatalog writes into a catalog XML,
 * and getSchemaLocation scans that catalog line by line. Results sit in concurrent maps, and
 * updateCache, run on the "ablage-updated" event, clears only the participants document and the
 * valid definitions.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Property;
import ch.admin.smclient.model.validate.message.MessageDefinition;
import ch.admin.smclient.model.validate.message.Messages;
import ch.admin.smclient.model.validate.message.ObjectFactory;
import ch.admin.smclient.model.validate.participant.Participant;
import ch.admin.smclient.model.validate.participant.Participants;
import ch.admin.smclient.util.ServicesUtil;
import ch.lambdaj.Lambda;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.hamcrest.CoreMatchers;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Observer;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.log.Log;

/**
 * A Seam application-scoped component created on first use, so one instance and all of its caches
 * are shared by every caller; for this reason each cache is a ConcurrentHashMap.
 */
@Name("fileRepository")
@Scope(ScopeType.APPLICATION)
@AutoCreate
public class FileRepository {

    @Logger
    Log log;

    /**
     * Read only through getDomainRepository, which hands this field and the component name to
     * ServicesUtil.getComponent.
     */
    DomainRepository domainRepository;

    /**
     * Key passed to DirectoryRepository.getFileRepositoryLocation to find the base
     * participants-list XML.
     */
    static final String MESSAGE_PARTICIPANTS_LOCATION = "message.participants.list";
    /**
     * File key looked up under "ablage.cantonal.base.dir" for the extra participants list merged
     * in when the "elm" domain is configured.
     */
    static final String CANTONAL_PARTICIPANTS_LOCATION = "cantonal.message.participants.list";
    /**
     * Location key of the schema directory, which also receives the generated catalog files.
     */
    static final String XSD_XSLT = "xsd_xslt";
    /**
     * File key for the cantonal schema directory, used by getSchemas only when the ELM domain is
     * configured.
     */
    static final String CANTONAL_XSD_XSLT = "cantonal.xsd_xslt";
    /**
     * Converts the kilobyte value of print.message.smaller into bytes.
     */
    private static final long ONE_KB = 1024;

    DirectoryRepository directoryRepository;

    PropertyRepository propertyRepository;

    /**
     * Properties per sedexId, plus the global properties under the GLOBAL_CONFIG key value.
     * getConfiguration returns the cached instance itself, so a change one caller makes is seen by
     * all later callers. Entries are removed only when loading fails.
     */
    Map<String, Properties> config = new ConcurrentHashMap<String, Properties>();

    /**
     * xsd files found per sedexId, filled once by getSchemas and never cleared here, so new schema
     * files are not seen by this instance.
     */
    private final Map<String, File[]> schemaFilesMap = new ConcurrentHashMap<String, File[]>();
    /**
     * Generated catalog.xml per sedexId. It is rebuilt when the cached file no longer exists on
     * disk.
     */
    private final Map<String, File> catalogLocationMap = new ConcurrentHashMap<String, File>();
    /**
     * Same as catalogLocationMap, but for catalog-public.xml, which uses public entries.
     */
    private final Map<String, File> catalogLocationWithPublicMap = new ConcurrentHashMap<String, File>();
    /**
     * Parsed and merged participants document per sedexId. updateCache clears it.
     */
    private final Map<String, Document> messsageParticipantsListMap = new ConcurrentHashMap<String, Document>();
    /**
     * Definitions the mandant participates in, per sedexId. updateCache clears it, and an empty
     * list is cached too.
     */
    private final Map<String, List<MessageDefinition>> validMessageDefinitionsMap = new ConcurrentHashMap<String, List<MessageDefinition>>();
    /**
     * Participants per sedexId and per type/subtype pair. updateCache does not clear it.
     */
    private final Map<String, Map<MessageId, List<Participant>>> participants = new ConcurrentHashMap<String, Map<MessageId, List<Participant>>>();

    /**
     * Looks up the schema location (the uri attribute) of the first line in
     * the catalog file that contains the given version name.
     * 
     * @return the schema location or null if no line matches
     */
    public String getSchemaLocation(String sedexId, String versionName) throws IOException {
        // Builds the catalog on first use or when the file has gone.
        final File catalog = this.getCatelogXml(sedexId);
        final BufferedInputStream bis = new BufferedInputStream(new FileInputStream(catalog));
        try {
            // Reads the whole catalog into memory with the platform default charset.
            final List<String> lines = IOUtils.readLines(bis);
            for (String line : lines) {
                // The first line that contains versionName anywhere wins. The match is a plain
                // substring match, so the order of lines in the catalog decides between lines that
                // both contain it.
                if (StringUtils.contains(line, versionName)) {
                    // Takes the text from just after uri=" up to three characters before the end
                    // of the line. For the line <uri name="ns" uri="file:/x/a.xsd"/> this yields
                    // file:/x/a.xsd, dropping the trailing "/>.
                    return line.substring(line.indexOf("uri=\"") + 5, line.length() - 3);
                }
            }
        } finally {
            // Any exception from closing is swallowed, so it cannot mask a return or an exception
            // from the loop.
            IOUtils.closeQuietly(bis);
        }

        // Reached when the catalog is empty or no line contains versionName.
        return null;
    }

    /**
     * Seam calls this when the "ablage-updated" event is raised with a sedexId. Only the two
     * caches below are dropped and are reparsed on next access. Config, schemas, catalogs and the
     * participants map keep their old content.
     */
    @Observer("ablage-updated")
    public void updateCache(String sedexId) {
        messsageParticipantsListMap.remove(sedexId);
        validMessageDefinitionsMap.remove(sedexId);
    }

    /**
     * Loads and caches the configuration of a mandant from the files referenced
     * by config.location and formservice.location.
     * 
     * @param sedexId
     *            is the key (the atribute number of the mandant
     * @return properties representing the global properties for this mandant.
     */
    public Properties getConfiguration(String sedexId) {

        // On a cache hit the files are not read again, so edits to them are not seen until the
        // entry is removed.
        Properties configuration = config.get(sedexId);
        if (configuration == null) {
            configuration = new Properties();
            // The mandant's properties supply the paths of the real configuration files.
            final Properties mandantProperties = this.getPropertyRepository().findByMandant(sedexId);
            // Nothing is cached in this case, so every call for such a mandant throws again.
            if ((mandantProperties == null) || mandantProperties.isEmpty()) {
                throw new RuntimeException(
                        "error could not locate formservice.location or config.location file for mandant: " + sedexId);
            }
            final String configLocation = mandantProperties.getProperty("config.location");
            final String formserviceLocation = mandantProperties.getProperty("formservice.location");
            // The Properties is cached before the files are loaded. If loading throws, it is
            // removed again, so a later call reads the files anew.
            config.put(sedexId, configuration);
            try {

                // config.location is loaded first and formservice.location second, so a key
                // defined in both files takes the formservice value.
                try (FileInputStream in = new FileInputStream(configLocation)) {
                    configuration.load(in);
                }
                // formservice.location is optional
                if (formserviceLocation != null) {
                    try (FileInputStream in = new FileInputStream(formserviceLocation)) {
                        configuration.load(in);
                    }
                }

            }
            catch (IOException ex) {
                config.remove(sedexId);
                log.error("e-0408 | error could not locate formservice.location or config.location file");
                // The IOException is kept as the cause. Callers get an unchecked exception, so
                // getters built on this method declare no checked exceptions.
                throw new RuntimeException("error could not locate formservice.location or config.location file", ex);
            }
        }
        return configuration;
    }

    public Properties getGlobalConfiguration() {
        // The global properties share the config map with the mandants, stored under the
        // GLOBAL_CONFIG key value.
        Properties globalConfig = config.get(BackupUtility.ConfigKeys.GLOBAL_CONFIG.getValue());
        if (globalConfig == null) {
            globalConfig = new Properties();
            // Cached before loading, so calls made during the load, and later calls after the
            // warning case below, get this instance.
            config.put(BackupUtility.ConfigKeys.GLOBAL_CONFIG.getValue(), globalConfig);
            List<Property> globalLocationProperty = this.getPropertyRepository().findForAllMandantsAndDomainsByKey(
                    BackupUtility.ConfigKeys.GLOBAL_CONFIG.getValue());
            // Exactly one property row across all mandants and domains must give the file
            // location. With zero or several rows, the empty Properties stays cached, and every
            // global getter returns its built-in default for as long as this instance lives.
            if (globalLocationProperty.size() != 1) {
                log.warn(
                        "w-0503 |error could not locate global-config.location definition in configuration table. Only one Mandant is allowed to define this location. Found "
                                + globalLocationProperty.size() + " definitions. Will use global defaults");
            } else {
                // The single row's value is used as the file path.
                try (FileInputStream in = new FileInputStream(globalLocationProperty.get(0).getValue())) {
                    globalConfig.load(in);
                }
                catch (IOException ex) {
                    // The empty Properties is still returned for this call. Because the entry is
                    // removed, the next call tries the file again.
                    config.remove(BackupUtility.ConfigKeys.GLOBAL_CONFIG.getValue());
                    log.error("e-0408 | error could not locate global-config.location");
                }
            }
        }
        return globalConfig;
    }

    /**
     * @param sedexId
     *            is the number of the Mandant
     * @return a List containing the message types witch will allow "Update"
     *         data feature
     */
    public List<String> getUpdateMessageTypes(String sedexId) {
        // The key must be set. A null value makes the StringTokenizer constructor throw.
        String messageType = this.getConfiguration(sedexId).getProperty("update.message.types");
        // Splits on commas without trimming and skips empty tokens. "a,,b" gives [a, b], but "a,
        // b" gives [a,  b] with a leading space, so isUpdateMessage(id, "b") would be false.
        final StringTokenizer st = new StringTokenizer(messageType, ",");
        final List<String> result = new ArrayList<String>(st.countTokens());
        while (st.hasMoreTokens()) {
            result.add(st.nextToken());
        }
        return result;
    }

    /**
     * Exact, case-sensitive match against the untrimmed tokens of update.message.types.
     */
    public boolean isUpdateMessage(String sedexId, String messageType) {
        return this.getUpdateMessageTypes(sedexId).contains(messageType);
    }

    public File getCatelogXml(String sedexId) throws IOException {
        // The exists() check lets a deleted catalog file be regenerated without clearing the
        // cache.
        File localCatalog = catalogLocationMap.get(sedexId);
        if ((localCatalog == null) || !localCatalog.exists()) {
            localCatalog = createCatalog(sedexId, false);
            catalogLocationMap.put(sedexId, localCatalog);
        }
        return localCatalog;
    }

    /**
     * Writes a catalog with one entry per xsd from getSchemas, mapping the schema's
     * targetNamespace to the schema file's URI. The file is overwritten on each call.
     */
    private File createCatalog(String sedexId, boolean withPublicEntities) throws IOException {
        File result = null;
        // Uses the cached schema list, so the catalog reflects the xsd files found on the first
        // getSchemas call.
        final File[] schemas = this.getSchemas(sedexId);
        final SAXReader reader = new SAXReader();
        Document doc = null;
        try {
            // The template is read fresh from the classpath root each time, so entries are never
            // added twice to one document.
            doc = reader.read(getClass().getResourceAsStream("/catalog-template.xml"));
            for (File file : schemas) {
                // Each schema is parsed only to read the targetNamespace of its root element.
                Document schema = reader.read(file);
                Element uri;
                // With public entities the entry is <public publicId="ns" uri="…"/>. Otherwise it
                // is <uri name="ns" uri="…"/>, which is the form getSchemaLocation parses.
                if (withPublicEntities) {
                    uri = doc.getRootElement().addElement("public");
                    uri.addAttribute("publicId", schema.getRootElement().attributeValue("targetNamespace"));
                } else {
                    uri = doc.getRootElement().addElement("uri");
                    uri.addAttribute("name", schema.getRootElement().attributeValue("targetNamespace"));
                }
                // An absolute file: URI, so the catalog can be used from any working directory.
                uri.addAttribute("uri", file.toURI().toString());
            }
        }
        catch (DocumentException ex) {
            // Turns parse errors into IOException so callers handle a single checked type.
            throw new IOException("could not read schema file", ex);
        }
        XMLWriter writer = null;
        try {
            // Output goes into the schema directory itself, as catalog.xml or catalog-public.xml.
            File baseDir = getDirectoryRepository().getFileRepositoryLocation(sedexId, XSD_XSLT);
            result = new File(baseDir, "catalog" + ((withPublicEntities) ? "-public" : "") + ".xml");
            // FileWriter writes with the platform default charset.
            writer = new XMLWriter(new FileWriter(result), OutputFormat.createPrettyPrint());
            writer.write(doc);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
        return result;
    }

    /**
     * Same caching rules as getCatelogXml, but for the public-entity catalog, which has its own
     * cache map and file name.
     */
    public File getCatelogWithPubllicRefrences(String sedexId) throws IOException {
        File localCatalogPublic = catalogLocationWithPublicMap.get(sedexId);
        if ((localCatalogPublic == null) || !localCatalogPublic.exists()) {
            localCatalogPublic = createCatalog(sedexId, true);
            catalogLocationWithPublicMap.put(sedexId, localCatalogPublic);
        }
        return localCatalogPublic;
    }

    /**
     * @return a dom4j document object that represents the messageParticipantS
     *         list file
     * @throws DocumentException
     */
    public Document getMessageParticipantsList(String sedexId) throws DocumentException {
        // The cached document is changed in place when it is first built, and the same instance is
        // then handed to every caller.
        Document localMessageParticipantList = messsageParticipantsListMap.get(sedexId);
        if (localMessageParticipantList == null) {
            File participantsLocation = getDirectoryRepository().getFileRepositoryLocation(sedexId, MESSAGE_PARTICIPANTS_LOCATION);
            SAXReader reader = new SAXReader();
            // A parse error propagates and nothing is cached, so the next call tries again.
            localMessageParticipantList = reader.read(participantsLocation);

            // Only mandants with the "elm" domain get the cantonal participant groups merged in.
            if (getDomainRepository().domainIsConfigured("elm", sedexId)) {
                File cantonalParticipantListLocation = getDirectoryRepository().getFile(sedexId,
                        "ablage.cantonal.base.dir", CANTONAL_PARTICIPANTS_LOCATION);
                if ( 
                      cantonalParticipantListLocation != null && 
                      cantonalParticipantListLocation.exists()
                   ){
                    Document cantonalParticipantList = reader.read(cantonalParticipantListLocation);
                    // Each top-level element of the cantonal list is moved under the base root, so
                    // XPath queries on /groups/group see base and cantonal groups together.
                    // detach() is needed because dom4j will not add a node that still has a
                    // parent.
                    List<Element> children = cantonalParticipantList.getRootElement().elements();
                    for (Element e : children) {
                        localMessageParticipantList.getRootElement().add(e.detach());
                    }
                } else {
                    // A missing cantonal list is only logged. The base-only document is still
                    // cached, so the cantonal groups stay absent until updateCache runs.
                    log.error("can't find cantonal participant-list: {0}", ((cantonalParticipantListLocation == null)? null : cantonalParticipantListLocation.getAbsolutePath() ));
                }
            }
            messsageParticipantsListMap.put(sedexId, localMessageParticipantList);
        }
        return localMessageParticipantList;
    }

    public List<MessageDefinition> getValidMessageDefinitions(String sedexId) throws JAXBException, DocumentException {
        
        List<MessageDefinition> localValidMessageDefinitions = validMessageDefinitionsMap.get(sedexId);
        if (localValidMessageDefinitions == null) {
            localValidMessageDefinitions = new ArrayList<MessageDefinition>();
            // Parses message.list, plus the cantonal list where configured, on every cache miss.
            final Messages messages = parseMessageList(sedexId);
            // Participant elements naming this mandant, taken from all groups.
            final List<Node> nodes = getParticipantsNodes(sedexId);
            for (Node node : nodes) {
                // Goes up to each participant's group and walks that group's message elements.
                Iterator<Element> iter = node.getParent().elementIterator("message");
                while (iter.hasNext()) {
                    Element element = iter.next();
                    String messageType = element.attributeValue("type");
                    String messageSubType = element.attributeValue("subtype");
                    // A definition is added once for each matching message element reached. If the
                    // mandant appears in two groups that both list type 1, subtype 2, that
                    // definition is in the list twice.
                    for (MessageDefinition message : messages.getMessage()) {
    
                        if (message.getType().equals(messageType) && message.getSubtype().equals(messageSubType)) {
                            localValidMessageDefinitions.add(message);
                        }
                    }
    
                }
            }
            // An empty result is cached as well, so it is not recomputed until updateCache.
            validMessageDefinitionsMap.put(sedexId, localValidMessageDefinitions);
        }
        return localValidMessageDefinitions;
    }

    public List<MessageDefinition> getMessageDefinition(String sedexId, String messageType) throws JAXBException,
            DocumentException {

        // The lambdaj proxy records the getter call, so having() can read getType from each
        // element.
        final MessageDefinition m = Lambda.on(MessageDefinition.class);
        // Returns every definition of the type, whatever its subtype, with duplicates kept.
        return Lambda.select(getValidMessageDefinitions(sedexId),
                Lambda.having(m.getType(), CoreMatchers.equalTo(messageType)));
    }

    public MessageDefinition getMessageDefinition(String sedexId, String type, String subtype) throws JAXBException,
            DocumentException {

        final MessageDefinition m = Lambda.on(MessageDefinition.class);
        // selectUnique is meant for at most one match and returns null when none matches.
        return Lambda.selectUnique(getValidMessageDefinitions(sedexId), Lambda.having(m.getType(),
                CoreMatchers.equalTo(type)).and(Lambda.having(m.getSubtype(), CoreMatchers.equalTo(subtype))));

    }
    
    /**
     * Falls back to the repository's default domain whenever a named domain cannot be found.
     */
    public Domain getDomain(String sedexId, String messageType, String subtype) {
        Domain domain = null;
        DomainRepository domRepo = getDomainRepository();
        try {
            // If no definition matches, messageDefinition is null and the next line throws. The
            // catch below then turns that into the default domain.
            MessageDefinition messageDefinition = getMessageDefinition(sedexId, messageType, subtype);
            String domName = messageDefinition.getDomain();
            // An empty or null domain name also leads to the default domain.
            if (StringUtils.isNotEmpty(domName)) {
                domain = domRepo.findByName(domName);
            }
        } catch (Exception e) {
            log.info("can't get domain for {0} {1}. Default domain will be used", messageType, subtype);
        }
        if (domain == null) {
            domain = domRepo.getDefaultDomain();
        }
        return domain;
    }

    public MessageDefinition getRedirectedMessageDefinition(String sedexId, String type, String subtype)
            throws JAXBException, DocumentException {

        final MessageDefinition m = Lambda.on(MessageDefinition.class);
        // Matches on the type and subtype the definition redirects from, not on its own type and
        // subtype.
        return Lambda.selectUnique(
                getValidMessageDefinitions(sedexId),
                Lambda.having(m.getRedirectFrom().getType(), CoreMatchers.equalTo(type)).and(
                        Lambda.having(m.getRedirectFrom().getSubtype(), CoreMatchers.equalTo(subtype))));

    }

    public List<MessageDefinition> getFormServiceMessageDefinitions(String sedexId) throws JAXBException,
            DocumentException {
        // Works on a copy, because removing entries from the cached list would change what every
        // other caller sees.
        final List<MessageDefinition> messageDefinitions = new ArrayList<MessageDefinition>(getValidMessageDefinitions(sedexId));

        for (Iterator<MessageDefinition> it = messageDefinitions.iterator(); it.hasNext();) {
            final MessageDefinition message = it.next();
            // Keeps only definitions that are in the form service and have a current version.
            if (!(message.isInFormService() && (message.getCurrentVersion() != null))) {
                it.remove();
            }
        }
        return messageDefinitions;
    }

    public String getSchemaFile(String sedexId, String type, String subType) throws Exception {
        // The current version number becomes the search string for the catalog lines.
        final String versionName = getVersion(sedexId, type, subType);
        return getSchemaLocation(sedexId, versionName);
    }

    public String getVersion(String sedexId, String type, String subType) {
        // The type/subtype pair must match a definition with a current version. Otherwise a null
        // is dereferenced here.
        return getMessageListObject(sedexId, type, subType).getCurrentVersion().getNumber();
    }

    public MessageDefinition getMessageListObject(String sedexId, String type, String subType) {
        try {
            // Returns the first definition matching type and subtype. It returns null when none
            // matches and throws, with the cause, when the lists cannot be parsed.
            for (Iterator iterator = getValidMessageDefinitions(sedexId).iterator(); iterator.hasNext();) {
                MessageDefinition message = (MessageDefinition) iterator.next();
                // type and subType must be non-null. Of duplicate or base and cantonal entries,
                // the first one in list order is returned.
                if (type.equals(message.getType()) && subType.equals(message.getSubtype())) {
                    return message;
                }
            }
        }
        catch (JAXBException ex) {
            throw new IllegalStateException(ex);
        }
        catch (DocumentException ex) {
            throw new IllegalStateException(ex);
        }
        return null;
    }

    public List<Participant> getParticipants(String sedexId, String type, String subtype) throws JAXBException,
            DocumentException {

        // Key for the inner map. It relies on the value-based equals and hashCode of MessageId.
        MessageId id = new MessageId(type, subtype);
        // The inner map is a ConcurrentHashMap, filled per type and subtype. It is published to
        // the shared map only after its first entry has been computed.
        Map<MessageId, List<Participant>> localParticipants = participants.get(sedexId);
        if (localParticipants == null) {
            localParticipants = new ConcurrentHashMap<MessageId, List<Participant>>();
        }

        if (localParticipants.get(id) == null) {
            List<Participant> participantsList = new ArrayList<Participant>();

            // The participants list is parsed with JAXB again on every cache miss.
            final Participants allParticipants = parseParticipantList(sedexId);
            // Prefers a group for the pair that lists this mandant as a participant, and otherwise
            // takes any group for the pair.
            Element node = getParticipantsNodes(sedexId, type, subtype);

            // A group for the pair must exist. With none, node is null and this line throws.
            Iterator<Element> iter = node.elementIterator("participant");
            while (iter.hasNext()) {
                Element element = iter.next();

                String sedexIdAttr = element.attributeValue("sedexId");
                // Turns each sedexId attribute into the full Participant records with that id. Ids
                // missing from participants.list are dropped, and duplicate records add
                // duplicates.
                for (Participant participant : allParticipants.getParticipant()) {
                    if (participant.getSedexId().equals(sedexIdAttr)) {
                        participantsList.add(participant);
                    }
                }

            }

            localParticipants.put(id, participantsList);
            participants.put(sedexId, localParticipants);
        }

        return localParticipants.get(id);
    }

    public File getIntegrityCheckGroovyScript(String sedexId, String script) {
        // Only builds the path under the "integrity" location. Whether the file exists is not
        // checked.
        return new File(getDirectoryRepository().getFileRepositoryLocation(sedexId, "integrity"),
                script);
    }

    /**
     * Value key for a type and subtype pair, where both may be null.
     */
    class MessageId {

        private MessageId(String type, String subtype) {
            this.type = type;
            this.subtype = subtype;
        }

        /**
         * Public and mutable. Changing a field after the object is used as a map key breaks
         * lookups for that entry.
         */
        public String type;
        public String subtype;

        @Override
        public int hashCode() {
            // Standard 31-style mix with seed 5 and factor 53, where null adds 0. For type and
            // subtype both null: 53 × 5 = 265, then 265 × 53 = 14045.
            int hash = 5;
            hash = 53 * hash + ((this.type != null) ? this.type.hashCode() : 0);
            hash = 53 * hash + ((this.subtype != null) ? this.subtype.hashCode() : 0);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            // Exact class comparison, so only other MessageId instances can be equal.
            if (getClass() != obj.getClass()) {
                return false;
            }
            final MessageId other = (MessageId) obj;
            // Null-safe: two null types are equal, while null and non-null are not.
            if ((this.type == null) ? (other.type != null) : !this.type.equals(other.type)) {
                return false;
            }
            if ((this.subtype == null) ? (other.subtype != null) : !this.subtype.equals(other.subtype)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Resolves the group element for a type and subtype pair, trying a mandant-specific match
     * before any match.
     */
    private Element getParticipantsNodes(String sedexId, String type, String subtype) throws DocumentException {
        Document messageParticipantsList = getMessageParticipantsList(sedexId);
        // The values are spliced into the XPath text as single-quoted literals.
        Node node = messageParticipantsList.selectSingleNode("/groups/group[message/@type='" + type
                + "' and message/@subtype='" + subtype + "' and participant/@sedexId ='" + sedexId + "']");
        if (node == null) {
            node = messageParticipantsList.selectSingleNode("/groups/group[message/@type='" + type
                    + "' and message/@subtype='" + subtype + "']");
        }
        // Returns null when no group matches.
        return (Element) node;
    }

    private List<Node> getParticipantsNodes(String sedexId) throws DocumentException {
        // Returns the participant elements themselves rather than their groups.
        // getValidMessageDefinitions goes to each parent.
        return getMessageParticipantsList(sedexId).selectNodes(
                "/groups/group/participant[@sedexId ='" + sedexId + "']");
    }

    private Messages parseMessageList(String sedexId) throws JAXBException {
        // A new JAXBContext is created on each call, which happens on each cache miss of the
        // caller.
        JAXBContext jc = JAXBContext.newInstance(ObjectFactory.class);
        File location = getDirectoryRepository().getFileRepositoryLocation(sedexId, "message.list");
        Unmarshaller m = jc.createUnmarshaller();
        Messages messages = (Messages) m.unmarshal(location);

        if (getDomainRepository().domainIsConfigured("elm", sedexId)) {
            File cantonalLocation = getDirectoryRepository().getFile(sedexId,
                    "ablage.cantonal.base.dir", "cantonal.message.list");
            if ( 
                 cantonalLocation != null && 
                 cantonalLocation.exists()
               ){
                Messages cantonalMessages = (Messages) m.unmarshal(cantonalLocation);
                // Cantonal definitions are appended after the base ones, so first-match lookups
                // such as getMessageListObject prefer the base entry.
                messages.getMessage().addAll(cantonalMessages.getMessage());
            } else {
                // A missing cantonal list is only logged, and the base definitions are returned
                // alone.
                log.error("can't find cantonal message-list: {0}", ((cantonalLocation == null)? null : cantonalLocation.getAbsolutePath() ));
            }
        }

        return messages;
    }

    private Participants parseParticipantList(String sedexId) throws JAXBException {

        // Uses the participant ObjectFactory, a different JAXB package from the message list.
        JAXBContext jc = JAXBContext.newInstance(ch.admin.smclient.model.validate.participant.ObjectFactory.class);
        File location = getDirectoryRepository().getFileRepositoryLocation(sedexId,
                "participants.list");
        Unmarshaller m = jc.createUnmarshaller();
        Participants participants = (Participants) m.unmarshal(location);

        if (getDomainRepository().domainIsConfigured("elm", sedexId)) {
            File cantonalLocation = getDirectoryRepository().getFile(sedexId,
                    "ablage.cantonal.base.dir", "cantonal.participants.list");
            if ( 
                 cantonalLocation != null && 
                 cantonalLocation.exists()
               ){
                Participants cantonalparticipants = (Participants) m.unmarshal(cantonalLocation);
                // Cantonal participants follow the base ones in the list, so a sedexId present in
                // both yields two records in getParticipants.
                participants.getParticipant().addAll(cantonalparticipants.getParticipant());
            } else {
                log.error("can't find cantonal participant-list: {0}", ((cantonalLocation == null)? null : cantonalLocation.getAbsolutePath() ));
            }
        }

        return participants;
    }

    public String getDefaultLocale(String sedexId) {
        return getConfiguration(sedexId).getProperty("default.locale");
    }

    public int getFileChangeInterval(String sedexId) {
        // The key must hold an integer. A missing or non-numeric value makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(getConfiguration(sedexId).getProperty("filechange.listener.interval"));
    }

    public boolean getShouldMessageBeValidated(String sedexId) {
        // parseBoolean is true only for "true", ignoring case. A missing key gives false.
        return Boolean.parseBoolean(getConfiguration(sedexId).getProperty("should.message.be.validated"));
    }

    public List<String> getFilterFolders(String sedexId) {
        // Defaults to unread and important. Unlike update.message.types, each token is trimmed
        // here.
        String filterFolderProperty = getConfiguration(sedexId).getProperty("filterfolders", "unread,important");
        List<String> filterFolders = new ArrayList<String>();
        StringTokenizer tokenizer = new StringTokenizer(filterFolderProperty, ",");
        while (tokenizer.hasMoreTokens()) {
            filterFolders.add(tokenizer.nextToken().trim());
        }
        return filterFolders;

    }

    public boolean getShouldAttachmentsBeValidated(String sedexId) {
        return Boolean.parseBoolean(getConfiguration(sedexId).getProperty("should.attachments.be.validated"));
    }

    public String getBackupDirectory(String sedexId) {
        return getConfiguration(sedexId).getProperty("backupDirectory");
    }

    public String getPrefixNumber(String sedexId) {
        // A missing prefix becomes the empty string rather than null.
        return StringUtils.defaultString(getConfiguration(sedexId).getProperty("messageId.prefix.number"));
    }

    public String getBackupBatchLocation(String sedexId) {
        return getConfiguration(sedexId).getProperty("backupBatch");
    }

    public boolean isAutoUpdateMode(String sedexId) {
        return Boolean.parseBoolean(getConfiguration(sedexId).getProperty("autoupdate"));
    }

    public boolean isInboxEnabled(String sedexId) {
        return Boolean.parseBoolean(getConfiguration(sedexId).getProperty("inbox.enabled"));
    }

    public boolean isFormserviceEnabled(String sedexId) {
        return Boolean.parseBoolean(getConfiguration(sedexId).getProperty("formservice.enabled"));
    }

    public boolean isBackupEnabled(String sedexId) {
        return Boolean.parseBoolean(getConfiguration(sedexId).getProperty("backup.enabled"));
    }

    public boolean isbackupFullDBEnabled(String sedexId) {
        return Boolean.parseBoolean(getConfiguration(sedexId).getProperty("backup.fullDB.enabled"));
    }

    public int getMessageBatchPickupSize(String sedexId) {
        // Defaults to 50. A non-numeric value throws NumberFormatException.
        return Integer.valueOf(getConfiguration(sedexId).getProperty("message.batch.pickup.size", "50"));
    }

    public boolean isLDAPEnabled(String sedexId) {
        return Boolean.parseBoolean(getConfiguration(sedexId).getProperty("LDAP.enabled"));
    }

    public Integer getBackupTime(String sedexId) {
        // Hour of day, with a default of 0.
        return Integer.valueOf(getConfiguration(sedexId).getProperty("time.of.day.for.backup", "0"));
    }

    public boolean getShouldWaitForEnvelope(String sedexId) {
        return Boolean.parseBoolean(getConfiguration(sedexId).getProperty("should.wait.for.envelope", "false"));
    }

    public boolean getShouldValidateRecipents(String sedexId, String messageType) {
        // null means the key is absent, which is different from an empty list.
        List<String> msgTypes = getValidateRecipentsMessageTypes(sedexId);
        if (msgTypes != null) {
            // Only the listed types are validated. With "1,2", type "3" gives false. An empty
            // value gives an empty list and so false for every type.
            return msgTypes.contains(messageType);
        }

        // With no key set, recipients are validated for every message type.
        return Boolean.TRUE;
    }

    public String getJMSQueueNameStandard() {
        // Global settings fall back to these defaults when the global file is missing or lacks the
        // key.
        return getGlobalConfiguration().getProperty("jms.queue.name.standard", "/queue/StandardMessage");
    }

    public String getJMSQueueNamePriority() {
        return getGlobalConfiguration().getProperty("jms.queue.name.priority", "/queue/PriorityMessage");
    }

    public String getJMSQueueNameResult() {
        return getGlobalConfiguration().getProperty("jms.queue.name.result", "/queue/ResultMessage");
    }

    public String getJMSContextURL() {
        return getGlobalConfiguration().getProperty("jms.context.url", "jnp://localhost:1100");
    }
    
    public String getJMSRMIURL() {
        return getGlobalConfiguration().getProperty("jms.rmi.url", "service:jmx:rmi:///jndi/rmi://localhost:3000/jmxrmi");
    }
    
    public int getJMSSubStepTimeout() {
        // Minutes, with a default of 15.
        String value = getGlobalConfiguration().getProperty("jms.sub.step.timeout.in.minute", "15");
        return Integer.parseInt(value);
    }

    public Integer getMaxRetries() {
        // How often a file of the same content is processed before it counts as stuck.
        return Integer.valueOf(getGlobalConfiguration().getProperty("max.retries", "3"));
    }

    /**
     * Next occurrence of the configured hour, at minute 0.
     */
    public Date getUpdateTime(String sedexId) {
        String hour = getConfiguration(sedexId).getProperty("time.of.day.for.update", "0");
        Integer hourOfDayForUpdate = Integer.valueOf(hour);
        Calendar updateTime = Calendar.getInstance();
        // At 14:30, hour 2 passes this test and gives tomorrow 02:00, while hour 20 gives today
        // 20:00. An hour equal to the current hour also moves to tomorrow.
        if (hourOfDayForUpdate <= updateTime.get(Calendar.HOUR_OF_DAY)) {
            // if update time has already passed, we update tomorrow at that
            // hour.
            log.debug("getUpdateTime(): add one day as update time has already passed");
            updateTime.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Calendar.set is lenient, so an hour above 23 rolls into a later day.
        updateTime.set(Calendar.HOUR_OF_DAY, hourOfDayForUpdate);
        updateTime.set(Calendar.MINUTE, 0);
        return updateTime.getTime();
    }

    public long getPrintMessageSmaller(String sedexId) {
        String value = getConfiguration(sedexId).getProperty("print.message.smaller", "2048");
        long longValue = Long.parseLong(value);
        // A negative value means no limit and becomes Long.MAX_VALUE.
        if (longValue < 0) {
            longValue = Long.MAX_VALUE;
        } else {
            // The default 2048 gives 2048 × 1024 = 2,097,152 bytes.
            longValue = ONE_KB * longValue;
        }
        return longValue;
    }

    public boolean isJbpmCleanupEnabled(String sedexId) {
        // Unlike the other switches, this one is on when the key is absent.
        return Boolean.parseBoolean(getConfiguration(sedexId).getProperty("jbpm.cleanup.enabled", "true"));
    }

    public File[] getSchemas(String sedexId) throws IOException {
        File[] localSchemaFiles = schemaFilesMap.get(sedexId);
        if (localSchemaFiles == null) {
            File cantonRepo = null;
            // The cantonal schema directory is consulted only for mandants with the ELM domain
            // configured.
            if (getDomainRepository().domainIsConfigured(DomainParameters.ELM.getName(), sedexId)) {
                try {
                    // A RuntimeException from getFile is taken to mean the directory is not
                    // configured, and base schemas only are used.
                    cantonRepo = getDirectoryRepository().getFile(sedexId, "ablage.cantonal.base.dir",
                            CANTONAL_XSD_XSLT);
                } catch (RuntimeException e) {
                    log.info("property {0} not configured and will be ignored", e, "ablage.cantonal.base.dir");
                }
            }
    
            List<File> schemaDirs = new ArrayList<File>();
            schemaDirs.add(getDirectoryRepository().getFileRepositoryLocation(sedexId, XSD_XSLT));
    
            Collection<File> files = new ArrayList<File>();
            for (File schemaDir : schemaDirs) {
                // Recursive search for files ending in xsd below the schema directory.
                files.addAll(FileUtils.listFiles(schemaDir, new String[] { "xsd" }, true));
            }
    
            if (cantonRepo != null) {
                // Cantonal schemas follow the base ones, so their catalog entries come after the
                // base entries.
                files.addAll(FileUtils.listFiles(cantonRepo, new String[] { "xsd" }, true));
            }

            localSchemaFiles = files.toArray(new File[files.size()]);
            // Cached for the life of this instance. updateCache does not clear it.
            schemaFilesMap.put(sedexId,localSchemaFiles);
        }
        return localSchemaFiles;
    }

    public LDAPProperties getLDAPProperties(String sedexId) {
        // A new object on each call, filled from the mandant's cached configuration.
        LDAPProperties ldapProp = new LDAPProperties();
        Properties props = this.getConfiguration(sedexId);

        ldapProp.setLdapEnabled(props.getProperty("LDAP.enabled"));
        ldapProp.setProviderURL(props.getProperty("ldap.provider.url"));
        ldapProp.setBaseFilter(props.getProperty("baseFilter"));
        ldapProp.setBaseCtxDN(props.getProperty("baseCtxDN"));
        ldapProp.setAuthenticationType(props.getProperty("authentication.type"));
        ldapProp.setBindDN(props.getProperty("bindDN"));
        ldapProp.setBindCredential(props.getProperty("bindCredential"));
        ldapProp.setRolesCtxDN(props.getProperty("rolesCtxDN"));
        ldapProp.setRoleFilter(props.getProperty("roleFilter"));
        ldapProp.setRoleAttributeID(props.getProperty("roleAttributeID"));
        ldapProp.setLanguageAttributeID(props.getProperty("languageAttributeID"));
        // The four role mappers fall back to the LDAPProperties defaults. The other values stay
        // null when their key is absent.
        ldapProp.setAdminRoleMapper(props.getProperty("AdminRoleMapper",
                LDAPProperties.DEFAULT_ADMIN_ROLE));
        ldapProp.setActiveUserRoleMapper(props.getProperty("ActiveUserRoleMapper",
                LDAPProperties.DEFAULT_ACTIVEUSER_ROLE));
        ldapProp.setPassiveUserRoleMapper(props.getProperty("PassiveUserRoleMapper",
                LDAPProperties.DEFAULT_PASSIVEUSER_ROLE));
        ldapProp.setSuperUserRoleMapper(props.getProperty("SuperUserRoleMapper",
                LDAPProperties.DEFAULT_SUPERUSER_ROLE));
        return ldapProp;
    }

    DirectoryRepository getDirectoryRepository() {
        // The repositories are never read directly. Each getter passes its field and component
        // name to ServicesUtil.getComponent.
        return ServicesUtil.getComponent(directoryRepository, "directoryRepository");
    }

    DomainRepository getDomainRepository() {
        return ServicesUtil.getComponent(domainRepository, "domainRepository");
    }

    PropertyRepository getPropertyRepository() {
        return ServicesUtil.getComponent(propertyRepository, "propertyRepository");
    }

    /**
     * Returns null rather than an empty list when the key is absent, so getShouldValidateRecipents
     * can tell the two cases apart.
     */
    private List<String> getValidateRecipentsMessageTypes(String sedexId) {
        final String messageTypes = this.getConfiguration(sedexId).getProperty("validate.recipients.message.types");
        if (messageTypes != null) {
            final StringTokenizer st = new StringTokenizer(messageTypes, ",");
            final List<String> result = new ArrayList<String>(st.countTokens());
            while (st.hasMoreTokens()) {
                result.add(st.nextToken());
            }
            return result;
        }
        return null;
    }
}
