/*
 * Deletes everything inside a directory within an XADisk session. Subdirectories are walked depth
 * first, so each one is emptied before it is deleted. The directory itself is left in place.
 */
package ch.admin.smclient.util.file;

import java.io.File;

import org.xadisk.bridge.proxies.interfaces.Session;

public class CleanDirectory implements FileOperation {
	private final File dir;
	
	public CleanDirectory(File dir) {
		this.dir = dir;
	}
	
	public void execute(Session session) throws Exception {
		for (String filename : session.listFiles(dir)) {
			File file = new File(dir, filename);
            if (session.fileExistsAndIsDirectory(file)) {
                new CleanDirectory(file).execute(session);
            }
			session.deleteFile(file);
		}
	}
}
