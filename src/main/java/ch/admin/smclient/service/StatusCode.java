/*
 * Maps outcomes of processing a message archive to numeric codes with messages, and maps the XML
 * document names inside an archive to the status that reports them missing or invalid. A name like
 * "header.xml" is resolved to a MessageType, and that type plus an invalid flag selects the
 * status.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.util.ZipTool;

/**
 * Enum with the status codes and their error messages.
 */
public enum StatusCode {

	NO_ERROR(0, ""),
	ZIPFILE(1, "Invalid or corrupt zip file"),
	MISSING_HEADER(2, "Missing header.xml docuument"),
	MISSING_MESSAGE(3, "Missing message.xml document"),
	INVALID_HEADER(4, "Invalid or corrupt header.xml document"),
	INVALID_MESSAGE(5, "Invalid or corrupt message.xml document"),
	INVALID_ATTACHMENT(6, "Magic number does not match file extension"),
	ATTACHMENTS_NOT_REFERENCED(7, "No referenced attachments"),
	TIMEOUT_PROTOCOL_RECEIPT(8, "Protocol receipt timed out"),
	TIMEOUT_SEDEX_RECEIPT(11, "sedex receipt timed out"),
	TIMEOUT_SDA(9, "Swissdec adapter timed out"),
	TESTBED_INVALID_SEDEX_ENVELOPE(9998, "Sedex envelope of message is invalid"),
	TESTBED_NO_ENVELOPE(9999, "Message had no sedex envelope"),
	GENERAL_ERROR(99, "General unknow error"),
	PARTIALLY_VALID(10, "Some messages are invalid"),
	MORE_THAN_ONE_RECIPIENTS(12, "Grouped message has more than one recipients");

	public enum MessageType {

		MESSAGE_XML_NAME("message"),
		HEADER_XML_NAME("header"),
		SEDEX_EVENLOPE("envelope"),
		ERROR_XML_NAME("error"),
		ELM_ENVELOPE("envelope");

		/** base name of the file */
		private String fileName;

		/** file extension, e.g. .xml */
		private String extension;

		/**
		 * Returns the first type, in declaration order, whose base name plus suffix plus extension
		 * equals the input. SEDEX_EVENLOPE and ELM_ENVELOPE share the name "envelope", so an
		 * envelope name always resolves to SEDEX_EVENLOPE. A name that matches no type throws.
		 */
		private static MessageType valueOfFileName(String messageType) {
			String suffix = ZipTool.getMessageSuffix(messageType);
			for (MessageType type : values()) {
				if (type.getFileName(suffix).equals(messageType)) {
					return type;
				}
			}
			throw new IllegalArgumentException("no type found with messageType:" + messageType);
		}

		private MessageType(String fileName) {
			// Types built with only a base name get ".xml", so HEADER_XML_NAME gives "header.xml"
			// from getFileName().
			this(fileName, ".xml");
		}

		private MessageType(String fileName, String extension) {
			this.fileName = fileName;
			this.extension = extension;
		}

		public String getFileName() {
			return getFileName("");
		}

		public String getFileName(String suffix) {
			return fileName + suffix + extension;
		}

		public String getExtension() {
			return extension;
		}

		public String getFileNameNoSuffix() {
			return fileName;
		}
	}

	private int code;
	private String message;

	private StatusCode(final int code, final String message) {
		this.code = code;
		this.message = message;
	}

	public int getErrorCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Unknown file names throw IllegalArgumentException from valueOfFileName before any status is
	 * chosen.
	 */
	public static StatusCode getStatusCode(String messageType, boolean invalid) {
		MessageType type = MessageType.valueOfFileName(messageType);
		return getStatusCode(type, invalid);
	}

	/**
	 * A true flag means the document is present but corrupt, and false means it is missing. For
	 * example, HEADER_XML_NAME with false gives MISSING_HEADER, code 2.
	 */
	public static StatusCode getStatusCode(MessageType messageType, boolean invalid) {
		switch (messageType) {
			case MESSAGE_XML_NAME:
				return invalid ? StatusCode.INVALID_MESSAGE : StatusCode.MISSING_MESSAGE;
			case HEADER_XML_NAME:
				return invalid ? StatusCode.INVALID_HEADER : StatusCode.MISSING_HEADER;
			case SEDEX_EVENLOPE:
				return invalid ? StatusCode.TESTBED_INVALID_SEDEX_ENVELOPE : StatusCode.TESTBED_NO_ENVELOPE;
			// ERROR_XML_NAME and ELM_ENVELOPE have no status and end here.
			default:
				throw new IllegalArgumentException("invalid messageType");
		}
	}
}
