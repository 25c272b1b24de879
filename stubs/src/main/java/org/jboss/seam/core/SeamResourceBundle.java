/*
 * Stand-in for JBoss Seam 2's org.jboss.seam.core.SeamResourceBundle, written for this project from
 * its callers: the application's "messages" bundle in the default locale.
 */
package org.jboss.seam.core;

import java.util.ResourceBundle;

public class SeamResourceBundle {

	public static ResourceBundle getBundle() {
		return ResourceBundle.getBundle("messages");
	}
}
