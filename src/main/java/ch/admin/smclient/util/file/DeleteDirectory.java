/*
 * Removes a directory and its contents in one XADisk session: CleanDirectory empties it, then the
 * now-empty directory is deleted.
 */
package ch.admin.smclient.util.file;

import java.io.File;

import org.xadisk.bridge.proxies.interfaces.Session;

public class DeleteDirectory implements FileOperation {
	private final File dir;
	
	public DeleteDirectory(File dir) {
		this.dir = dir;
	}

	@Override
	public void execute(Session session) throws Exception {
        new CleanDirectory(dir).execute(session);
		session.deleteFile(dir);
	}
}
