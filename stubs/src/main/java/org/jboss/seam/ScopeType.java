/*
 * Stand-in for the JBoss Seam 2 enum of the same name, written for this project from its callers:
 * the contexts a component lives in.
 */
package org.jboss.seam;

public enum ScopeType {
	/** a new instance for every lookup */
	STATELESS,
	/** one instance per call (Lifecycle.beginCall to endCall) */
	EVENT,
	/** one instance for the application */
	APPLICATION
}
