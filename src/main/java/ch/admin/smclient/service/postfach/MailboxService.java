/*
 * Keeps a mandant's mailbox of messages, each stored both as a database row and as a file in a
 * per-folder directory. Listing and counting build JPQL from fixed strings plus filter clauses.
 * Property names are checked as identifiers before they are joined into the query, and values go
 * in only as bound parameters. Moving, printing and exporting all end in relocateMessage, which
 * writes an Audit row, updates the state and folder path, then moves the file on disk. Exports
 * render to PDF or CSV in a temp folder, move the results into the EXPORTED directory, and only
 * then mark the message exported by moving it to DELETED.
 */
package ch.admin.smclient.service.postfach;

import ch.admin.smclient.model.Audit;
import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Message.MessageState;
import ch.admin.smclient.model.User;
import ch.admin.smclient.model.page.DataPage;
import ch.admin.smclient.service.CsvRenderer;
import ch.admin.smclient.service.DirectoryRepository;
import ch.admin.smclient.service.DomainParameters;
import ch.admin.smclient.service.DomainRepository;
import ch.admin.smclient.service.ElmMessageProducer;
import ch.admin.smclient.service.FileRepository;
import ch.admin.smclient.service.MessageParser;
import ch.admin.smclient.service.PdfRenderer;
import ch.admin.smclient.service.StatusCode;
import ch.admin.smclient.service.exceptions.SmClientApplicationException;
import ch.admin.smclient.util.ServicesUtil;
import ch.admin.smclient.util.ZipTool;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.Query;
import javax.print.PrintService;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Transactional;
import org.jboss.seam.log.Log;

@Name("mailboxService")
@AutoCreate
@Transactional
public class MailboxService {
	/**
	 * Put in place of every whitespace character when an export file name is built from a subject.
	 */
	private static final String REPLACEMENT_CHAR = "_";
    @Logger
    Log log;
    
    /**
     * The 1=1 lets every appended filter clause start with AND. The same filter text is appended
     * to both the select and the count query, so the total matches the paged rows for one mandant.
     */
    public final static String SELECT_QUERY = "SELECT message FROM Message message WHERE 1=1 and message.mandant.sedexId = :sedexId";
    public final static String COUNT_QUERY = "SELECT COUNT(*) FROM Message message WHERE 1=1 and message.mandant.sedexId = :sedexId";
    /**
     * Folder is compared with an absolute directory path, and lastChange must be strictly before
     * the given date.
     */
    public final static String SELECT_OLDER = "SELECT message FROM Message message WHERE lastChange<:messageDate AND folder=:folder AND message.mandant.sedexId = :sedexId";
    /**
     * The message_ids parameter is bound to a whole list of ids for the IN clause.
     */
    public final static String GET_BY_ID_QUERY = "SELECT message FROM Message message WHERE message.id IN (:message_ids)";

    /**
     * Sort property used when the caller passes none or an empty one.
     */
    public final static String DEFAULT_SORT_COLUMN = "messageDate";

    /**
     * The folder parameter is a path prefix ending in %, so messages in that directory and in any
     * path starting with it match; ESCAPE makes doubled backslashes in the path match literal
     * backslashes.
     */
    public final static String SELECT_ALL_MSG_TYPES = "SELECT DISTINCT messageType,subMessageType FROM Message WHERE folder LIKE :folder ESCAPE :escChar ORDER BY messageType";
    public static final String ESCAPE_CHAR = "\\";
    /**
     * Used when no folder is given; the parameter is then just %, so messages of every folder
     * match.
     */
    public final static String SELECT_ALL_MSG_TYPES_TEST = "SELECT DISTINCT messageType,subMessageType FROM Message WHERE folder LIKE :folder ORDER BY messageType";

    public final static String GET_LAST_MESSAGE_CHANGE = "SELECT MAX(smTimeStamp) FROM Audit where message_id = :message_id";

    /**
     * One shared generator. Its numbers go into export file names so that files exported in the
     * same minute with the same subject get different names.
     */
    private final static Random random = new Random();

    @In
    EntityManager entityManager;

    @In
    MessagePrinter messagePrinter;

    @In
    PdfRenderer pdfRenderer;
    
    @In
    CsvRenderer csvRenderer;

    @In
    DirectoryRepository directoryRepository;

    /**
     * Not injected; exportMessage obtains it through ServicesUtil.getComponent with the component
     * name fileRepository.
     */
    FileRepository fileRepository;

    /**
     * Both overloads resolve a mandant's directory for a folder key; the second also passes a
     * domain to the repository.
     */
    public File getDirLocation(String sedexId, String key) {
        return directoryRepository.getDirectoryLocation(sedexId, key);
    }

    public File getDirLocation(String sedexId, String key, Domain domain) {
        return directoryRepository.getDirectoryLocation(sedexId, key, domain);
    }

