package ch.admin.smclient.model.rules;

/**
 * The use cases a rule applies to, with their text in the rules file.
 */
public enum Usecase {

	/** Messages received into the client's inbox (Posteingang). */
	INBOX("inbox"),

	/** Messages the adapter delivers, before the client picks them up. */
	ADAPTER("adapter");

	private final String xml;

	private Usecase(String xml) {
		this.xml = xml;
	}

	/**
	 * Returns null for an unknown or null text.
	 */
	public static Usecase valueOfXml(String xml) {
		for (Usecase usecase : values()) {
			if (usecase.xml.equals(xml)) {
				return usecase;
			}
		}
		return null;
	}
}
