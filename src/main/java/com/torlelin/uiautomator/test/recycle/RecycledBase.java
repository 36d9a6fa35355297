/*
 * Common base for recycled wrappers. It keeps an atomic reference count that purges at zero, and a
 * recorded stack trace that marks an instance as purged. Subclasses call validateAccess at the top
 * of each accessor, and onPurge captures the trace, so any access after a purge throws with the
 * purge site as its cause.
 */
package com.torlelin.uiautomator.test.recycle;

import com.torlelin.uiautomator.test.monitor.StaUiAutomatorCommonIdentical;
import com.torlelin.uiautomator.test.utils.UiaLogger;

import java.util.concurrent.atomic.AtomicInteger;

@StaUiAutomatorCommonIdentical
abstract class RecycledBase implements IPurgeableType{
    /**
     * Compile-time constant; while it is true, purges record a trace and access checks run.
     */
    static final boolean ACCESS_VALIDATION_ENFORCED = true;
    private final AtomicInteger mRefCount = new AtomicInteger(0);
    protected Throwable mPurgeStack = null;

    public void incrementRefCount() {
        mRefCount.incrementAndGet();
    }

    /**
     * Each decrement must follow a matching increment: going from 1 to 0 purges, and going from 0
     * to -1 throws.
     */
    public void decrementRefCount() {
        int value = mRefCount.decrementAndGet();
        if (value == 0)
            purge();
        else if (value < 0)
            throw new RuntimeException("Attempt to decrement reference count of a recycleable object more than it has been incremented");
    }

    protected void onPurge() {
        if (ACCESS_VALIDATION_ENFORCED) {
            try {
                // Thrown and caught only to capture the current stack for later error reports.
                throw new RuntimeException("This is the stacktrace of purging the instance");
            }
            catch (Throwable t) {
                mPurgeStack = t;
            }
        }
    }

    protected void validateAccess() {
        if (ACCESS_VALIDATION_ENFORCED && mPurgeStack != null) {
            String msg = "ACCESS_VIOLATION: An attempt to access to already purged instance of " + getClass().getSimpleName();
            try {
                throw new RuntimeException(msg, mPurgeStack);
            }
            catch (RuntimeException t) {
                // Logged before the rethrow, so the violation reaches the log even if a caller
                // swallows the exception.
                UiaLogger.e(msg, t);
                throw t;
            }
        }
    }
}