    /**
     * Returns this mandant's messages in the DELETED folder whose lastChange is earlier than
     * olderThan.
     */
    public List<Message> getMessageOlderThan(String sedexId, Date olderThan) {
        Query query = entityManager.createQuery(SELECT_OLDER);
        // Stored folders are absolute paths, so the DELETED directory is resolved the same way
        // before it is compared.
        File location = directoryRepository.getDirectoryLocation(sedexId, MailboxFolder.DELETED.getLocationKey());

        query.setParameter("folder", location.getAbsolutePath());
        query.setParameter("messageDate", olderThan);
        query.setParameter("sedexId", sedexId);

        return query.getResultList();
    }

    /**
     * Lists the message files in the given folder of the ELM domain's directory whose names end in
     * one of the ELM receive extensions.
     */
    public Collection<File> getFileMessageList(MailboxFolder folder, String sedexId) {
        Domain domain = DomainRepository.instance().findByName(DomainParameters.ELM.getName());
        File directory = directoryRepository.getDirectoryLocation(sedexId, folder.getLocationKey(), domain);
        // A missing directory is only reported in the log here.
        if (directory == null || !directory.exists()) {
            log.error("Directory {0} ({1}) does not exist for mandant {2}.", directory, folder.getLocationKey(),
                    sedexId);
        }
        String[] receiveExtentions = DomainParameters.ELM.getReceiveExtentions();
        // Each extension gets a leading *, so a file matches when its name ends with that
        // extension.
        String[] wildcards = new String[receiveExtentions.length];
        for (int i = 0; i < receiveExtentions.length; i++) {
            String extention = receiveExtentions[i];
            wildcards[i] = "*" + extention;
        }
        WildcardFileFilter fileFilter = new WildcardFileFilter(wildcards);
        // A null directory filter makes listFiles look only at files directly in the directory,
        // not in its subdirectories.
        return FileUtils.listFiles(directory, fileFilter, null);
    }

    /**
     * Returns one page of a mandant's messages together with the total number of matches. It joins
     * like-filters, equals-filters and an optional received-date bound into both queries, binds
     * the same parameters to each, and runs the count before fetching the page.
     */
    public DataPage<Message> selectMessagesByMailbox(int first, int numberOfResults, String sortedByColumn,
            Map<String, Object> likeFilter, Map<String, Object> equalsFilter, Date newerThan, boolean isAcs,
            String sedexId) {

        // Null or empty sort falls back to messageDate.
        if (sortedByColumn == null || sortedByColumn.length() < 1) {
            sortedByColumn = DEFAULT_SORT_COLUMN;
        }
        // The sort column is appended as raw text after "message.", so it must be a dotted
        // identifier path such as receivedDate or mandant.sedexId. Anything else throws
        // IllegalArgumentException before a query is built.
        checkPropertyPath(sortedByColumn, true);

        // An empty map counts as no filter, so no clause and no parameter is added for it.
        boolean isLikeFilter = likeFilter != null && likeFilter.size() > 0;
        boolean isEqualsFilter = equalsFilter != null && equalsFilter.size() > 0;
        StringBuilder sqlFilter = new StringBuilder();

        if (isLikeFilter) {
            addQueryCriteria(sqlFilter, likeFilter, true);
        }

        if (isEqualsFilter) {
            addQueryCriteria(sqlFilter, equalsFilter, false);
        }

        // Strictly newer: a message received exactly at newerThan is excluded.
        if (newerThan != null) {
            sqlFilter.append(" AND message.receivedDate > :oldestMessage");
        }

        StringBuilder sqlSelectQuery = new StringBuilder(SELECT_QUERY);

        sqlSelectQuery.append(sqlFilter);
        // Ascending only when isAcs is true; otherwise DESC is appended.
        sqlSelectQuery.append(" ORDER BY message.").append(sortedByColumn);
        if (!isAcs) {
            sqlSelectQuery.append(" DESC");
        }
        log.debug("select query {0}", sqlSelectQuery);

        StringBuilder sqlCountQuery = new StringBuilder(COUNT_QUERY);
        sqlCountQuery.append(sqlFilter);

        Query querySelect = entityManager.createQuery(sqlSelectQuery.toString());
        Query queryCount = entityManager.createQuery(sqlCountQuery.toString());

        // sedexId and oldestMessage are bound as they are, without % wrapping.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("sedexId", sedexId);
        if (isLikeFilter) {
            setQueryParams(querySelect, likeFilter, true);
            setQueryParams(queryCount, likeFilter, true);
        }
        if (isEqualsFilter) {
            setQueryParams(querySelect, equalsFilter, false);
            setQueryParams(queryCount, equalsFilter, false);
        }

        if (newerThan != null) {
            params.put("oldestMessage", newerThan);
        }

        setQueryParams(querySelect, params, false);
        setQueryParams(queryCount, params, false);

        // The count covers all matching rows, not just the page. Example: 230 matches with
        // first=200 and numberOfResults=50 give a page of 30 messages and dataSize 230.
        int dataSize = ((Long) queryCount.getSingleResult()).intValue();

        // first is a zero-based row offset into the sorted result.
        querySelect.setFirstResult(first);
        querySelect.setMaxResults(numberOfResults);

        List<Message> messages = querySelect.getResultList();
        return new DataPage<Message>(dataSize, first, messages);

    }

