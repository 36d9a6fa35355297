/*
 * Recyclable wrapper around one string ArrayList, created with a requested capacity or the default
 * one. get exposes the list directly, and reset empties it. A purge also empties the list before
 * marking the wrapper as purged.
 */
package com.torlelin.uiautomator.test.recycle;

import com.torlelin.uiautomator.test.monitor.StaUiAutomatorCommonIdentical;

import java.util.ArrayList;

@StaUiAutomatorCommonIdentical
public class RecycledStringArrayList extends RecycledBase{
    private static RecycleCache<RecycledStringArrayList> cache = new RecycleCache<RecycledStringArrayList>();

    public static RecycledStringArrayList recycle(int initialCapacity) {
        RecycledStringArrayList obj = cache.recycle();
        // A reused list only has its capacity raised to the request; it is never shrunk.
        return (obj == null) ? new RecycledStringArrayList(initialCapacity) : obj.set(initialCapacity);
    }

    public static RecycledStringArrayList recycle() {
        RecycledStringArrayList list = cache.recycle();
        return (list == null) ? new RecycledStringArrayList() : list;
    }

    private final ArrayList<String> mList;

    private RecycledStringArrayList(int initialCapacity) {
        mList = new ArrayList<String>(initialCapacity);
    }

    private RecycledStringArrayList() {
        mList = new ArrayList<>();
    }

    public ArrayList<String> get() {
        validateAccess();
        return mList;
    }

    private RecycledStringArrayList set(int initialCapacity) {
        // ensureCapacity leaves the contents alone and does nothing when the capacity is already
        // large enough.
        mList.ensureCapacity(initialCapacity);
        return this;
    }

    /**
     * Goes through get, so resetting a purged list throws.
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
        return o instanceof RecycledStringArrayList && mList.equals(((RecycledStringArrayList)o).mList);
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
        // Clearing must come before super.onPurge, because once the purge trace is set, the get
        // call inside reset would throw.
        reset();
        super.onPurge();
    }
}
