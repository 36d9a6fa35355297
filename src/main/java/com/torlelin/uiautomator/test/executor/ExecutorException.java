/*
 * Unchecked exception that keeps a category from the nested enum, separate from the Throwable
 * cause passed to super, which getUserCause and setUserCause read and replace.
 */
package com.torlelin.uiautomator.test.executor;

public class ExecutorException extends RuntimeException {

    ExceptionCose cause;

    public ExecutorException(ExceptionCose cause, String message, Throwable ex) {
        super(message, ex);
        this.cause = cause;
    }

    public ExceptionCose getUserCause() {
        return cause;
    }

    public void setUserCause(ExceptionCose cause) {
        this.cause = cause;
    }

    public enum ExceptionCose {
        TIMEOUT, ERROR, STOP, WRONG_INPUT
    }

}
