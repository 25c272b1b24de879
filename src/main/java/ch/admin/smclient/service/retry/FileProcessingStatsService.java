/*
 * Counts processing attempts per file, keyed by a hash of the file's content plus a process type,
 * so that a file which keeps failing can be sorted out instead of retried forever. Every public
 * method first goes through findFileStats, which hashes the file, queries the matching row and,
 * when none exists, creates and persists a fresh one. Because of this, even a plain check leaves a
 * row in the database. Two files with identical bytes share one row, whatever their names.
 */
package ch.admin.smclient.service.retry;

import ch.admin.smclient.model.retry.FileProcessingStats;
import ch.admin.smclient.service.FileRepository;
import ch.admin.smclient.util.HashCalculor;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Transactional;
import org.jboss.seam.log.Log;

@AutoCreate
@Scope(ScopeType.EVENT)
@Name("fileProcessingStatsService")
public class FileProcessingStatsService {

    @Logger
    private Log log;

    @In
    private EntityManager entityManager;

    @In
    private FileRepository fileRepository;
    
    @Transactional
    public boolean checkIfFileCanBeProcessedAgain(File file, FileProcessingStats.ProcessType type) {
	boolean canBeProcessed = false;
	Integer maxAmountOfRetries = fileRepository.getMaxRetries();
	FileProcessingStats fileStats = findFileStats(file, type);
	Integer amountOfRetries = fileStats.getAmountOfRetries();
	
	log.debug("Found file stats [{0}] for [{1}]", fileStats, file.getAbsolutePath());

	// Strictly less than: with a limit of 3, a count of 2 gives true and a count of 3 gives false.
	canBeProcessed = amountOfRetries < maxAmountOfRetries;	    
	
	if (!canBeProcessed) {
	    log.error("File [{0}] has been already processed {1} (and therefore is considered to be stuck). " +
	    		"Skipping [{2}] from further re-processing and will be moved to failed folder.", file, amountOfRetries, fileStats);
	} 
		    
	return  canBeProcessed;	    
    }

    @Transactional
    public void markProcessed(File file, FileProcessingStats.ProcessType type) {
	FileProcessingStats fileStats = findFileStats(file, type);	
	fileStats.markProcessed();
	entityManager.persist(fileStats);
    }     
        
    @Transactional
    public void deleteOverTriedMessage(File file, FileProcessingStats.ProcessType type) {
	FileProcessingStats fileStats = findFileStats(file, type);
	log.debug("removing file statistics from DB");
	deleteFileStats(fileStats);
    }
    
    /**
     * Both checked exceptions become unchecked, so a failed hash ends the calling transactional
     * method with a RuntimeException.
     */
    private String calculateHash(File file) {
	try {
	    String hash = new HashCalculor().calculateHashOf(file);
	    log.info("Calculated hash for {0} : {1}.",  file.getAbsolutePath(), hash);
	    return hash;
	} catch (NoSuchAlgorithmException e) {
	    throw new RuntimeException("Failed to calculate hash for file " + file.getAbsolutePath(), e);
	} catch (IOException e) {
	    throw new RuntimeException("Failed to calculate hash for file " + file.getAbsolutePath(), e);
	}
    }
    
    /**
     * Hashes the file on every call, so each public method reads the whole file once before
     * touching the database.
     */
    private FileProcessingStats findFileStats(File source, FileProcessingStats.ProcessType type) {
	String contentHash = calculateHash(source);
	FileProcessingStats fileStats = null;
	try {
	    fileStats = (FileProcessingStats) entityManager
		.createNamedQuery("fileProcessingStats.findByHashAndType")
		.setParameter("contentHash", contentHash)
		.setParameter("type", type).getSingleResult();
	} catch (NoResultException nre) {
	    // No row yet for this hash and type: a new entity is created and persisted so callers
	    // always receive a non-null stats object.
	    fileStats = new FileProcessingStats(contentHash, type);
	    entityManager.persist(fileStats);
	}
	return fileStats;
    }
    
    private void deleteFileStats(FileProcessingStats fileStats) {
	entityManager.remove(fileStats);
    }
}
