/*
 * Reads and writes ProcessMapping entities through a Seam-injected JPA EntityManager. Every lookup
 * runs a named query that binds the caller's values as parameters. Removal comes in two forms.
 * Removing by process id loads the matching rows, removes each one and then flushes. Removing a
 * single entity leaves flushing to the surrounding persistence context.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.ProcessMapping;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.log.Log;

/**
 * Repository for {@link ProcessMapping} objects.
 */
@Name("processMappingRepository")
@AutoCreate
public class ProcessMappingRepository {

    @In
    EntityManager entityManager;

    @Logger
    Log log;

    /**
     * Persists the given {@link ProcessMapping}.
     */
    public void save(final ProcessMapping processMapping) {
        // The entity becomes managed, and its insert is written at the next flush or commit, which
        // need not happen inside this call.
        entityManager.persist(processMapping);
    }

    /**
     * Returns all mappings.
     */
    public List<ProcessMapping> findAll() {
        return entityManager.createNamedQuery("processMapping.findAll").getResultList();
    }

    /**
     * Removes all mappings for the given process id.
     * 
     * @param processId
     */
    public void removeProcess(final Long processId) {
        final Query query = entityManager.createNamedQuery("processMapping.findByProcessId");
        query.setParameter("processId", processId);
        final List<ProcessMapping> mappings = query.getResultList();
        log.debug("Trying to remove process mappings for process id {0}. Entries found: {1}", processId,
                mappings.size());
        for (final ProcessMapping mapping : mappings) {
            log.debug("Removing {0}", mapping);
            entityManager.remove(mapping);
        }
        // Flushing sends the deletes now, so database errors appear inside this call and later
        // queries in the same context no longer see the rows. When nothing matched, there is
        // nothing new to flush.
        entityManager.flush();
    }

    /**
     * Removes the given Mapping.
     */
    public void remove(final ProcessMapping processMapping) {
        log.debug("Removing {0}", processMapping);
        // The entity must be managed by this EntityManager. Unlike removeProcess, no flush
        // follows, so the delete waits for the next flush or commit.
        entityManager.remove(processMapping);
    }

    /**
     * Find all process mappings for the given list of messageIds.
     */
    public List<ProcessMapping> findByMessageIds(final List<String> messageIds) {
        // An empty id list returns an immutable empty list without running the query. A null list
        // throws NullPointerException here.
        if (messageIds.isEmpty()) {
            return Collections.emptyList();
        }
        final Query query = entityManager.createNamedQuery("processMapping.findByMessageIds");
        query.setParameter("ids", messageIds);
        return query.getResultList();
    }

    /**
     * Find all process mappings of the given sedex id up to the given message date.
     */
    public List<ProcessMapping> findByMessageUntilDate(final Date messageDate, final String sedexId) {
        final Query query = entityManager.createNamedQuery("processMapping.findByMessageUntilDate");
        query.setParameter("messageDate", messageDate);
        query.setParameter("sedexId", sedexId);
        return query.getResultList();
    }
    
    public List<ProcessMapping> findMessageInProcess(String messageId, String sedexId, String processName){
    	final Query query = entityManager.createNamedQuery("processMapping.findMessageInProcess");
        query.setParameter("messageId", messageId);
        query.setParameter("sedexId", sedexId);
        query.setParameter("processName", processName);
        return query.getResultList();
    }
}
