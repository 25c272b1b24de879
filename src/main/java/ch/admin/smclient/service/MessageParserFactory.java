/*
 * Chooses a MessageProducer for a process name from a registry filled once by the static
 * initializer. getInstance asks each registered producer through canHandle and returns the first
 * one that accepts, otherwise the default. The set is backed by a ConcurrentHashMap, so its
 * iteration order follows hashing, not registration order.
 */
package ch.admin.smclient.service;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.seam.Component;

public class MessageParserFactory {

    private static boolean initialized;

    /**
     * Lets getInstance iterate while register adds; adding an equal producer again leaves the set
     * unchanged and register returns false.
     */
    private static Set<MessageProducer> registeredProducer = Collections.newSetFromMap(new ConcurrentHashMap<MessageProducer, Boolean>());

    private static MessageProducer defaultImpl;

    static {
        init();
    }

    public static MessageProducer getInstance(String processName) {
        for (MessageProducer impl : registeredProducer) {
            if(impl.canHandle(processName)) {
                return impl;
            }
        }
        return defaultImpl;
    }


    public synchronized static boolean register(MessageProducer messageProducer) {
        return registeredProducer.add(messageProducer);
    }



    private static void init() {
    	if(!initialized) {
        	initialized = true;
        	try {
        		// A failed Seam lookup falls back to a plain MessageHandler, which is also
        		// registered and polled like the others.
        		defaultImpl = (MessageProducer) Component.getInstance(MessageHandler.class);
        	} catch (Exception e) {
		        defaultImpl = new MessageHandler();
			}
	        register(defaultImpl);
	        register(new EschkgMessageProducer());
	        register(new Ech58v4MessageProducer());
	        register(new ElmMessageProducer());
	        register(new MonitorMessageProducer());    		
    	}
    }
}
