/*
 * Mutable int wrapper that follows the same cache, purge and access-check pattern as the other
 * recycled values, plus a shared ZERO.
 */
package com.torlelin.uiautomator.test.recycle;

import com.torlelin.uiautomator.test.monitor.StaUiAutomatorCommonIdentical;

@StaUiAutomatorCommonIdentical
public final class RecycledInt extends RecycledBase implements IPurgeableType{
    /**
     * Shared constant; purging it would make every later use of ZERO throw.
     */
    public static final RecycledInt ZERO = new RecycledInt(0);

    private static RecycleCache<RecycledInt> cache = new RecycleCache<RecycledInt>();

    public static RecycledInt recycle(int value) {
        RecycledInt obj = cache.recycle();
        // A null from the cache means no spare exists, so a new wrapper is built.
        return (obj == null) ? new RecycledInt(value) : obj.set(value);
    }

    public static void purge(Iterable<RecycledInt> values) {
        cache.purge(values);
    }

    private int value;
    private RecycledInt(int value) {
        this.value = value;
    }

    public int get() {
        validateAccess();
        return value;
    }

    public RecycledInt set(int value) {
        validateAccess();
        this.value = value;
        return this;
    }

    public String toString() {
        validateAccess();
        return Integer.toString(value);
    }

    public boolean equals(Object o) {
        validateAccess();
        return o instanceof RecycledInt && value == ((RecycledInt)o).value;
    }

    public int hashCode() {
        validateAccess();
        // The int itself serves as the hash, as with Integer.
        return value;
    }

    public void purge() {
        validateAccess();
        cache.purgeOne(this);
    }
}
