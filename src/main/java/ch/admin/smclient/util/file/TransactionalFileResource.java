/*
 * Application-wide Seam component that runs file operations as XADisk local transactions. When
 * created, it boots a native XADisk instance whose working files sit in a shared temp directory;
 * when destroyed, it rolls back any open session and shuts XADisk down. Each public method wraps
 * its work in a FileOperation and hands it to executeInTransaction, which opens a session, runs
 * the operation, then commits or rolls back. The session field is shared state that is set only
 * while an operation runs, so commit, rollback and stop act on the operation in progress.
 */
package ch.admin.smclient.util.file;

import ch.admin.smclient.util.OperatingSystem;

import java.io.File;
import java.io.IOException;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Startup;
import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;
import org.xadisk.bridge.proxies.interfaces.Session;
import org.xadisk.bridge.proxies.interfaces.XAFileSystem;
import org.xadisk.bridge.proxies.interfaces.XAFileSystemProxy;
import org.xadisk.filesystem.exceptions.NoTransactionAssociatedException;
import org.xadisk.filesystem.standalone.StandaloneFileSystemConfiguration;

/**
 * Provides I/O operations running in a transaction. 
 */
@AutoCreate
@Scope(ScopeType.APPLICATION)
@Startup
@Name("transactionalFileResource")
public class TransactionalFileResource {
	private static final LogProvider log = Logging.getLogProvider(TransactionalFileResource.class);

	private XAFileSystem fileSystem;
	/**
	 * Non-null only inside executeInTransaction; stop reads it to roll back an operation still
	 * running at shutdown.
	 */
	private Session session;
	
	@Create
	public void begin() {
		initializeFileSystem();
	}
	
	@Destroy
	public void stop() {
		try {
			if (session != null) {
    			// A session without a transaction is only logged, so that shutdown still proceeds.
    			try {
    				session.rollback();
    			} catch (NoTransactionAssociatedException e) {
    				log.warn("Tried to rollback tx when there is no tx associated");
    			}
			}
			if (fileSystem != null) {
			    fileSystem.shutdown();
			}
		} catch (IOException e) {
			throw new RuntimeException("Failed closing transactional resource", e);
		}
	}

	/**
	 * Synchronized because every call shares the one session field. Each call gets its own
	 * session, and any failure, including one thrown by commit, leads to a rollback attempt and a
	 * RuntimeException wrapping the cause.
	 */
	public synchronized void executeInTransaction(FileOperation operation) {
		try {
			session = fileSystem.createSessionForLocalTransaction();
			operation.execute(session);
			commit();
		} catch (Exception e) {
			rollback();
			throw new RuntimeException("Failed performing transactional I/O operations.", e);
		} finally {
			// Clearing the field keeps a finished session from being committed, rolled back or
			// used at shutdown by a later call.
			session = null;
		}
	}
	
	public void delete(final File file) {
		executeInTransaction(new FileOperation() {
			@Override
			public void execute(Session session) throws Exception {
                session.deleteFile(file);
			}
		});
	}

    public void cleanDirectory(final File dir) {
        executeInTransaction(new FileOperation() {
            @Override
            public void execute(Session session) throws Exception {
                new CleanDirectory(dir).execute(session);
            }
        });
    }

    public void deleteDirectory(final File dir) {
        executeInTransaction(new FileOperation() {
            @Override
            public void execute(Session session) throws Exception {
                new DeleteDirectory(dir).execute(session);
            }
        });
    }

    /**
     * The destination is the full target path, unlike copyToDirectory, which keeps the source
     * name.
     */
    public void copy(final File source, final File destination) {
        executeInTransaction(new FileOperation() {
            @Override
            public void execute(Session session) throws Exception {
                session.copyFile(source, destination);
            }
        });
    }

    public void copyWithPreservedDate(final File source, final File destination) {
        executeInTransaction(new FileOperation() {
            @Override
            public void execute(Session session) throws Exception {
                session.copyFile(source, destination);
            }
        });
        // The copy reaches the destination only at commit, so its date is set after it.
        destination.setLastModified(source.lastModified());
    }

    public void copyToDirectory(final File source, final File directory) {
  		executeInTransaction(new FileOperation() {
			@Override
			public void execute(Session session) throws Exception {
                // A missing directory and its ancestors are created in the transaction, so that a
                // rollback removes them too.
                if (!directory.exists()) {
                    new CreateDirectoryOperation(directory).execute(session);
                }
				session.copyFile(source, new File(directory, source.getName()));
			}
		});
	}
	
    public void move(final File source, final File destination) {
        executeInTransaction(new FileOperation() {
            @Override
            public void execute(Session session) throws Exception {
                session.moveFile(source, destination);
            }
        });
    }

    /**
     * MoveToDirectory creates the target directory inside the same transaction as the move.
     */
    public void moveToDirectory(File source, File directory) {
        executeInTransaction(new MoveToDirectory(source, directory));
    }

	/**
	 * A missing session is only logged. A session without a transaction becomes a
	 * RuntimeException, which the catch block in executeInTransaction then answers with a
	 * rollback.
	 */
	private void commit() {
		try {
			if (session != null) {
				session.commit();
			} else {
				log.warn("Tried to commit i/o tx when there is no session associated");
			}
		} catch (NoTransactionAssociatedException e) {
			throw new RuntimeException("Tried to commit i/o tx when there is no session associated", e);
		}
	}
	
	private void rollback() {
		try {
			if (session != null) {
				session.rollback();
			} else {
				log.warn("Tried to rollback tx when there is no session associated");
			}
		} catch (NoTransactionAssociatedException e) {
			throw new RuntimeException(e);
		}
	}
	
	private void initializeFileSystem() {
        // XADisk keeps its working data under this directory, with smclient as the instance id.
        File xaDiskHome = OperatingSystem.createSharedTempDir("smc_xa_disk");
		StandaloneFileSystemConfiguration config = new StandaloneFileSystemConfiguration(
                xaDiskHome.getAbsolutePath(), "smclient");
		config.setTransactionTimeout(3600);
		if (OperatingSystem.isWindows()) {
			config.setSynchronizeDirectoryChanges(Boolean.FALSE);
		}
		fileSystem = XAFileSystemProxy.bootNativeXAFileSystem(config);
		try {
			// Blocks until XADisk has finished booting or the wait ends; an interrupt is turned
			// into an IllegalStateException.
			fileSystem.waitForBootup(10000);
		} catch (InterruptedException e) {
			throw new IllegalStateException("Failed to boot XADisk", e);
		}
	}
}
