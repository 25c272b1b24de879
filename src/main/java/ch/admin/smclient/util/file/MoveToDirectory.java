/*
 * Moves a file into a directory under the same name within an XADisk session. A missing directory
 * and its ancestors are created first in that session, so a rollback undoes both.
 */
package ch.admin.smclient.util.file;

import java.io.File;

import org.xadisk.bridge.proxies.interfaces.Session;

public class MoveToDirectory implements FileOperation {
	
	private final File source;
	private final File directory;
	
	public MoveToDirectory(File source, File directory) {
		this.source = source;
		this.directory = directory;
	}

	@Override
	public void execute(Session session) throws Exception {
        if (!session.fileExistsAndIsDirectory(directory)) {
            new CreateDirectoryOperation(directory).execute(session);
        }
		session.moveFile(source, new File(directory, source.getName()));
	}
	
}
