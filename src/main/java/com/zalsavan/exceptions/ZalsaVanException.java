package com.zalsavan.exceptions;

/**
 * Base unchecked exception of the framework. Carries whether the failed operation may be retried.
 */
public class ZalsaVanException extends RuntimeException {

    private final boolean retryable;

    public ZalsaVanException(String message) {
        this(message, false);
    }

    public ZalsaVanException(String message, boolean retryable) {
        super(message);
        this.retryable = retryable;
    }

    public ZalsaVanException(String message, Throwable cause) {
        this(message, cause, false);
    }

    public ZalsaVanException(String message, Throwable cause, boolean retryable) {
        super(message, cause);
        this.retryable = retryable;
    }

    public boolean isRetryable() {
        return retryable;
    }
}