    /**
     * Each filter key serves both as the property after "message." and as the named parameter, so
     * key subject with like gives " AND message.subject LIKE :subject". Nested paths are rejected
     * here because a parameter name cannot contain a dot.
     */
    private void addQueryCriteria(StringBuilder sqlQuery, Map<String, Object> filter, boolean isLikeExpression) {
        Iterator<String> keys = filter.keySet().iterator();
        while (keys.hasNext()) {
            String filterColumn = keys.next();
            checkPropertyPath(filterColumn, false);
            sqlQuery.append(" AND message.").append(filterColumn);
            sqlQuery.append(isLikeExpression ? " LIKE :" : " = :").append(filterColumn);
        }
    }

    /**
     * Accepts a name only if every segment is a non-empty Java identifier. The -1 split limit
     * keeps empty segments, so "a..b" or a trailing dot fails. Examples: mandant.sedexId passes
     * with allowNested true but fails with false (the dot is not an identifier part); "subject
     * desc" fails at the space.
     */
    private static void checkPropertyPath(String path, boolean allowNested) {
        String[] segments = allowNested ? path.split("\\.", -1) : new String[] { path };
        for (String segment : segments) {
            boolean valid = segment.length() > 0 && Character.isJavaIdentifierStart(segment.charAt(0));
            for (int i = 1; valid && i < segment.length(); i++) {
                valid = Character.isJavaIdentifierPart(segment.charAt(i));
            }
            if (!valid) {
                throw new IllegalArgumentException("Invalid property name: " + path);
            }
        }
    }

    /**
     * Binds each map value under its key as the parameter name. Like-filters are wrapped in % on
     * both sides for a contains match: value abc becomes %abc%.
     */
    private void setQueryParams(Query query, Map<String, Object> filter, boolean isLikeExpression) {
        Iterator<String> keys = filter.keySet().iterator();
        while (keys.hasNext()) {
            String filterColumn = keys.next();
            Object filterValue = filter.get(filterColumn);
            query.setParameter(filterColumn, isLikeExpression ? "%" + filterValue + "%" : filterValue);

        }
    }

    /**
     * Counts this mandant's messages stored in the folder's directory. The three inbox views add a
     * condition: unread, read, or priority '1'.
     */
    public int getNumberOfMessages(String sedexId, MailboxFolder folder) {
        StringBuffer queryString = new StringBuffer();
        queryString
                .append("SELECT COUNT(*) FROM Message message WHERE message.folder = :folder AND message.mandant.sedexId = :sedexId");

        if (folder == MailboxFolder.INBOX_UNREAD) {
            queryString.append(" AND message.messageRead=false");
        }

        if (folder == MailboxFolder.INBOX_IMPORTANT) {
            // Appends the constant 1 inside quotes, giving message.messagePriority='1'.
            queryString.append(" AND message.messagePriority='").append(1).append("'");
        }

        if (folder == MailboxFolder.INBOX_READ) {
            queryString.append(" AND message.messageRead=true");
        }
        Query queryCount = entityManager.createQuery(queryString.toString());
        File location = directoryRepository.getDirectoryLocation(sedexId, folder.getLocationKey());

        queryCount.setParameter("folder", location.getAbsolutePath());
        queryCount.setParameter("sedexId", sedexId);
        // COUNT yields a single Long row, taken from the first list element.
        return ((Long) queryCount.getResultList().get(0)).intValue();
    }

    /**
     * Returns distinct (messageType, subMessageType) pairs as two-element arrays. Neither query
     * filters by mandant; sedexId only selects the directory whose path is used as the prefix.
     */
    public List<Object[]> getMessageTypes(String sedexId, MailboxFolder folder) {
        String queryName = folder != null ? SELECT_ALL_MSG_TYPES : SELECT_ALL_MSG_TYPES_TEST;

        Query query = entityManager.createQuery(queryName);
        if (folder != null) {
            File location = directoryRepository.getDirectoryLocation(sedexId, folder.getLocationKey());
            // Backslashes are doubled to match the escape character, then % is appended. Example:
            // C:\data\inbox becomes C:\\data\\inbox% and matches that path and every path that
            // starts with it.
            query.setParameter("folder", location.getAbsolutePath().replace("\\", "\\\\") + "%");
            query.setParameter("escChar", ESCAPE_CHAR);
        } else {
            query.setParameter("folder", "%");
        }
        return query.getResultList();
    }

    /**
     * Distinct status texts across all stored messages, not limited to one mandant.
     */
    public List<String> getMessageStatuses() {
        Query query = entityManager.createQuery("SELECT DISTINCT currentStateMsg FROM Message");
        return query.getResultList();
    }

