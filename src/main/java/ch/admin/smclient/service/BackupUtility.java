/*
 * Backs up and restores one mandant's data: message rows with their audits, the directories named
 * by the two directory properties for each domain, process folders in the JVM temp directory, and
 * configuration files. Stored messages are serialized as one list into messages.db in the backup
 * directory, or, when full DB backup is enabled, an external script is run instead. Each directory
 * becomes a numbered zip (smClient0.zip, smClient1.zip, …) and the temp folders the next number
 * after them. Backup and restore pair archives with directories by position in the toBackups set,
 * so both must iterate the same set of paths.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Audit;
import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.GroupedMessageAudit;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.util.ZipTool;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.AbstractFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.jboss.seam.Component;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.log.Log;
import org.jboss.seam.log.Logging;

@Name("backupUtility")
@AutoCreate
public class BackupUtility {

	public static final String SEND_PROCESS_NAME = "send-process";
	public static final String RECIVE_PROCESS_NAME = "receive";
	public static final String CONFIG_DIR="configuration_filesA";
	public static final String NAME_PREFIX_F = "smClient";

	public static final String NAME_PREFIX_CONF = "smClient_conf";

	public static final String FILENAME_MESSAGES = "messages.db";
	public static final String FILE_BACKUP= "filesBackup";	

	Log log;

	EntityManager entityManager;

	/**
	 * Absolute directories to archive, one per distinct (directory key, domain) path; the set
	 * collapses domains that share a path.
	 */
	private final Set<File> toBackups;
	/**
	 * Target folder for messages.db and the smClient*.zip archives, read once per mandant in the
	 * constructor.
	 */
	private final String backupDir;
	/**
	 * When true, backupTables runs the external dump script and writes no messages.db.
	 */
	private final boolean isbackupFullDBEnabled;

	PropertyRepository propertyRepository;
	DomainRepository domainRepository;
	private final String backupBatchLocation;

	/**
	 * Property names whose values are paths of single configuration files, packed by backupConf
	 * and put back by restoreConfig.
	 */
	public enum ConfigKeys {

		CONFIG("config.location"),
		HADNLER("message-handler.location"),
		RULES("rules.location"),
		REPO("repository.location"),
		FORM("formservice.location"),
		GLOBAL_CONFIG("global-config.location");

		private final String key;
		ConfigKeys(String key) {
			this.key = key;
		}

		public String getValue() {
			return this.key;
		}

	}

	/**
	 * Property names of directories, resolved once per domain to build toBackups.
	 */
	public enum BakupKeys {

		SM_CLIENT_BASE_DIR("base.dir.smclient.interface"),
		ABLAGE_BASE_DIR("ablage.base.dir");

		private final String key;
		BakupKeys(String key) {
			this.key = key;
		}

		public String getLocationKey() {
			return this.key;
		}

	}

	/**
	 * Builds every path up front for one mandant, so a later property change is not seen by this
	 * instance. init runs before the loggers and repositories are used. Example: with 2 keys and 3
	 * domains, up to 6 paths are added, fewer if some resolve to the same directory.
	 */
	public BackupUtility(String sedexId) {
		init();
		log = Logging.getLog(getClass());

		final DirectoryRepository dirRepo = getDirectoryRepository();

		toBackups=new HashSet<File>(BakupKeys.values().length);
		final List<Domain> domains=getDomains(sedexId);
		final int numDomains=domains.size();
		for (BakupKeys key:BakupKeys.values()) {
			for (int i=0;i<numDomains;i++){
				final Domain domain=domains.get(i);
				// Absolute files compare equal for equal paths, which lets the HashSet drop
				// duplicates.
				toBackups.add(new File(dirRepo.getFileRepositoryProperty(sedexId, key.getLocationKey(),domain)).getAbsoluteFile());
			}
		}

		final FileRepository fileRepo=getFileRepository();
		backupDir = fileRepo.getBackupDirectory(sedexId);
		isbackupFullDBEnabled = fileRepo.isbackupFullDBEnabled(sedexId);
		backupBatchLocation = fileRepo.getBackupBatchLocation(sedexId);
	}

	List<Domain> getDomains(String sedexId) {
		return getDomainRepository().findAll(sedexId);
	}

	/**
	 * Looks up the Seam components for property access and persistence; they are held in the
	 * fields used by the backup and restore methods.
	 */
	void init(){
		propertyRepository = (PropertyRepository) Component.getInstance("propertyRepository");
		domainRepository = getDomainRepository();
		entityManager = (EntityManager) Component.getInstance("entityManager");
	}

	DomainRepository getDomainRepository() {
		return DomainRepository.instance();
	}


	FileRepository getFileRepository() {
		return (FileRepository) Component.getInstance("fileRepository" ,true);
	}

	DirectoryRepository getDirectoryRepository() {
		return (DirectoryRepository) Component.getInstance("directoryRepository" ,true);
	}

	/**
	 * Either dumps the whole database through backupDB, or writes the mandant's messages with
	 * their audit trails and grouped audits as one serialized list.
	 */
	public void backupTables(String sedexId) throws IOException {
		if (isbackupFullDBEnabled) {
			log.info("i-0416 | Full DB backup is enabled. Standard backup will be skipped");
			backupDB(sedexId);
		} else {
			log.info("i-0410 | Saving messages to {0} for mandant {1}", backupDir, sedexId);

			// The fetch joins load both collections before serialization; DISTINCT keeps a message
			// with several children from appearing once per joined row.
			final Query query=entityManager.createQuery("SELECT DISTINCT message FROM Message message left join fetch message.internalMessages left join fetch message.auditTrail WHERE message.mandant.id = :sedexId");
			query.setParameter("sedexId", sedexId);
			final List<Message> messages = query.getResultList();

			if (log.isDebugEnabled()) {
				for (Message msg : messages) {
					log.debug("Message {0} Audit {1}", msg.getId(), msg.getAuditTrail().size());
				}
			}

			log.debug("Total {0}", messages.size());
			serializeObject(backupDir + File.separator + FILENAME_MESSAGES, messages);
			log.info("i-0411 | backup smclient tables done");
		}

	}

	/**
	 * Zips each directory in toBackups under its running index, then files from temp-directory
	 * folders matching the process names under the next index. Example: two directories give
	 * smClient0.zip and smClient1.zip, and temp folders go to smClient2.zip.
	 */
	public void backupFiles(String sedexId) throws IOException {

		// Failures are logged and rethrown, so callers learn that archives were not written.
		log.info("Start backup smclient directories");
		log.debug("location not set, read from properties {0}", backupDir);
		int i=0;
		try {
			for (File toBackup : toBackups) {
				final List<File> filesToAdd=new ArrayList<File>();
				log.debug("Adding {0} for backup task", toBackup);
				// A null extension list with recursion lists every file below the directory.
				filesToAdd.addAll(FileUtils.listFiles(toBackup, null, true));
				final File backup = new File(backupDir + File.separator + NAME_PREFIX_F + i + ".zip");
				log.debug("Save in {0}", backup);
				// The directory's path plus a separator is passed as the base path for the entries
				// in the archive.
				ZipTool.createZipFile(backup, filesToAdd,toBackup.getAbsolutePath()+File.separator);
				i++;

			}
			// backups the tmp directory
			final File tmpDir=new File(System.getProperty("java.io.tmpdir"));
			final WildcardFileFilter wildCardFilter=new WildcardFileFilter(getProcessNamesFilter());
			final File backup = new File(backupDir + File.separator + NAME_PREFIX_F + i + ".zip");
			// Accepts a file when any ancestor folder matches a process-name pattern; also used as
			// the directory filter so recursion reaches nested subfolders.
			final ParentFileFilter parentFileFilter=new ParentFileFilter(wildCardFilter);
			@SuppressWarnings("deprecation") final IOFileFilter dirFilter=FileFilterUtils.orFileFilter( wildCardFilter,parentFileFilter);
			log.debug("Save in {0}", backup);
			final List<File> filesToAdd=new ArrayList<File>();
			filesToAdd.addAll(FileUtils.listFiles(tmpDir, parentFileFilter, dirFilter));
			// An empty match writes no archive, which is why restoreFiles checks that the last
			// archive exists.
			if (filesToAdd.size()>0) {
				ZipTool.createZipFile(backup, filesToAdd,tmpDir.getAbsoluteFile()+File.separator);
			}
			log.info("i-0411 | backup smclient files done");
		}catch (Exception ex) {
			log.error("e-0410 | Can't backup files",ex);
			throw ex;
		}

	}

	/**
	 * Builds two patterns per DomainParameters value, the send and the receive process name each
	 * followed by "*".
	 */
	private List<String> getProcessNamesFilter() {
		final List<String> result=new ArrayList<String>(DomainParameters.values().length*2);
		final String wildcard="*";
		for (DomainParameters domparam:DomainParameters.values()) {
			result.add(domparam.getSendProcessName()+wildcard);
			result.add(domparam.getReceiveProcessName()+wildcard);
		}
		return result;

	}

	/**
	 * Replaces the mandant's rows with the contents of messages.db and returns false on any
	 * failure; a failure for one message is logged, marks the result false and lets the rest
	 * continue.
	 */
	public boolean restoreTables(String sedexId) throws IOException {
		try {
			boolean successfull=true;
			log.debug("location not set, read from properties {0}", backupDir);
			log.debug("Restore messages from {0} for mandant {1}", backupDir, sedexId);

			// A class that cannot be loaded yields null here: nothing is deleted and the restore fails.
			final List<Message> messages = (List<Message>) readSerializedObject(backupDir + File.separator + FILENAME_MESSAGES);
			if (messages == null) {
				return false;
			}
			// The deletes below run only when the mandant already has messages.
			final Query query=entityManager.createQuery("SELECT COUNT(*) FROM Message message WHERE message.mandant.id = :sedexId");
			query.setParameter("sedexId", sedexId);
			if ( ((Long) query.getSingleResult()) !=0 )  {
				// Audit and grouped-audit rows are deleted before the message rows they belong to.
				final Query queryTruncateAudit=entityManager.createQuery("DELETE FROM Audit a WHERE a.mandant.id = :sedexId");
				queryTruncateAudit.setParameter("sedexId", sedexId);
				queryTruncateAudit.executeUpdate();
				final Query queryTruncateGroupedMessageAudit=entityManager.createQuery("DELETE FROM GroupedMessageAudit gm WHERE gm.message.id in (SELECT m.id FROM Message m WHERE m.sedexId = :sedexId)");
				queryTruncateGroupedMessageAudit.setParameter("sedexId", sedexId);
				queryTruncateGroupedMessageAudit.executeUpdate();
				final Query queryTruncate=entityManager.createQuery("DELETE FROM Message m WHERE m.mandant.id = :sedexId");
				queryTruncate.setParameter("sedexId", sedexId);
				queryTruncate.executeUpdate();
				log.warn("w-0410 | Some records already exist in the tables, were cleaned before restore");
			}



			for (Message msg : messages) {
				try {
					// Clearing the ids makes persist insert new rows with freshly assigned ids
					// rather than reuse the stored ones.
					msg.setId(null);
					log.debug("Message {0} Audit {1}", msg.getId(), msg.getAuditTrail().size());
					entityManager.persist(msg);
					for (Audit audit:msg.getAuditTrail()) {
						audit.setId(null);
						log.debug("saving audit info {0}",audit);
						entityManager.persist(audit);
					}
					for (GroupedMessageAudit groupedAudit:msg.getInternalMessages()) {
						groupedAudit.setId(null);
						log.debug("saving groupedMessageAudit info {0}",groupedAudit.getMessageId());
						entityManager.persist(groupedAudit);
					}

				}catch (Exception ex) {
					log.error("e-0412 | Unable to restore TABLES from files {0} in DB",ex);
					successfull=false;
				}

			}
			log.info("i-0413 | Restored messages from {0}", backupDir);
			return successfull;

		}catch (Exception ex) {
			log.error("e-0413 | Can't restore tables from backup because: {0} ", ex,ex.getMessage());
			return false;
		}
	}

	/**
	 * Extracts each numbered archive back into the directory at the same position in toBackups,
	 * creating missing targets; a failing directory marks the result false but the loop continues.
	 */
	public boolean restoreFiles(String sedexId) throws IOException {
		try {
			boolean successfull=true;
			String zipLocation = backupDir;
			log.debug("location not set, read from properties {0}",  zipLocation);
			int i = 0;
			for (File destination : toBackups) {
				try {
					// The index advances for every directory, restored or not.
					final File backup = new File(zipLocation + File.separator + NAME_PREFIX_F + i++ + ".zip");
					log.debug("restoring {0} to {1}", backup, destination);

					if (!destination.exists()) {
						log.debug("Target directory {0} not exist, creating",destination.getAbsolutePath());
						destination.mkdirs();
					}

					log.debug("Unpack {0} into {1}", backup, destination);
					ZipTool.extractZip(backup,destination);
				}catch (Exception ex) {
					log.error("e-0414 | Can't restore files from backup",ex);
					successfull=false;
				}
			}
			// After the loop, i equals the number of directories, the same index backupFiles gave
			// the temp-directory archive.
			final File backup = new File(zipLocation + File.separator + NAME_PREFIX_F + i + ".zip");
			// the tmp directory archive may be missing, that is no error
			if (backup.exists()) {
				final File tmpDir=new File(System.getProperty("java.io.tmpdir"));
				log.debug("Unpack {0} into {1}", backup, tmpDir);
				ZipTool.extractZip(backup,tmpDir);
			}
			log.info("i-0414 | Restored files from backup");
			return successfull;
		}catch (Exception ex) {
			log.error("e-0411 | Can't restore files from backup because: {0} ", ex,ex.getMessage());
			return false;
		}

	}

	/**
	 * Adds the file named by each ConfigKeys property to an existing zip, all inside the
	 * configuration_filesA folder.
	 */
	public void backupConf(String sedexId, File zipBackup) throws IOException {
		log.debug("Adding configuration files in {0} for mandant {1}", zipBackup, sedexId);

		final List<File> configFiles=new ArrayList<File>();
		for (ConfigKeys key:ConfigKeys.values()) {
			final File configFile= new File(propertyRepository.findByName(sedexId,key.getValue()).getValue());
			log.debug("Add config file {0} to {1}", configFile, zipBackup);
			configFiles.add(configFile);
		}
		if (configFiles.size()>0) {
			final File[] toAdd=new File[configFiles.size()];
			configFiles.toArray(toAdd);
			ZipTool.addFilesToZip(zipBackup, CONFIG_DIR+File.separator, false, toAdd);
		}

	}

	/**
	 * Extracts the whole archive into the temp directory, then moves each configuration file from
	 * configuration_filesA there to the path its property names. The move matches on file name
	 * only.
	 */
	public void restoreConfig(String sedexId, File zipBackup) throws IOException {
		final File tempDir= new File(System.getProperty("java.io.tmpdir"));
		ZipTool.extractZip( zipBackup, tempDir);
		for (ConfigKeys key:ConfigKeys.values()) {
			final File configFile= new File(propertyRepository.findByName(sedexId,key.getValue()).getValue());
			final String name=tempDir + File.separator+CONFIG_DIR+File.separator+configFile.getName();
			log.debug("Found config file",name);
			if (configFile.exists()) {
				log.debug("File {0} already exist, overwriting", configFile);
				// FileUtils.moveFile refuses to overwrite an existing target, so the old file is
				// deleted first.
				FileUtils.deleteQuietly(configFile);
			}
			FileUtils.moveFile( new File(name) , configFile);

		}

	}

	/**
	 * Runs the backup script with the argument "backup" through cmd on Windows and /bin/sh
	 * elsewhere; any failure, including an exit value other than 0, surfaces as IOException.
	 */
	public void backupDB(String sedexId) throws IOException {
		try {
			String batch;
			String[] command;
			// The script path is passed as one argument, spaces and all.
			if (System.getProperty("os.name").indexOf("Windows") != -1) {
				// batch is only the text written to the log; command is what is executed.
				batch = "cmd /C " + backupBatchLocation +" backup";
				command = new String[] {"cmd", "/C", backupBatchLocation, "backup"};
			} else  {
				batch = "/bin/sh -c " + backupBatchLocation + " backup";
				// the shell gets the whole script call as a single argument
				command = new String[] {"/bin/sh", "-c", backupBatchLocation + " backup"};
			}
			log.debug("Backup database using {0}",batch);
			// The script writes to the server's own output, so no unread pipe can fill and block it.
			final Process run = new ProcessBuilder(command).inheritIO().start();
			// Blocks until the script exits; a failure or an exit value other than 0 is rethrown.
			run.waitFor();
			log.info("i-0415 | Database dump finished {0}", run.exitValue());
			if (run.exitValue() != 0) {
				throw new IOException("the dump script exited with " + run.exitValue());
			}
		}catch (Exception ex) {
			log.error("e-0415 | Unable to dump database {0}", ex);
			throw new IOException(ex);
		}

	}

	/**
	 * Returns the single object stored in the file, or null when its class cannot be loaded; a
	 * missing file throws from the FileInputStream constructor before the try.
	 */
	public Object readSerializedObject(String fileName) throws IOException {
		ObjectInputStream oInp = null;
		Object result=null;
		final FileInputStream fileInp = new FileInputStream(fileName);
		try {
			oInp = new ObjectInputStream(fileInp);
			result = oInp.readObject();

		}catch (ClassNotFoundException ex) {
			log.error(ex);
		} finally {
			IOUtils.closeQuietly(oInp);
			IOUtils.closeQuietly(fileInp);
		}

		return result;
	}

	/**
	 * Writes one object through a buffered stream, replacing an existing file; closing the object
	 * stream flushes the buffer.
	 */
	public void serializeObject(String filename, Object obj) throws IOException {

		ObjectOutputStream oOut = null;
		try {
			oOut =  new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(filename)));
			oOut.writeObject(obj);
		} finally {
			IOUtils.closeQuietly(oOut);
		}

	}

	/**
	 * Matches a file by its ancestors rather than by the file itself, so everything below a
	 * matching folder is accepted at any depth.
	 */
	public class ParentFileFilter extends AbstractFileFilter {

		private final IOFileFilter parentFilter;
		public ParentFileFilter(IOFileFilter parentFilter) {
			this.parentFilter=parentFilter;
		}

		@Override
		public boolean accept(File file) {
			// Walks up one parent at a time until the root. Example: a/b/c.txt tests a/b, then a.
			while (file.getParentFile()!=null) {
				if ( parentFilter.accept(file.getParentFile() )) {
					return true;
				}
				file=file.getParentFile();
			}
			return false;
		}

		@Override
		public boolean accept(File dir, String name) {
			// A matching dir accepts the entry at once; otherwise the dir's own ancestors are
			// tried.
			boolean result=parentFilter.accept(dir);
			if (result) {return true;}
			return accept(dir);
		}

		@Override
		public String toString() {
			StringBuffer buffer = new StringBuffer(super.toString());
			buffer.append("(");

			buffer.append(String.format("ParentFileFilter [parentFilter=%s]" , parentFilter.toString()));
			buffer.append(")");

			return buffer.toString();
		}
	}
}
