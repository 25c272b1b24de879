/*
 * Creates a directory in an XADisk session after recursively creating any missing ancestors: for
 * /a/b/c with only /a present, b is created first, then c.
 */
package ch.admin.smclient.util.file;

import java.io.File;

import org.xadisk.bridge.proxies.interfaces.Session;
import org.xadisk.filesystem.exceptions.FileNotExistsException;

public class CreateDirectoryOperation implements FileOperation {
	
	private final File dir;
	
	public CreateDirectoryOperation(File dir) {
		this.dir = dir;
	}

	@Override
	public void execute(Session session) throws Exception {
		File parentFile = dir.getParentFile();
        // A path with no parent, such as a root or a bare name, stops the upward recursion with
        // FileNotExistsException.
        checkValidParent(dir);
		if (!session.fileExistsAndIsDirectory(parentFile)) {
			new CreateDirectoryOperation(parentFile).execute(session);
		}
		session.createFile(dir, true);
	}

    private void checkValidParent(File f) throws FileNotExistsException {
        if (f.getParentFile() == null) {
            throw new FileNotExistsException(f.getAbsolutePath());
        }
    }

}
