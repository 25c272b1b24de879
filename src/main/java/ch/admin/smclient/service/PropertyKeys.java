/*
 * Holds the configuration property names as string constants, each tagged with a ConfigEntry
 * annotation that records where the entry belongs and how its value is constrained. The location
 * attribute sorts the keys into the HADNLER, REPO, CONFIG, GLOBAL_CONFIG and FORM groups of
 * BackupUtility.ConfigKeys. Entries with isFile=true hold paths. Their containingDirectory points
 * at the key of a base directory entry, so per-folder keys hang off BASE_DIR_SMCLIENT_INTERFACE,
 * BASE_DIR_ADAPTER or BASE_DIR_ABLAGE. validValues and required limit the accepted text of an
 * entry.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.service.annotations.ConfigEntry;

/**
 * Constants for all property fields, to be used instead of hard-coded strings
 */
public class PropertyKeys {

////////////////
// HANDLER
////////////////

	@ConfigEntry(isFile=true, location = BackupUtility.ConfigKeys.HADNLER)
	public static final String BASE_DIR_SMCLIENT_INTERFACE = "base.dir.smclient.interface";

	/**
	 * containingDirectory holds the key string of BASE_DIR_SMCLIENT_INTERFACE, which an annotation
	 * accepts because that field is a compile-time constant.
	 */
	@ConfigEntry(isFile=true, location = BackupUtility.ConfigKeys.HADNLER, containingDirectory = BASE_DIR_SMCLIENT_INTERFACE)
	public static final String SENT_LOCATION = "sent.location";

	@ConfigEntry(isFile=true, location = BackupUtility.ConfigKeys.HADNLER, containingDirectory = BASE_DIR_SMCLIENT_INTERFACE)
	public static final String OUTBOX_LOCATION = "outbox.location";

	/**
	 * Folder entries up to FAILED_TRANSMIT_LOCATION all name the same base directory key, so
	 * moving the interface base affects each of them.
	 */
	@ConfigEntry(isFile=true, location = BackupUtility.ConfigKeys.HADNLER, containingDirectory = BASE_DIR_SMCLIENT_INTERFACE)
	public static final String INBOX_LOCATION = "inbox.location";

	@ConfigEntry(isFile=true, location = BackupUtility.ConfigKeys.HADNLER, containingDirectory = BASE_DIR_SMCLIENT_INTERFACE)
	public static final String DELETED_LOCATION = "deleted.location";

	@ConfigEntry(isFile=true, location = BackupUtility.ConfigKeys.HADNLER, containingDirectory = BASE_DIR_SMCLIENT_INTERFACE)
	public static final String EXPORTED_LOCATION = "exported.location";

	/**
	 * The three failed folder keys are separate entries: failed.location, failed.tosend.location
	 * and failed.transmit.location each carry their own path.
	 */
	@ConfigEntry(isFile=true, location = BackupUtility.ConfigKeys.HADNLER, containingDirectory = BASE_DIR_SMCLIENT_INTERFACE)
	public static final String FAILED_LOCATION = "failed.location";

	@ConfigEntry(isFile=true, location = BackupUtility.ConfigKeys.HADNLER, containingDirectory = BASE_DIR_SMCLIENT_INTERFACE)
	public static final String FAILED_TOSEND_LOCATION = "failed.tosend.location";

	@ConfigEntry(isFile=true, location = BackupUtility.ConfigKeys.HADNLER, containingDirectory = BASE_DIR_SMCLIENT_INTERFACE)
	public static final String FAILED_TRANSMIT_LOCATION = "failed.transmit.location";

	/**
	 * A second base directory, not nested under the interface base; the three adapter keys below
	 * name it as their containingDirectory.
	 */
	@ConfigEntry(isFile=true, location = BackupUtility.ConfigKeys.HADNLER)
	public static final String BASE_DIR_ADAPTER = "base.dir.adapter";

	@ConfigEntry(isFile=true, location = BackupUtility.ConfigKeys.HADNLER, containingDirectory = BASE_DIR_ADAPTER)
	public static final String ADAPTER_INBOX_LOCATION = "adapter.inbox.location";

	@ConfigEntry(isFile=true, location = BackupUtility.ConfigKeys.HADNLER, containingDirectory = BASE_DIR_ADAPTER)
	public static final String ADAPTER_RECEIPT_LOCATION = "adapter.receipt.location";

	/**
	 * The constant name leaves out the word location, but the key text still ends in .location.
	 */
	@ConfigEntry(isFile=true, location = BackupUtility.ConfigKeys.HADNLER, containingDirectory = BASE_DIR_ADAPTER)
	public static final String ADAPTER_OUTBOX = "adapter.outbox.location";

////////////////
// REPOSITORY
////////////////
	@ConfigEntry(isFile=true, location = BackupUtility.ConfigKeys.REPO)
	public static final String BASE_DIR_ABLAGE = "ablage.base.dir";

	/**
	 * The entries up to MESSAGE_PARTICIPANTS_LIST sit under ablage.base.dir through
	 * containingDirectory.
	 */
	@ConfigEntry(isFile=true, location = BackupUtility.ConfigKeys.REPO, containingDirectory = BASE_DIR_ABLAGE)
	public static final String XSD_XSLT = "xsd_xslt";

	@ConfigEntry(isFile=true, location = BackupUtility.ConfigKeys.REPO, containingDirectory = BASE_DIR_ABLAGE)
	public static final String DOCUMENTATION = "documentation";

	@ConfigEntry(isFile=true, location = BackupUtility.ConfigKeys.REPO, containingDirectory = BASE_DIR_ABLAGE)
	public static final String INTEGRITY = "integrity";

	@ConfigEntry(isFile=true, location = BackupUtility.ConfigKeys.REPO, containingDirectory = BASE_DIR_ABLAGE)
	public static final String PARTICIPANTS_LIST = "participants.list";

