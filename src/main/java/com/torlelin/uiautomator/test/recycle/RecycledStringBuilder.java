/*
 * Recyclable wrapper around one StringBuilder, created empty or with initial text. deleteEnd
 * truncates from an index, and reset empties the builder. A purge also empties the builder before
 * marking the wrapper as purged.
 */
package com.torlelin.uiautomator.test.recycle;

import com.torlelin.uiautomator.test.monitor.StaUiAutomatorCommonIdentical;

@StaUiAutomatorCommonIdentical
public class RecycledStringBuilder extends RecycledBase implements IPurgeableType {
    private static RecycleCache<RecycledStringBuilder> cache = new RecycleCache<RecycledStringBuilder>();

    public static RecycledStringBuilder recycle(String initialContent) {
        RecycledStringBuilder obj = cache.recycle();
        return (obj == null) ? new RecycledStringBuilder(initialContent) : obj.set(initialContent);
    }

    public static RecycledStringBuilder recycle() {
        RecycledStringBuilder builder = cache.recycle();
        return (builder == null) ? new RecycledStringBuilder() : builder;
    }

    private final StringBuilder sb;
    private RecycledStringBuilder(String initialContent) {
        sb = new StringBuilder(initialContent);
    }

    private RecycledStringBuilder() {
        sb = new StringBuilder();
    }

    public StringBuilder get() {
        validateAccess();
        return sb;
    }

    private RecycledStringBuilder set(String initialContent) {
        // Appends rather than replaces, so the initial text comes out exactly only when the
        // builder starts empty, as onPurge leaves it.
        sb.append(initialContent);
        return this;
    }

    public void reset() {
        // Truncating from index 0 removes everything.
        deleteEnd(0);
    }

    public void deleteEnd(int sinceIndex) {
        validateAccess();
        // Keeps the characters before sinceIndex; for example, "abcdef" with 2 leaves "ab". An
        // index beyond the length throws StringIndexOutOfBoundsException.
        sb.delete(sinceIndex, sb.length());
    }

    public String toString() {
        validateAccess();
        return sb.toString();
    }

    public boolean equals(Object o) {
        validateAccess();
        // StringBuilder keeps identity equality and hashing, so two wrappers compare equal only
        // when they hold the same builder.
        return o instanceof RecycledStringBuilder && sb.equals(((RecycledStringBuilder)o).sb);
    }

    public int hashCode() {
        validateAccess();
        return sb.hashCode();
    }

    public void purge() {
        validateAccess();
        cache.purgeOne(this);
    }

    @Override
    protected void onPurge() {
        // Reset must run before super.onPurge, since deleteEnd checks access and would throw once
        // the trace is set.
        reset();
        super.onPurge();
    }
}
