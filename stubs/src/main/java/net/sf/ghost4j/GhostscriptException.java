/*
 * Stand-in for the ghost4j library's net.sf.ghost4j.GhostscriptException (an old ghost4j line that
 * no registry serves), written for this project from its callers.
 */
package net.sf.ghost4j;

public class GhostscriptException extends Exception {

	private static final long serialVersionUID = 1L;

	public GhostscriptException(String message) {
		super(message);
	}

	public GhostscriptException(String message, Throwable cause) {
		super(message, cause);
	}
}