	@ConfigEntry(isFile=true, location = BackupUtility.ConfigKeys.REPO, containingDirectory = BASE_DIR_ABLAGE)
	public static final String MESSAGE_LIST = "message.list";

	@ConfigEntry(isFile=true, location = BackupUtility.ConfigKeys.REPO, containingDirectory = BASE_DIR_ABLAGE)
	public static final String MESSAGE_PARTICIPANTS_LIST = "message.participants.list";

	/**
	 * A path entry of the REPO group without containingDirectory, so it is not tied to
	 * ablage.base.dir.
	 */
	@ConfigEntry(isFile=true, location = BackupUtility.ConfigKeys.REPO)
	public static final String PLUGINS_DIR = "plugins.dir";

////////////////
// CONFIGURATION
////////////////
	@ConfigEntry(location = BackupUtility.ConfigKeys.CONFIG)
	public final static String UPDATE_MESSAGE_TYPES = "update.message.types";

	/**
	 * The update entries carry only a location, with no validValues or required attribute, so
	 * their text is not limited here.
	 */
	@ConfigEntry(location = BackupUtility.ConfigKeys.CONFIG)
	public static final String AUTOUPDATE = "autoupdate";

	@ConfigEntry(location = BackupUtility.ConfigKeys.CONFIG)
	public static final String TIME_OF_DAY_FOR_UPDATE = "time.of.day.for.update";

	@ConfigEntry(location = BackupUtility.ConfigKeys.CONFIG)
	public static final String DEFAULT_LOCALE = "default.locale";

	@ConfigEntry(location = BackupUtility.ConfigKeys.CONFIG)
	public static final String FILECHANGE_LISTENER_INTERVAL = "filechange.listener.interval";

	/**
	 * Required, and only the texts true and false are listed as valid.
	 */
	@ConfigEntry(validValues={"true","false"}, required=true, location = BackupUtility.ConfigKeys.CONFIG)
	public static final String SHOULD_MESSAGE_ME_VALIDATED = "should.message.be.validated";

    /**
     * Same constraints as the message validation flag: required and limited to true or false.
     */
    @ConfigEntry(validValues={"true","false"}, required=true, location = BackupUtility.ConfigKeys.CONFIG)
	public static final String SHOULD_ATTACHMENTS_BE_VALIDATED = "should.attachments.be.validated";


	/**
	 * The only path entry in the CONFIG group.
	 */
	@ConfigEntry(isFile=true, location = BackupUtility.ConfigKeys.CONFIG)
	public static final String BACKUP_DIRECTORY = "backupDirectory";

	/**
	 * The remaining true/false flags of this group list validValues but set no required attribute.
	 */
	@ConfigEntry(validValues={"true","false"}, location = BackupUtility.ConfigKeys.CONFIG)
	public static final String INBOX_ENABLED = "inbox.enabled";

	@ConfigEntry(validValues={"true","false"}, location = BackupUtility.ConfigKeys.CONFIG)
	public static final String FORMSERVICE_ENABLED = "formservice.enabled";

	/**
	 * Free text, like TIME_OF_DAY_FOR_UPDATE; the annotation puts no limit on its format.
	 */
	@ConfigEntry(location = BackupUtility.ConfigKeys.CONFIG)
	public static final String TIME_OF_DAY_FOR_BACKUP = "time.of.day.for.backup";

	@ConfigEntry(validValues={"true","false"}, location = BackupUtility.ConfigKeys.CONFIG)
	public static final String BACKUP_ENABLED = "backup.enabled";

	@ConfigEntry(validValues={"true","false"}, location = BackupUtility.ConfigKeys.CONFIG)
	public static final String LDAP_ENABLED = "LDAP.enabled";

	@ConfigEntry(location = BackupUtility.ConfigKeys.CONFIG)
	public static final String BACKUP_BATCH = "backupBatch";

	@ConfigEntry(validValues={"true","false"}, location = BackupUtility.ConfigKeys.CONFIG)
	public static final String BACKUP_FULL_DB_ENABLED = "backup.fullDB.enabled";

////////////////
// GLOBAL CONFIGURATION
////////////////

	@ConfigEntry(required=false, location = BackupUtility.ConfigKeys.GLOBAL_CONFIG)
	public final static String JMS_QUEUE_NAME_STANDARD = "jms.queue.name.standard";

	/**
	 * Every GLOBAL_CONFIG key sets required=false explicitly.
	 */
	@ConfigEntry(required=false, location = BackupUtility.ConfigKeys.GLOBAL_CONFIG)
	public final static String JMS_QUEUE_NAME_PRIORITY = "jms.queue.name.priority";

	@ConfigEntry(required=false, location = BackupUtility.ConfigKeys.GLOBAL_CONFIG)
	public final static String JMS_QUEUE_NAME_RESULT = "jms.queue.name.result";

	@ConfigEntry(required=false, location = BackupUtility.ConfigKeys.GLOBAL_CONFIG)
	public final static String JMS_CONTEXT_URL = "jms.context.url";

	@ConfigEntry(required=false, location = BackupUtility.ConfigKeys.GLOBAL_CONFIG)
	public final static String JMS_RMI_URL = "jms.rmi.url";

	/**
	 * The key text gives the unit as minutes.
	 */
	@ConfigEntry(required=false, location = BackupUtility.ConfigKeys.GLOBAL_CONFIG)
	public final static String JMS_SUB_STEP_TIMEOUT = "jms.sub.step.timeout.in.minute";

////////////////
// FORM
////////////////
	@ConfigEntry(location = BackupUtility.ConfigKeys.FORM)
	public static final String MESSAGE_ID_PREFIX_NUMBER = "messageId.prefix.number";
}
