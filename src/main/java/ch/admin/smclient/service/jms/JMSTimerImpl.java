/*
 * Watchdog that starts a thread waiting for a deadline waitingTimeInMin minutes ahead and, if the
 * deadline passes while running, logs an error and calls restart on the queue listener. The
 * deadline moves forward on reset, on setting or removing the watched file, and whenever the
 * watched file's length or identity changes between two sleeps. stop clears the running flag and
 * interrupts the thread, which then ends without triggering.
 */
package ch.admin.smclient.service.jms;

import java.io.File;
import java.util.Date;

import org.jboss.seam.log.Log;
import org.jboss.seam.log.Logging;

/**
 * The trigger performs a restart of the listener.
 */
public class JMSTimerImpl implements JMSTimer {

    private final Log log = Logging.getLog(JMSTimerImpl.class);

    /**
     * Used when no file is watched: its length is 0, so the size check needs no null test.
     */
    private static final File nullFile = new NullFile();

    private final int waitingTimeInMin;

    private final String timerName;

    private final QueueListener queueListener;

    private volatile long triggerTime;

    private volatile Thread timerThread;

    private volatile boolean running;

    private volatile ExecutorThread executorThread;

    private volatile File watchedFile = JMSTimerImpl.nullFile;

    public JMSTimerImpl(String timerName, int waitingTimeInMin, QueueListener parent) {
        this.waitingTimeInMin = waitingTimeInMin;
        this.timerName = timerName;
        this.queueListener = parent;
    }

    public void start() {
        triggerTime = calculateNextTriggerTime();
        running = true;
        Thread timer = new Thread(new Runnable() {
            public void run() {
                timerThread = Thread.currentThread();
                try {
                    log.debug("Timer {0} has started", timerName);
                    // Each pass sleeps up to the current deadline; a reset made during the sleep
                    // makes the loop run again with the later deadline.
                    while (triggerTime > new Date().getTime() && running) {
                        long lastFileSize = sizeOfWatchedFile();
                        File lastFile = watchedFile;
                        sleep();
                        long newFileSize = sizeOfWatchedFile();
                        File newFile = watchedFile;
                        // File.equals compares paths, so a watched file growing from 1000 to 2000
                        // bytes, or a switch to another file, pushes the deadline back.
                        if (!(lastFileSize == newFileSize && lastFile.equals(newFile))) {
                            reset();
                        }
                    }
                    // A false flag means stop was called; otherwise the deadline passed with no
                    // activity.
                    if (running == false) {
                        log.debug("Timer {0} stopped", timerName);
                    } else {
                        log.error("e-504 | Timer {0} has triggered, will stop processing", timerName);
                        queueListener.restart();
                    }
                } catch (InterruptedException e) {
                    // only end of thread.
                    log.debug("Timer {0} has been interrupted no need to trigger shutdown", timerName);
                }
            }

            private void sleep() throws InterruptedException {
                Date triggerDate = new Date(triggerTime);
                log.debug("Timer {0} check at {1} for next timeout", timerName, triggerDate);
                // The extra 100 ms puts the wakeup just after the deadline so the loop condition
                // then fails.
                Thread.sleep(triggerDate.getTime() - new Date().getTime() + 100L);
            }

            private long sizeOfWatchedFile() {
                return watchedFile.length();
            }
        }, "Timer for:" + timerName);
        // Set before start so interrupt reaches the thread even before its own run assigns it.
        timerThread = timer;
        timer.start();
    }

    private long calculateNextTriggerTime() {
        // E.g. 5 minutes adds 5 * 60 * 1000 = 300000 ms to the current time.
        return new Date().getTime() + waitingTimeInMin * 60 * 1000;
    }

    public void stop() {
        log.debug("Singnal to stop Timer {0}", timerName);
        // The flag is cleared before interrupting so a thread waking normally exits as stopped
        // rather than restarting the listener.
        running = false;
        removeWatchedFile();
        interrupt();
    }

    public void reset() {
        triggerTime = calculateNextTriggerTime();
    }

    public void interrupt() {
        if (timerThread != null) {
            timerThread.interrupt();
        }
    }

    public void setExecutorThread(ExecutorThread thread) {
        this.executorThread = thread;
    }

    public ExecutorThread getExecutorThread() {
        return executorThread;
    }

    /**
     * @see ch.admin.smclient.service.jms.JMSTimer#setWatchedFile(java.io.File)
     */
    public void setWatchedFile(File watchedFile) {
        reset();
        this.watchedFile = watchedFile;
    }

    public void removeWatchedFile() {
        reset();
        this.watchedFile = nullFile;
    }

    private static class NullFile extends File {
        private NullFile() {
            super("");
        }

        public long length() {
            return 0;
        }
    }
}
