/*
 * Mutable long wrapper handed out by recycle and released by purge, with each accessor guarded by
 * validateAccess. recycleSumWith adds a scaled previous value to this one, rounds the sum to a
 * long and clamps it at zero.
 */
package com.torlelin.uiautomator.test.recycle;

import com.torlelin.uiautomator.test.monitor.StaUiAutomatorCommonIdentical;

@StaUiAutomatorCommonIdentical
public final class RecycledLong extends RecycledBase implements IPurgeableType, RecycledSummarizable<RecycledLong> {
    private static RecycleCache<RecycledLong> cache = new RecycleCache<RecycledLong>();

    public static RecycledLong recycle(long value) {
        RecycledLong obj = cache.recycle();
        return (obj == null) ? new RecycledLong(value) : obj.set(value);
    }

    public static void purge(Iterable<RecycledLong> values) {
        cache.purge(values);
    }

    private long value;
    private RecycledLong(long value) {
        this.value = value;
    }

    public long get() {
        validateAccess();
        return value;
    }

    public RecycledLong set(long value) {
        validateAccess();
        this.value = value;
        return this;
    }

    public String toString() {
        validateAccess();
        return Long.toString(value);
    }

    public boolean equals(Object o) {
        validateAccess();
        return o instanceof RecycledLong && value == ((RecycledLong)o).value;
    }

    public int hashCode() {
        validateAccess();
        return Long.valueOf(value).hashCode();
    }

    public void purge() {
        validateAccess();
        cache.purgeOne(this);
    }

    public void plus(long addition) {
        validateAccess();
        set(this.value + addition);
    }

    public static RecycledLong plus(RecycledLong x, RecycledLong y) {
        // The inputs stay owned by the caller; only the sum is a fresh wrapper.
        return recycle(x.get() + y.get());
    }

    @Override
    public RecycledLong recycleSumWith(RecycledLong prevValue, double coefficient) {
        validateAccess();
        long delta = 0;
        if (prevValue == null)
            delta = value;
        else {
            // The sum is computed as a double and rounded half up: value 3 with previous 5 and
            // coefficient 0.5 gives 5.5, which becomes 6.
            delta = Math.round(value + prevValue.get() * coefficient);
        }

        // Zero and negative results become 0, so the returned wrapper never holds a negative
        // value.
        if (!(delta > 0))
            delta = 0;

        return recycle(delta);
    }
}
