/*
 * Static helpers that empty maps whose keys or values are recycled wrappers, purging each wrapper
 * before clearing the map. Null maps are ignored throughout. The MayRecycle variants purge only
 * the keys that implement IPurgeableType, while the IntDouble variant treats every key as a
 * RecycledInt.
 */
package com.torlelin.uiautomator.test.recycle;

import com.torlelin.uiautomator.test.monitor.StaUiAutomatorCommonIdentical;

import java.util.Map;

@StaUiAutomatorCommonIdentical
public abstract class PurgeMap {
    public static void purgeMapIntDouble(Map<RecycledInt, RecycledDouble> map) {
        if (map != null) {
            // Keys are handed to their cache first; the value helper then purges the values and
            // clears the map.
            RecycledInt.purge(map.keySet());
            purgeValuesOfMapAnyDouble(map);
        }
    }

    public static void purgeValuesOfMapAnyDouble(Map<? extends Object, RecycledDouble> map) {
        if (map != null) {
            RecycledDouble.purge(map.values());
            // Clearing after the purge leaves the map holding no purged wrapper, whose accessors
            // would throw.
            map.clear();
        }
    }

    public static void purgeMapMayRecycleDouble(Map<Object, RecycledDouble> map) {
        purgeKeys(map);
        purgeValuesOfMapAnyDouble(map);
    }

    public static void purgeValuesOfMapAnyLong(Map<Object, RecycledLong> map) {
        if (map != null) {
            RecycledLong.purge(map.values());
            map.clear();
        }
    }

    public static void purgeMapMayRecycleLong(Map<Object, RecycledLong> map) {
        purgeKeys(map);
        purgeValuesOfMapAnyLong(map);
    }

    /**
     * Keys that are not purgeable, such as strings, are left alone, and nothing is removed from
     * the map here.
     */
    private static void purgeKeys(Map<Object, ? extends IPurgeableType> map) {
        if (map != null)
            for (Object item : map.keySet())
                if (item instanceof IPurgeableType)
                    ((IPurgeableType)item).purge();
    }
}
