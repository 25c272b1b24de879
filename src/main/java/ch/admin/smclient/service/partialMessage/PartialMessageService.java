/*
 * Keeps partial messages in memory under generated integer ids for the whole application.
 * registerMessage stores the XML under the next counter value. Every register or lookup also
 * sweeps out entries that are 120 minutes old or older, so a message can vanish between calls;
 * removePartialMessage drops one explicitly. Ids count up from 1 and restart at 1 once the counter
 * reaches Integer.MAX_VALUE.
 */
package ch.admin.smclient.service.partialMessage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("partialMessageService")
@Scope(ScopeType.APPLICATION)
@AutoCreate
public class PartialMessageService {

    private static final Logger log = Logger.getLogger(PartialMessageService.class);

    protected static final int REMOVE_MESSAGE_AFTER_MINUTES = 120;

    public static final String BASE_FORM_PAGE = "compose-partial.seam";

    private Map<Integer, PartialMessage> partialMessages = Collections.synchronizedMap(new HashMap<>());

    private AtomicInteger counter = new AtomicInteger(0);

    private static final Integer MAX_COUNT = Integer.MAX_VALUE;

    
    @Create
    public void init() {
        resetCounter();
    }

    public Integer registerMessage(String xml) {
        PartialMessage pm = new PartialMessage(xml);

        Integer id = generateId();
        partialMessages.put(id , pm);
        log.info("registerd message under " + id);

        clearOldMessages();
        return id;
    }


    public String getPartialMessageAsXml(Integer id) {
        // Throws NullPointerException when the id is unknown or already expired, since the lookup
        // then yields null.
        return getPartialMessage(id).getXml();
    }

    public PartialMessage getPartialMessage(Integer id) {
        clearOldMessages();
        return partialMessages.get(id);
    }

    public void clearOldMessages() {
        Set<Map.Entry<Integer, PartialMessage>> messages = partialMessages.entrySet();

        // Iterating a synchronized map's entry view requires holding the map's own lock; otherwise
        // a concurrent put could make the iterator fail.
        synchronized (partialMessages) {
            Iterator<Map.Entry<Integer, PartialMessage>> iterator = messages.iterator();
            while (iterator.hasNext()) {

                Map.Entry<Integer, PartialMessage> entry = iterator.next();
                PartialMessage message = entry.getValue();

                if (isTooOld(message)) {
                    iterator.remove();
                }

            }
        }
    }


    public boolean isTooOld(PartialMessage message) {

        // delta in milliseconds
        long diff =  System.currentTimeMillis() - message.getCreated().getTime();

        // The limit is 1000 * 60 * 120 = 7,200,000 ms; a message exactly that old already counts
        // as too old.
        return (diff >= (1000 * 60 * REMOVE_MESSAGE_AFTER_MINUTES));
    }

    protected static String getBaseFormPage() {
        return BASE_FORM_PAGE;
    }

    protected Integer generateId() {
        // When the counter has reached Integer.MAX_VALUE it is replaced by a fresh one, so the
        // next id returned is 1.
        if (counter.get() >= MAX_COUNT) {
            resetCounter();
        }
        return counter.incrementAndGet();
    }

    private void resetCounter() {
        counter = new AtomicInteger(0);
    }


    public PartialMessage removePartialMessage(Integer id) {
        if (log.isDebugEnabled()) {
            log.debug(String.format("partial message will be removed (%d)", id));
        }
        return  partialMessages.remove(id);
    }

}
