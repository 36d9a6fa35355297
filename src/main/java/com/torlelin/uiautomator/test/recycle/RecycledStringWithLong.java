/*
 * Recyclable pair of a string and a long timestamp, which are set together and both used in
 * comparisons. Purging, whether of one wrapper or through the static bulk method, first sets the
 * string reference to null and then marks the wrapper as purged, so later reads throw.
 */
package com.torlelin.uiautomator.test.recycle;

import com.torlelin.uiautomator.test.monitor.StaUiAutomatorCommonIdentical;

@StaUiAutomatorCommonIdentical
public class RecycledStringWithLong extends RecycledBase implements IPurgeableType {
    private static RecycleCache<RecycledStringWithLong> cache = new RecycleCache<RecycledStringWithLong>();

    public static RecycledStringWithLong recycle(String value, long timestamp) {
        RecycledStringWithLong obj = cache.recycle();
        return (obj == null) ? new RecycledStringWithLong(value, timestamp) : obj.set(value, timestamp);
    }

    public static void purge(Iterable<RecycledStringWithLong> values) {
        for (RecycledStringWithLong rswl : values)
            rswl.setValue(null);
        cache.purge(values);
    }

    private String value;
    private long timestamp;
    private RecycledStringWithLong(String value, long timestamp) {
        set(value, timestamp);
    }

    public String getValue() {
        validateAccess();
        return value;
    }

    public long getTimestamp() {
        validateAccess();
        return timestamp;
    }

    public RecycledStringWithLong set(String value, long timestamp) {
        validateAccess();
        setValue(value);
        this.timestamp = timestamp;
        return this;
    }

    public void setValue(String value) {
        validateAccess();
        this.value = value;
    }

    public String toString() {
        validateAccess();
        // A null string prints as "null", giving for example null@42.
        return value + '@' + timestamp;
    }

    public boolean equals(Object o) {
        validateAccess();
        return o instanceof RecycledStringWithLong && timestamp == ((RecycledStringWithLong) o).timestamp &&
                (value == null ? ((RecycledStringWithLong) o).value == null : value.equals(((RecycledStringWithLong) o).value));
    }

    public int hashCode() {
        validateAccess();
        // Only the low 32 bits of the timestamp go into the hash; for example, 4294967297 casts to
        // 1.
        int i = (int)timestamp;
        return (value == null ? 0 : value.hashCode()) ^ i;
    }

    public void purge() {
        validateAccess();
        // Cleared before purgeOne, because setValue would fail its access check afterwards.
        setValue(null);
        cache.purgeOne(this);
    }
}
