package ch.admin.smclient.util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

/**
 * global registry for threads created
 */
@Name("threadRegistry")
@Scope(ScopeType.APPLICATION)
@AutoCreate
public class ThreadRegistry {

    /**
     * registered threads with their registration date
     */
    private volatile Map<Thread, Date> threads;

    /**
     * create the thread map
     */
    @Create
    public void init() {
        // addThread and removeThread need this to have run first.
        this.threads = new HashMap<Thread, Date>();
    }

    /**
     * register the given thread with the current date
     */
    public void addThread(Thread t) {
        // HashMap is not thread-safe, so every write locks on the map itself.
        synchronized (threads) {
            threads.put(t, new Date());
        }
    }

    /**
     * remove the givent thread
     */
    public void removeThread(Thread t) {
        synchronized (threads) {
            threads.remove(t);
        }
    }

    /**
     * @return the threads
     */
    public Map<Thread, Date> getThreads() {
        // This is the live map, not a copy, so readers must lock on it to iterate while threads
        // register.
        return threads;
    }

}