    public List<Message> getMessageById(List<Long> ids) {
        // Returns a new empty list for a null or empty id list without running the IN query.
        if (ids == null || ids.size() < 1) {
            log.debug("there is no messages to select returning emptylist");
            return new ArrayList<Message>();
        }
        Query querySelect = entityManager.createQuery(GET_BY_ID_QUERY);
        querySelect.setParameter("message_ids", ids);
        return querySelect.getResultList();
    }

    public Message getMessageById(Long id) {
        // find returns null for an unknown id. A null id (a message not stored yet) is not handed
        // to find, which would mark the transaction for rollback.
        try {
            return id == null ? null : entityManager.find(Message.class, id);
        } catch (Exception ex) {
            log.debug("No Message with Id {0} found", id);
            return null;
        }
    }

    /**
     * @param msg
     * @param mailFolder
     * @param state
     * @throws IOException
     */
    public void moveMessage(Message msg, MailboxFolder mailFolder, MessageState state) throws IOException {
        // Passes no additional file and a null domain to the five-argument overload.
        moveMessage(msg, mailFolder, null, state, null);
    }

    /**
     * @param msg
     * @param mailFolder
     * @param state
     * @param domain
     * @throws IOException
     */
    public void moveMessage(Message msg, MailboxFolder mailFolder, MessageState state, Domain domain)
            throws IOException {
        moveMessage(msg, mailFolder, null, state, domain);
    }

    /**
     * Relocate message and move associated file, for instance PDF file in case of ELM message. No domain is precised.
     * 
     * @param msg
     * @param folder
     * @param file
     * @param state
     * @throws IOException
     */
    public void moveMessage(Message msg, MailboxFolder folder, File file, MessageState state) throws IOException {
        // Same as the domain overload with a null domain.
        relocateMessage(msg, folder, file, state, null);
    }

    /**
     * Relocate message and move associated file, for instance PDF file in case of ELM message, but doesn't copy the message to another location.
     * If domain is not null, the destination directory is the folder's location for the specified domain.
     * 
     * @param msg
     * @param folder
     * @param file
     *                this is the associated PDF file
     * @param state
     * @param domain
     * @throws IOException
     */
    public void moveMessage(Message msg, MailboxFolder folder, File file, MessageState state, Domain domain)
            throws IOException {
        relocateMessage(msg, folder, file, state, domain);
    }

    /**
     * Builds a plain Message holding the stored id, mandant, and the given file's name and parent
     * directory. relocateMessage prefers the database row for that id, so these file fields are
     * only used when no row is found. The header file is moved along as the additional file.
     * IOException is wrapped in SmClientApplicationException.
     */
    public void moveMessage(Message forMessage, MailboxFolder folder, File message, File header, MessageState state,
            Domain domain) throws SmClientApplicationException {
        Message msg = new Message();
        msg.setId(forMessage.getId());
        msg.setFileName(message.getName());
        msg.setFolder(message.getParentFile().getAbsolutePath());
        msg.setMandant(forMessage.getMandant());
        try {
            relocateMessage(msg, folder, header, state, domain);
        } catch (IOException e) {
            throw new SmClientApplicationException("error occured while moving message: " + e.getMessage(), e);
        }
    }

    @Transactional
    public void relocateMessage(Message message, File destDir, File additionalFile, MessageState state)
            throws IOException {
        // Uses the managed row when the id is known, so the changes below go to the stored
        // message; otherwise the passed object itself is persisted.
        Message msg = getMessageById(message.getId());
        msg = msg == null ? message : msg;
        // The source path for the file move, taken before the folder is changed.
        File originalLocation = msg.getMessageLocation();
        // make a audit
        Audit audit = new Audit(msg);
        msg.setMessageState(state);
        msg.setFolder(destDir.getAbsolutePath());
        audit.updateAudit(msg);
        msg.addAuditTrail(audit);

        log.debug("update audit and message with id '{0}', messageId {1}, messageState {2}", message.getId(),
                message.getMessageId(), state);
        // The database writes come before the file move. When getCurrentState reports the
        // complete-deleted code, the method returns after these writes and moves no file.
        entityManager.persist(audit);
        entityManager.persist(msg);
        if (msg.getCurrentState() == MessageState.COMPLETE_DELETED.getCode()) {
            log.warn("w-0204 | Message {0} was already complete deteled", msg.getMessageId());
            return;
        }
        log.debug("Relocating message with id {0} from {1} to {2}", msg.getMessageId(), originalLocation, destDir);
        // The file is moved only if its current path differs from destDir plus its file name.
        // moveFileToDirectory is called with createDestDir false, so a missing destDir throws
        // IOException. The additional file follows only after the main file has moved, and only if
        // it exists.
        if (!originalLocation.equals(new File(destDir, msg.getFileName()))) {
            FileUtils.moveFileToDirectory(originalLocation, destDir, false);
            if (additionalFile != null && additionalFile.exists()) {
                FileUtils.moveFileToDirectory(additionalFile, destDir, false);
            }
        } else {
            log.warn("w-0209 | Unable to move message {0}, cause {1}", message.getMessageId(),
                    "source and destination are the same for file" + originalLocation);
        }
        log.debug("Message {0} moved", msg.getMessageId());
    }

