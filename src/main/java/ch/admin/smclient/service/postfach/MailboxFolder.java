/*
 * Maps each mailbox folder and inbox message status to the configuration key naming its location.
 */
package ch.admin.smclient.service.postfach;

/**
 * The Mailbox folders
 */
public enum MailboxFolder {

    FAILED_TO_SEND("failed.tosend.location"),

    FAILED_TO_TRANSMIT("failed.transmit.location"),

    FAILED_TO_RECEIVE("adapter.failed.receive"),

    ADAPTER_OUTBOX("adapter.outbox.location"),

    SEDEX_ADAPTER_OUTBOX("sedex.adapter.outbox.location"),

    INBOX("inbox.location"),

    FAILED("failed.location"),

    DELETED("deleted.location"),

    EXPORTED("exported.location"),

    SENT("sent.location"),

    // Following items are used for status of a message
    // not folders
    INBOX_UNREAD("inbox.location"),

    INBOX_IMPORTANT("inbox.location"),

    INBOX_READ("inbox.location");

    private final String key;

    private MailboxFolder(String key) {
        this.key = key;
    }

    public String getLocationKey() {
        return key;
    }
}
