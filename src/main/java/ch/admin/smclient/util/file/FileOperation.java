/*
 * A unit of file work run against an XADisk session; it may throw any exception.
 */
package ch.admin.smclient.util.file;

import org.xadisk.bridge.proxies.interfaces.Session;

public interface FileOperation {
	public void execute(Session session) throws Exception;
}
