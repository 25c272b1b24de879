package ch.admin.smclient.service.jms;

/**
 * Thread to simplify communications between different objects to trigger interrupt involving several Objects Timer and QueueListener are in
 * the Thread
 */
public class ExecutorThread extends Thread {

    /**
     * Volatile because the timer thread and the executor read it from different threads.
     */
    private volatile JMSTimer timer;

    // never use iterrupt to avoid premature stop
    private volatile boolean running = true;

    /**
     * Constructors copied from {@link Thread}
     */
    public ExecutorThread() {
    }

    public ExecutorThread(Runnable target) {
        super(target);
    }

    public ExecutorThread(String name) {
        super(name);
    }

    public ExecutorThread(ThreadGroup group, Runnable target) {
        super(group, target);
    }

    public ExecutorThread(ThreadGroup group, String name) {
        super(group, name);
    }

    public ExecutorThread(Runnable target, String name) {
        super(target, name);
    }

    public ExecutorThread(ThreadGroup group, Runnable target, String name) {
        super(group, target, name);
    }

    public ExecutorThread(ThreadGroup group, Runnable target, String name, long stackSize) {
        super(group, target, name, stackSize);
    }

    /**
     * @return the timer
     */
    public JMSTimer getTimer() {
        return timer;
    }

    /**
     * @param timer
     *            the timer to set
     */
    public void setTimer(JMSTimer timer) {
        // Links both ways so the timer can reach this thread; a null timer throws
        // NullPointerException here.
        this.timer = timer;
        timer.setExecutorThread(this);
    }

    /**
     * @return true once a shutdown has been signalled
     */
    public boolean shouldStop() {
        // Stopping is flag based; callers poll this instead of relying on interrupt.
        return !running;
    }

    /**
     * Signals the thread to stop.
     */
    public void shutdown() {
        // Only clears the flag; the thread ends when its own loop checks shouldStop.
        running = false;
    }
}
