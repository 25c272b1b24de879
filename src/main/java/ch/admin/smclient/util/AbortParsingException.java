package ch.admin.smclient.util;

import org.dom4j.Document;

/**
 * stops a dom4j parse and carries the document parsed so far to the caller
 */
public class AbortParsingException extends RuntimeException {

    private final Document document;

    public AbortParsingException(Document document, String message) {
        super(message);
        this.document = document;
    }

    public Document getDocument() {
        return document;
    }
}
