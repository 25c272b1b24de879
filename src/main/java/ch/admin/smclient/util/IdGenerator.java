package ch.admin.smclient.util;

import java.util.UUID;

/**
 * generates the ids of new messages
 */
public class IdGenerator {

    /**
     * @return a new id, unique per call, usable in file names
     */
    public static String generateId() {
        return UUID.randomUUID().toString();
    }
}