    /**
     * Resolves the folder's directory for the message's mandant and the given domain (null uses
     * the overload without a domain), then relocates there.
     */
    public void relocateMessage(Message msg, MailboxFolder destFolder, File additionalFile, MessageState state,
            Domain domain) throws IOException {
        File destDir = directoryRepository.getDirectoryLocation(msg.getMandant().getSedexId(),
                destFolder.getLocationKey(), domain);
        relocateMessage(msg, destDir, additionalFile, state);
    }

    /**
     * Only database rows change here; no file is touched. Both the stored folder and the file name
     * of the stored row are set to the complete-deleted state's message text, and an audit entry
     * is persisted with it.
     */
    public void completeDelete(Message msg) {
        log.debug("Change status of {0} to complete deleted", msg);
        Message toDelete = getMessageById(msg.getId());
        // make a audit
        Audit audit = new Audit(msg);
        msg.setMessageState(MessageState.COMPLETE_DELETED);
        toDelete.setFolder(MessageState.COMPLETE_DELETED.getMessage());
        toDelete.setFileName(MessageState.COMPLETE_DELETED.getMessage());
        audit.updateAudit(msg);
        msg.addAuditTrail(audit);
        entityManager.persist(audit);
        entityManager.persist(toDelete);
    }

    /**
     * Copies the message file, and its envelope if it has one, into the folder's directory for the
     * given domain. The message row is not changed.
     */
    public void copyMessage(Message message, MailboxFolder folder, Domain domain) throws IOException {
        File originalLocation = message.getMessageLocation();
        File destDir = directoryRepository.getDirectoryLocation(message.getMandant().getSedexId(),
                folder.getLocationKey(), domain);
        log.debug("Copy from {0} to {1}", originalLocation, destDir);
        // For the ELM domain's ADAPTER_OUTBOX the copy is renamed to messageId.zip; everywhere
        // else it keeps its original name.
        if (domain != null && domain.getName().equals(DomainParameters.ELM.getName())
                && folder == MailboxFolder.ADAPTER_OUTBOX) {
            // files in Outbox folder should have the .zip extension.
            File destFile = new File(destDir, message.getMessageId() + ".zip");
            FileUtils.copyFile(originalLocation, destFile);
        } else {
            FileUtils.copyFileToDirectory(originalLocation, destDir);
        }

        if (message.getEnvelope() != null) {
            log.debug("Copy from {0} to {1}", message.getEnvelope(), destDir);
            // The envelope is copied under a tmp_ name first and then moved to its real name, so
            // it appears under that name only once the copy is complete. FileUtils.moveFile throws
            // if a file of the real name already exists.
            File tmpName = new File(destDir, "tmp_" + message.getEnvelope().getName());
            FileUtils.copyFile(message.getEnvelope(), tmpName);
            FileUtils.moveFile(tmpName, new File(destDir, message.getEnvelope().getName()));
        }
    }

