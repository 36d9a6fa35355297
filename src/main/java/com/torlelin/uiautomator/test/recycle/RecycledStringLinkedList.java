/*
 * Recyclable wrapper around one string LinkedList, which callers fill through get and which reset
 * empties. A purge clears the list and then marks the wrapper as purged.
 */
package com.torlelin.uiautomator.test.recycle;

import com.torlelin.uiautomator.test.monitor.StaUiAutomatorCommonIdentical;

import java.util.LinkedList;

@StaUiAutomatorCommonIdentical
public class RecycledStringLinkedList extends RecycledBase {
    private static RecycleCache<RecycledStringLinkedList> cache = new RecycleCache<RecycledStringLinkedList>();

    public static RecycledStringLinkedList recycle() {
        RecycledStringLinkedList list = cache.recycle();
        // With no spare in the cache, a fresh wrapper with an empty list is built.
        return (list == null) ? new RecycledStringLinkedList() : list;
    }

    private final LinkedList<String> mList = new LinkedList<String>();
    private RecycledStringLinkedList() {
    }

    public LinkedList<String> get() {
        validateAccess();
        return mList;
    }

    /**
     * Uses get, so it throws once the wrapper is purged.
     */
    public void reset() {
        get().clear();
    }

    public String toString() {
        validateAccess();
        return mList.toString();
    }

    public boolean equals(Object o) {
        validateAccess();
        return o instanceof RecycledStringLinkedList && mList.equals(((RecycledStringLinkedList)o).mList);
    }

    public int hashCode() {
        validateAccess();
        return mList.hashCode();
    }

    public void purge() {
        validateAccess();
        cache.purgeOne(this);
    }

    @Override
    protected void onPurge() {
        // The list is cleared first, because after super.onPurge records the trace, the access
        // check in reset would fail.
        reset();
        super.onPurge();
    }
}
