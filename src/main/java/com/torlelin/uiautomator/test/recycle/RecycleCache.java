/*
 * Synchronized list of spare instances of one recycled type: recycle pops the most recent one, and
 * purge passes objects to their onPurge hook under the same lock.
 */
package com.torlelin.uiautomator.test.recycle;

import com.torlelin.uiautomator.test.monitor.StaUiAutomatorCommonIdentical;

import java.util.ArrayList;
import java.util.List;

@StaUiAutomatorCommonIdentical
public class RecycleCache<T extends RecycledBase> {

    private final List<T> cache = new ArrayList<T>();

    @SuppressWarnings("unchecked")
    synchronized T recycle() {
        while (cache.isEmpty() == false) {
            T item = cache.remove(cache.size() - 1);
            if (item != null)
                return (T) item;
        }
        return null;
    }

    synchronized void purge(Iterable<T> values) {
        for (T object : values)
            purgeOneUnsynchronized(object);
    }

    synchronized void purgeOne(T recycleable) {
        purgeOneUnsynchronized(recycleable);
    }

    /**
     * Callers must hold the lock. Only onPurge runs here, with no validateAccess check, so an
     * object that is already purged is not rejected on this path.
     */
    private void purgeOneUnsynchronized(T recycleable) {
        recycleable.onPurge();
    }
}