    /**
     * @param message
     * @throws IOException
     * @throws SmClientApplicationException
     */
    public File exportMessage(Message message, String locale) throws IOException, SmClientApplicationException {
        // update message in db so we get the last version
        message = entityManager.find(Message.class, message.getId());
        // A WRITE lock makes the provider raise the row's version, so a concurrent change to the
        // same message conflicts at commit.
        entityManager.lock(message, LockModeType.WRITE);
        // get the location of the file
        File zipLocation = message.getMessageLocation();
        // get the destination directory of the exported file
        File destDir = directoryRepository.getDirectoryLocation(message.getMandant().getSedexId(),
                MailboxFolder.EXPORTED.getLocationKey());
        // Taken once, so every file of one export carries the same minute stamp.
        Date date = new Date();
        // Messages without a subject export under no_subject.
        String subject = !StringUtils.isEmpty(message.getSubject()) ? message.getSubject() : "no_subject";
        File tempPfdFull = null;
        // Cleared if any generated name fails the check; destFile keeps the last destination that
        // was used, for the error text.
        boolean validFilename = true;
        File destFile = null;
        try {
            // generate the pdf file
            FileRepository fileRepo = ServicesUtil.getComponent(fileRepository, "fileRepository");
            String sedexId = message.getMandant().getSedexId();
            Domain domain = fileRepo.getDomain(sedexId, message.getMessageType(), message.getSubMessageType());
            // The repository decides per mandant, domain and message type whether the PDF is
            // split; ELM zip messages are split regardless.
            boolean splitPdfOnExport = directoryRepository.getShouldSplitPdfonExport(sedexId, domain,
                    message.getMessageType(), message.getSubMessageType());
            // ELM messages are always split on export
            if (ZipTool.isElmMessage(zipLocation)) {
                splitPdfOnExport = true;
            }

            // Returns one PDF, or a folder of PDFs when split. Its parent is a temp folder that
            // the finally block removes.
            tempPfdFull = pdfRenderer.exportZip2Pdf(message.getMandant().getSedexId(), zipLocation, locale, message.getReceivedDate(), message.getMessageType(), message.getSubMessageType(), splitPdfOnExport);
            log.debug("exportMessage(); tempPfdFull file generated for message {0}", message.getMessageId());
            // move the generated pdf to right destination.
            // get the pdf file, or the files of the pdfs folder
            Collection<File> files = renderedFiles(tempPfdFull);
            for (Iterator<File> iterator = files.iterator(); iterator.hasNext();) {
                File toMove = iterator.next();
                // Name: minute stamp, cleaned subject, a random int (which can be negative) and
                // the rendered file's name, joined by _. Example: subject "Tax form" and doc.pdf
                // give <stamp>_Tax_form_-42_doc.pdf.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
                // replace whitespace by _
                subject = filenameFromSubject(subject);
                // build the file name
                String fileName = sdf.format(date) + "_" + subject + "_" + random.nextInt() + "_" + toMove.getName();
                // Each name is checked on its own. A file whose name fails stays in the temp
                // folder and is deleted with it, while the loop continues with the remaining
                // files.
                fileName = cleanFilename(fileName);
                log.debug("exportMessage(): message of name {0} to directory {1}", fileName, destDir);
                if (isValidFileName(fileName)) {
                    destFile = new File(destDir, fileName);
                    FileUtils.moveFile(toMove, destFile);
                } else {
                    validFilename = false;
                }
            }
            // Only when every name passed is the message moved to DELETED with state EXPORT. Files
            // already moved stay in the export directory either way.
            if (validFilename) {
                // Change the state of message to exported
                moveMessage(message, MailboxFolder.DELETED, MessageState.EXPORT);
            }
        } finally {
            // Runs even when rendering or a move throws, and deletes the whole temp folder,
            // including rendered files that were not moved.
            if (tempPfdFull != null) {
                FileUtils.deleteQuietly(tempPfdFull.getParentFile());
            }
        }
        // Thrown after cleanup, so no temp files remain; destFile in the text may be null if no
        // file was moved.
        if (!validFilename) {
            throw new SmClientApplicationException("Unable to export message " + message.getMessageId() + " as " + destFile, null);
        }
        log.info("i-0117 | message {0} exported", message.getMessageId());
        // Returns the export directory, not the exported file.
        return destDir;

    }

    /**
     * Export message as CSV.
     * 
     * @param message
     * @throws IOException
     * @throws SmClientApplicationException
     */
    public File exportCsvMessage(Message message, String locale) throws IOException, SmClientApplicationException {
        // update message in db so we get the last version
        message = entityManager.find(Message.class, message.getId());
        // Same locking and flow as exportMessage, with CSV rendering and no split decision.
        entityManager.lock(message, LockModeType.WRITE);
        // get the location of the file
        File messageLocation = message.getMessageLocation();
        // get the destination directory of the exported file
        File destDir = directoryRepository.getDirectoryLocation(message.getMandant().getSedexId(),
                MailboxFolder.EXPORTED.getLocationKey());
        Date date = new Date();
        String subject = !StringUtils.isEmpty(message.getSubject()) ? message.getSubject() : "no_subject";
        
        File tempCsv = null;
        boolean validFilename = true;
        File destFile = null;
        try {

            // The renderer returns a CSV file, or a folder of them, inside a temp folder that the
            // finally block deletes.
            tempCsv = csvRenderer.export2Csv(message, messageLocation, locale);

            log.debug("exportMessage(); tempCsv file generated");
            // move the generated csv to right destination.
            // get the csv file, or the files of the csv folder
            Collection<File> files = renderedFiles(tempCsv);
            for (Iterator<File> iterator = files.iterator(); iterator.hasNext();) {
                File toMove = iterator.next();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
                // replace whitespace by _
                subject = filenameFromSubject(subject);
                // build the file name
                String fileName = sdf.format(date) + "_" + subject + "_" + random.nextInt() + "_" + toMove.getName();
                fileName = cleanFilename(fileName);
                log.debug("exportMessage(): message of name {0} to directory {1}", fileName, destDir);
                if (isValidFileName(fileName)) {
                    destFile = new File(destDir, fileName);
                    FileUtils.moveFile(toMove, destFile);
                } else {
                    validFilename = false;
                }
            }
            // As for PDF, the message is moved to DELETED only if every generated name passed the
            // check.
            if (validFilename) {
                // Change the state of the message to exported
                moveMessage(message, MailboxFolder.DELETED, MessageState.EXPORT);
            }
        } finally {
            if (tempCsv != null) {
                FileUtils.deleteQuietly(tempCsv.getParentFile());
            }
        }
        if (!validFilename) {
            throw new SmClientApplicationException("Unable to export message as csv" + message.getMessageId() + " as " + destFile, null);
        }
        return destDir;
    }
    
    /**
     * The file a renderer made, or the files of the folder it made; the temp folder around it also
     * holds the extracted message and the files that were not rendered.
     */
    private static Collection<File> renderedFiles(File rendered) {
        // A directory yields all files under it, including subfolders (null extensions, recursive
        // true); a plain file yields just itself.
        return rendered.isDirectory() ? FileUtils.listFiles(rendered, null, true) : Collections.singletonList(rendered);
    }

