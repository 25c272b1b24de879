package ch.admin.smclient.service.exceptions;

/**
 * Error only to stop executed thread in case of interrupt. No need to catch
 */
public class ExecutorInterruptedError extends RuntimeException {
    /**
     * Unchecked, so it passes through methods that do not declare it.
     */
    public ExecutorInterruptedError(String message) {
        super(message);
    }
}
