package ch.admin.smclient.util;

import java.util.Collection;
import java.util.HashSet;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.jboss.seam.log.Log;
import org.jboss.seam.log.Logging;

/**
 * store a given root element that can be extracted once the parser is done. Once the element is reached, the following
 * elements are detached from the document to avoid keeping all data in memory.
 */
public class KeepDocumentElementHandler implements ElementHandler {

    /**
     * document reached
     */
    private Document document;
    /**
     * list of keepers
     */
    private Collection<String> keepers;

    /**
     * signal if the root element is reached
     */
    private boolean keeperReached;

    /**
     * logger
     */
    private Log log = Logging.getLog(KeepDocumentElementHandler.class);

    @Override
    public void onStart(ElementPath elementPath) {
        // Once the keeper has ended, each newly started element is detached so the tree stops
        // growing; the keeper and what came before it stay.
        if (keeperReached) {
            Element current = elementPath.getCurrent();
            current.detach();
            current = null;
        }
    }

    @Override
    public void onEnd(ElementPath elementPath) {
        Element current = elementPath.getCurrent();
        String name = current.getName();
        // Only the first finished keeper sets the document, and later matches are only traced.
        if (getKeepers().contains(name)) {
            if (keeperReached) {
                log.trace("Reached by node {0} when already done", current);
            } else {
                // The whole owning document is kept, not just the keeper element.
                this.document = current.getDocument();
                keeperReached = true;
            }
        }
    }

    /**
     * @return the document computed from keeper element
     */
    public Document getDocument() {
        return document;
    }

    /**
     * the list of keeper
     */
    public Collection<String> getKeepers() {
        // Created empty on first access; callers add keeper names through it. With no names,
        // getDocument stays null.
        if (keepers == null) {
            keepers = new HashSet<String>();
        }
        return keepers;
    }
}
