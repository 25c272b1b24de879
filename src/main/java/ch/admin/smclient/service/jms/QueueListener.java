package ch.admin.smclient.service.jms;

/**
 * Interface for Timer/Queue listener
 */
public interface QueueListener extends Runnable {

    public void shutdown();

    /**
     * JMSTimerImpl calls this when its deadline passes with no file activity.
     */
    public void restart();
}
