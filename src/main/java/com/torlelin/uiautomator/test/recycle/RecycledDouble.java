/*
 * Mutable double wrapper taken from a static cache through recycle and released through purge;
 * every accessor first checks that the instance has not been purged. recycleSumWith blends this
 * value with a scaled previous value, clamps the result at zero and returns it in a new wrapper.
 */
package com.torlelin.uiautomator.test.recycle;

import com.torlelin.uiautomator.test.monitor.StaUiAutomatorCommonIdentical;

@StaUiAutomatorCommonIdentical
public final class RecycledDouble extends RecycledBase implements IPurgeableType, RecycledSummarizable<RecycledDouble> {
    private static RecycleCache<RecycledDouble> cache = new RecycleCache<RecycledDouble>();

    public static RecycledDouble recycle(double value) {
        RecycledDouble obj = cache.recycle();
        // A cached object is reset with set; without one, a new wrapper is built.
        return (obj == null) ? new RecycledDouble(value) : obj.set(value);
    }

    public static void purge(Iterable<RecycledDouble> values) {
        cache.purge(values);
    }

    private double value;
    private RecycledDouble(double value) {
        this.value = value;
    }

    public double get() {
        validateAccess();
        return value;
    }

    public RecycledDouble set(double value) {
        validateAccess();
        this.value = value;
        return this;
    }

    public void plus(double addedValue) {
        validateAccess();
        this.value += addedValue;
    }

    public void multiply(double multiplier) {
        validateAccess();
        this.value *= multiplier;
    }

    public String toString() {
        validateAccess();
        return Double.toString(value);
    }

    public boolean equals(Object o) {
        validateAccess();
        // Compares the raw values with ==, so a NaN wrapper equals nothing, not even itself.
        return o instanceof RecycledDouble && value == ((RecycledDouble)o).value;
    }

    public int hashCode() {
        validateAccess();
        return Double.valueOf(value).hashCode();
    }

    @Override
    public RecycledDouble recycleSumWith(RecycledDouble prevValue, double coefficient) {
        validateAccess();
        double delta;
        if (prevValue == null)
            delta = value;
        else
            delta = value + prevValue.get() * coefficient;

        // Written as !(delta > 0) so that NaN, zero and negatives all become 0. For example, value
        // 3 with previous 2 and coefficient 0.5 gives 4, while value -5 with no previous gives 0.
        if (!(delta > 0))
            delta = 0;

        return recycle(delta);
    }

    public void purge() {
        validateAccess();
        cache.purgeOne(this);
    }

    public static RecycledDouble plus(RecycledDouble x, RecycledDouble y) {
        // Neither input is purged; the caller still owns x, y and the new sum.
        return recycle(x.get() + y.get());
    }
}
