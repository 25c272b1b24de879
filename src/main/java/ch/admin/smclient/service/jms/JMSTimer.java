package ch.admin.smclient.service.jms;

import java.io.File;

/**
 * timer to restart QueueListener in case of non response
 */
public interface JMSTimer {

    public void start();

    public void stop();

    public void interrupt();

    public void reset();

    /**
     * ExecutorThread.setTimer calls this so both objects refer to each other.
     */
    public void setExecutorThread(ExecutorThread executorThread);

    public ExecutorThread getExecutorThread();

    /**
     * In JMSTimerImpl this also restarts the full waiting time.
     */
    public void setWatchedFile(File file);

    public void removeWatchedFile();

}
