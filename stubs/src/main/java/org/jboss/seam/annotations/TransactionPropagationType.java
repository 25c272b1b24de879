/*
 * Stand-in for the JBoss Seam 2 enum of the same name, written for this project from its callers.
 */
package org.jboss.seam.annotations;

public enum TransactionPropagationType {
	REQUIRED
}
