package ch.admin.smclient.model.rules;

/**
 * What a repository update replaces.
 */
public enum UpdateType {

	DOCUMENTATION, OTHER_DIRECTORIES;

	/**
	 * The type of an update dropped as "temp&lt;messageType&gt;": "documentation" (any case) updates
	 * the documentation, any other type the other repository directories. Never null.
	 */
	public static UpdateType valueOfMessageType(String messageType) {
		return "documentation".equalsIgnoreCase(messageType) ? DOCUMENTATION : OTHER_DIRECTORIES;
	}
}
