/*
 * Enumerates the message domains the client handles, each with a configuration name, accepted file
 * extensions and flags for inbox, outbox, receipt, initial message id and specialist answer. The
 * name drives the lookups: process names are derived from it, and valueOfName and
 * valueOfProcessName map text back to constants, falling back to Enum.valueOf. Send and receive
 * extensions share one array.
 */
package ch.admin.smclient.service;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public enum DomainParameters {
    STANDARD("smclient", new String[]{".zip"}, true, true, true, true, true),
    ECH0058V4("ech0058v4", new String[]{".zip"}, true, true, true, false),
    MONITORING("monitoring", new String[]{".zip"}, true, true, true, true, true),
    ELM("elm", new String[]{".zip"}, true, true, true, true),
    ESCHKG("eschkg", new String[]{".xml", ".zip"}, true, true, true, false) {
        // ESCHKG's own flag is false, so it reports an initial message id only for names ending in
        // .zip in any case, e.g. 'a.ZIP' but not 'a.xml'.
        @Override
        public boolean hasInitialMessageId(File messageFile) {
            return super.hasInitialMessageId(messageFile) || StringUtils.endsWithIgnoreCase(messageFile.getName(), ".zip");
        }
    };

    private String name;
    private String[] sendExtentions;
    private String[] receiveExtentions;
    private boolean inbox, outbox, receipt, hasInitialMessageId, hasSpecialistAnswer;

    private static final String SEND_PROCESS = "send-process";
    private static final String RECEIVE_PROCESS = "receive-process";

    public static final String ORIGINAL_MESSAGE_VAR = "originalFileName";
    public static final String ORIGINAL_MESSAGE_PATH_VAR = "originalFilePath";

    /**
     * The six-argument form leaves hasSpecialistAnswer false; only STANDARD and MONITORING set it
     * to true.
     */
    private DomainParameters(String name, String[] sendExtentions, boolean inbox, boolean outbox, boolean receipt,
            boolean hasInitialMessageId) {
        this(name, sendExtentions, inbox, outbox, receipt, hasInitialMessageId, false);
    }

    private DomainParameters(String name, String[] sendExtentions, boolean inbox, boolean outbox, boolean receipt,
            boolean hasInitialMessageId, boolean hasSpecialistAnswer) {
        this.name = name;
        this.sendExtentions = sendExtentions;
        // Receive extensions alias the send array, so both getters return the same array object.
        this.receiveExtentions = sendExtentions;
        this.inbox = inbox;
        this.outbox = outbox;
        this.receipt = receipt;
        this.hasInitialMessageId = hasInitialMessageId;
        this.hasSpecialistAnswer = hasSpecialistAnswer;
    }

    public String getName() {
        return name;
    }

    public String[] getSendExtentions() {
        return sendExtentions;
    }

    public String getSendProcessName() {
        return getProcess(SEND_PROCESS);
    }

    public String getReceiveProcessName() {
        return getProcess(RECEIVE_PROCESS);
    }

    /**
     * 'smclient' keeps the bare process name; other domains are prefixed, e.g. ELM gives
     * 'elm-send-process' and 'elm-receive-process'.
     */
    private String getProcess(String defaultName) {
        if (name.equals("smclient")) {
            return defaultName;
        }

        return name + "-" + defaultName;
    }

    public boolean hasInbox() {
        return inbox;
    }

    public boolean hasOutbox() {
        return outbox;
    }

    public boolean hasReceipt() {
        return receipt;
    }

    /**
     * Matches either derived process name ignoring case; otherwise Enum.valueOf needs an exact
     * constant name, so 'STANDARD' still resolves while unknown text throws
     * IllegalArgumentException.
     */
    public static DomainParameters valueOfProcessName(String processName) {
        for (DomainParameters dp : DomainParameters.values()) {
            if (dp.getReceiveProcessName().equalsIgnoreCase(processName) || dp.getSendProcessName().equalsIgnoreCase(processName)) {
                return dp;
            }
        }
        return DomainParameters.valueOf(processName);
    }

    public boolean hasInitialMessageId(File messageFile) {
        return hasInitialMessageId;
    }

    public String[] getReceiveExtentions() {
        return receiveExtentions;
    }

    public boolean isValidReceiveExtension(String extension) {
        for (String ext : receiveExtentions) {
            // Both "zip" and ".zip" are accepted for ".zip".
            if (ext.equals(extension) || ext.equals("." + extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact name match first; otherwise the upper-cased text must equal a constant name, e.g.
     * 'Elm' becomes ELM, and anything else throws IllegalArgumentException.
     */
    public static DomainParameters valueOfName(String name) {
        for (DomainParameters dp : DomainParameters.values()) {
            if (dp.getName().equals(name)) {
                return dp;
            }
        }
        return DomainParameters.valueOf(StringUtils.upperCase(name));
    }

    public boolean hasSpecialistAnswer() {
        return hasSpecialistAnswer;
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * ELM is the only domain left out of message lists and, below, the only one without an
     * envelope.
     */
    public boolean isIncludedInMessageList() {
        switch (this) {
        case ELM:
            return false;
        default:
            return true;
        }
    }

    public boolean hasEnvelope() {
        switch (this) {
        case ELM:
            return false;
        default:
            return true;
        }
    }
}
