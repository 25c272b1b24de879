/*
 * Copies a file into a directory under the same name within an XADisk session. If the directory is
 * absent, it and any missing ancestors are first created in that same session.
 */
package ch.admin.smclient.util.file;

import java.io.File;

import org.xadisk.bridge.proxies.interfaces.Session;

public class CopyToDirectory implements FileOperation {
	
	private final File source;
	private final File directory;
	
	public CopyToDirectory(File source, File directory) {
		this.source = source;
		this.directory = directory;
	}

	@Override
	public void execute(Session session) throws Exception {
        if (!session.fileExistsAndIsDirectory(directory)) {
            new CreateDirectoryOperation(directory).execute(session);
        }
		session.copyFile(source, new File(directory, source.getName()));
	}
	
}
