/*
 * Maps a process name to a message producer. A static initializer fills a shared, thread-safe set
 * once with the default handler, taken from Seam or newly built, plus three fixed producers.
 * getInstance returns the first member whose canHandle accepts the name, or the default when none
 * does.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.util.ServicesUtil;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MessageProducerFactory {

    private static boolean initialized = false;

    private static Set<MessageProducer> registeredProducer = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private static MessageProducer defaultImpl;

    static {
        init();
    }


    public static MessageProducer getInstance(String processName) {

        // The set has no defined order, so when several producers accept a name, which one is
        // returned is unspecified.
        for (MessageProducer impl : registeredProducer) {

            if (impl.canHandle(processName)) {
                return impl;
            }
        }

        return defaultImpl;
    }


    /**
     * Returns false when an equal producer is already registered.
     */
    public static synchronized boolean register(MessageProducer messageProducer) {
        return registeredProducer.add(messageProducer);
    }

    private static void init() {
        if (!initialized) {
            initialized = true;
            try {
                defaultImpl = ServicesUtil.getComponent(MessageHandler.class);
            } catch (Exception e) {
                //probably running without Seam -> fallback
                defaultImpl = new MessageHandler();
            }
            register(defaultImpl);
            register(new Ech58v4MessageProducer());
            register(new ElmMessageProducer());
            register(new MonitorMessageProducer());
        }
    }
}
