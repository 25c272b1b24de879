package ch.admin.smclient.service.partialMessage;

import java.util.Date;

/**
 * the XML of a message being composed, with the time it was registered
 */
public class PartialMessage {

    private final String xml;

    private final Date created = new Date();

    public PartialMessage(String xml) {
        this.xml = xml;
    }

    public String getXml() {
        return xml;
    }

    public Date getCreated() {
        return created;
    }
}