    private String filenameFromSubject(String subject) {
        // Each whitespace character becomes one _, so "Tax  form\n2" becomes Tax__form_2.
        return subject.replaceAll("[\\f\\n\\r\\t\\v\\s]", REPLACEMENT_CHAR);
    }

    private String cleanFilename(String fileName) {
        // normalize resolves . and .. segments. The platform separator then becomes -, the path
        // separator becomes _, and the remaining reserved characters become -. Example on Unix:
        // a/b:c becomes a-b:c, then a-b_c.
        fileName = FilenameUtils.normalize(fileName);
        // Windows replacement
        fileName = fileName.replace(File.separator, "-");
        fileName = fileName.replace(File.pathSeparator, "_");
        fileName = fileName.replaceAll("[:*?\\\"<>|/;]","-");
        return fileName;
    }

    /**
     * Tests a name by creating it as a file relative to the working directory and deleting it
     * again. An IOException marks the name invalid; if a file of that name already exists,
     * createNewFile returns false, the name counts as valid and the file is left in place.
     */
    private boolean isValidFileName(String aFileName) {
        File aFile = new File(aFileName);
        boolean isValid = true;
        try {
            if (aFile.createNewFile()) {
                aFile.delete();
            }
        } catch (IOException e) {
            isValid = false;
        }
        return isValid;
    }

    /**
     * Renders unsplit for printing. Unlike export, it takes no lock, does not move the message,
     * and leaves the returned temp file to the caller.
     */
    public File generatePdfToPrint(Message message, String locale) throws IOException, SmClientApplicationException {
        // get the location of the file
        File zipLocation = message.getMessageLocation();
        return pdfRenderer.exportZip2Pdf(message.getMandant().getSedexId(), zipLocation, locale, message.getReceivedDate(), message.getMessageType(),
                message.getSubMessageType(), false);
    }

    /**
     * Renders the CSV to a temp location without changing the message's state or folder.
     */
    public File generateCsv(Message message, String locale) throws IOException, SmClientApplicationException {
       // get the location of the file
        File messageLocation = message.getMessageLocation();
        return csvRenderer.export2Csv(message, messageLocation, locale);
    }

    /**
     * @param messageList
     * @throws IOException
     * @throws SmClientApplicationException
     */
    public int printMessages(List<Message> messageList, String locale, PrintService ps) throws IOException, SmClientApplicationException {
        // A missing print service fails before any lock is taken; an empty list returns 0 without
        // touching the database.
        if (ps == null) {
            throw new IOException("Print service is not set");
        }
        if (messageList.isEmpty()) {
            return 0;
        }
        // lock the messages before printing
        for (Message message : messageList) {
            // Every message is locked before any is printed. Afterwards only the messages the
            // printer returns are moved to DELETED with PRINT, and their number is returned.
            entityManager.lock(message, LockModeType.WRITE);
        }
        List<Message> printedMessages = messagePrinter.printMessages(messageList, locale, ps);
        for (Message msg : printedMessages) {
            moveMessage(msg, MailboxFolder.DELETED, MessageState.PRINT);
        }
        return printedMessages.size();
    }

    /**
     * @param messageList
     */
    public int exportMessages(List<Message> messageList, String locale) {
        // Exports each message on its own: a failure is logged and skipped, and the result counts
        // only successful exports.
        int exportedNummer = 0;
        for (Message msg : messageList) {
            try {
                log.debug("Exporting message {0}", msg.getMessageId());
                exportMessage(msg, locale);
                exportedNummer++;
            } catch (Exception ex) {
                log.warn("w-0202 | Unable to export message {0}", ex, msg.getMessageId());
            }
        }
        return exportedNummer;
    }

    /**
     * CSV counterpart of exportMessages with the same skip-and-count behaviour.
     */
    public int exportCsvMessages(List<Message> messageList, String locale) {
        int exportedNummer = 0;
        for (Message msg : messageList) {
            try {
                log.debug("Exporting message as Csv", msg.getMessageId());
                exportCsvMessage(msg, locale);
                exportedNummer++;
            } catch (Exception ex) {
                log.warn("w-0202 | Unable to export message as Csv {0}", ex, msg.getMessageId());
            }
        }
        return exportedNummer;
    }

    /**
     * Counts the messages handled without an exception, including those already in the requested
     * state; a message missing from the database is logged and not counted.
     */
    public int markRead(List<Message> messageList, boolean setRead) {
        int i = 0;
        for (Message msg : messageList) {
            try {
                markRead(msg, setRead);
                i++;
            } catch (Exception ex) {
                log.warn("w-0203 | can't change message {0} status,probably was deleted by other users", msg.getId());
            }
        }
        return i;
    }

