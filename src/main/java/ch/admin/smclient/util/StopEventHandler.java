package ch.admin.smclient.util;

import org.dom4j.Document;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;

/**
 * dom4j handler to stop the given parsing at the givent element
 */
public class StopEventHandler implements ElementHandler {

    @Override
    public void onEnd(ElementPath elementPath) {
        Document parsedDocument = elementPath.getCurrent().getDocument();
        // Throwing ends the parse right after this element; the partly built document travels in
        // the exception to the caller.
        throw new AbortParsingException(parsedDocument, "stop parsing after '" + elementPath.getPath() + "' node");
    }

    @Override
    public void onStart(ElementPath elementPath) {
    }
}