    public void markRead(Message msg, boolean setRead) throws IOException {
        // A null read flag is treated as false and written onto the passed object.
        if (msg.getMessageRead() == null) {
            msg.setMessageRead(false);
        }

        // The database is read and written only when the flag differs. Example: null flag with
        // setRead true updates the stored row to true, while setRead false with a null flag does
        // nothing more.
        if (msg.getMessageRead().booleanValue() != setRead) {
            Message msgFromDB = getMessageById(msg.getId());
            if (msgFromDB == null) {
                throw new IOException("Message does not exist in DB");
            }
            msgFromDB.setMessageRead(setRead);
            entityManager.persist(msgFromDB);
        }
    }

    /**
     * Reads lastChange from the stored row for that id.
     */
    public Date getLastMessageChange(Long msgId) {
        Message msg = getMessageById(msgId);
        return msg.getLastChange();
    }

    /**
     * give you information if we've XSLT file for the language given
     * 
     * @param currentMessage
     * @return
     */
    public boolean hasFoXsltFile(Message currentMessage, User user) {
        // Answers from the PDF renderer's cache, keyed by mandant, user language, type and
        // subtype. On a miss, the root namespace of the parsed message is passed as version to
        // find a FOP stylesheet, and the result is stored. An IOException counts as no stylesheet.
        boolean hasXsltFile = true;
        String sedexId = currentMessage.getMandant().getSedexId();
        String language = user.getDefaultLanguage();
        
        PdfRenderer.XsltFileKey key = new PdfRenderer.XsltFileKey(sedexId,language,currentMessage.getMessageType(),currentMessage.getSubMessageType());
        Boolean cachedHasXsltFile = pdfRenderer.getXsltFilesMap().get(key);
        if(cachedHasXsltFile != null) {
            hasXsltFile = cachedHasXsltFile.booleanValue(); 
        } else {
            
            // A missing message file returns false before anything is cached, so a later call
            // checks again.
            if (!currentMessage.getMessageLocation().exists()) {
                return false;
            }
            try {
                Document messageDoc = parseMessageToDocument(currentMessage);
                String version = messageDoc.getRootElement().getNamespaceURI();
                File fopXslt = pdfRenderer.getFopXslt(sedexId, version, language, currentMessage.getMessageType(),
                        currentMessage.getSubMessageType());
                hasXsltFile = fopXslt != null;
            } catch (IOException e) {
                hasXsltFile = false;
            } finally {
                pdfRenderer.getXsltFilesMap().put(key, hasXsltFile);
            }
        }
        return hasXsltFile;
    }

    private Document parseMessageToDocument(Message currentMessage) throws IOException {
        File messageLocation = currentMessage.getMessageLocation();
        Document messageDoc;
        // Picks the parser by extension and type: zip messages of type elm (exact, case-sensitive)
        // go to the ELM parser, other zips are read from their MESSAGE_XML_NAME entry, and non-zip
        // files are parsed directly.
        if (isZipFile(messageLocation)) {
            if("elm".equals(currentMessage.getMessageType())) { 
                messageDoc = ElmMessageProducer.parseMessageFromZipFile(messageLocation);
            } else {
                messageDoc = MessageParser.parseMessageFromZipFile(messageLocation, StatusCode.MessageType.MESSAGE_XML_NAME);
            }
        } else {
            messageDoc = MessageParser.parseMessage(messageLocation);
        }
        return messageDoc;
    }
    
   /**
    * Same caching scheme as hasFoXsltFile, using the CSV renderer's map. Only messages of type
    * elm, in any letter case, are parsed and checked for a CSV stylesheet; every other type is
    * cached as false without reading the file.
    */
   public boolean hasCsvXsltFile(Message currentMessage, User user) {
        
        boolean hasXsltFile = true;
        String sedexId = currentMessage.getMandant().getSedexId();
        String language = user.getDefaultLanguage();
        String messageType = currentMessage.getMessageType();
        String subMessageType = currentMessage.getSubMessageType();
        
        
        CsvRenderer.XsltFileKey key = new CsvRenderer.XsltFileKey(sedexId,language,messageType,subMessageType);
        Boolean cachedHasXsltFile = csvRenderer.getXsltFilesMap().get(key);
        if(cachedHasXsltFile != null) {
            hasXsltFile = cachedHasXsltFile.booleanValue(); 
        } else {
            try {
                if("elm".equalsIgnoreCase(messageType)) { 
                    Document messageDoc = parseMessageToDocument(currentMessage);
                    String version = messageDoc.getRootElement().getNamespaceURI();
                    File csvXslt = csvRenderer.getCsvXslt(sedexId, version, language, messageType, subMessageType);
                    hasXsltFile = csvXslt != null;
                } else {
                    hasXsltFile = false;
                }
            } catch (IOException e) {
                hasXsltFile = false;
            } finally {
                csvRenderer.getXsltFilesMap().put(key, hasXsltFile);
            }
        }
        return hasXsltFile;
    }
    
    private boolean isZipFile(File messageFile) {
        // A null file gives false; otherwise the extension after the last dot must contain zip.
        return messageFile!=null && FilenameUtils.getExtension(messageFile.getName()).contains("zip");
    }

}
