/*
 * Recyclable holder of one MonitorData, created with the wrapper and kept for its whole life.
 * Purging clears the data and marks the wrapper as purged. After that, get throws, while
 * getIfNotPurged logs and returns null instead.
 */
package com.torlelin.uiautomator.test.recycle;

import com.torlelin.uiautomator.test.monitor.MonitorData;
import com.torlelin.uiautomator.test.monitor.StaUiAutomatorCommonIdentical;
import com.torlelin.uiautomator.test.utils.UiaLogger;

@StaUiAutomatorCommonIdentical
public class RecycledMonitorData extends RecycledBase implements IPurgeableType {
    private static RecycleCache<RecycledMonitorData> cache = new RecycleCache<RecycledMonitorData>();

    public static RecycledMonitorData recycle() {
        RecycledMonitorData data = cache.recycle();
        return (data == null) ? new RecycledMonitorData() : data;
    }

    private final MonitorData data = new MonitorData();
    private RecycledMonitorData() {}

    public MonitorData get() {
        validateAccess();
        return data;
    }

    public String toString() {
        validateAccess();
        return data.toString();
    }

    public boolean equals(Object o) {
        validateAccess();
        return o instanceof RecycledMonitorData && data.equals(((RecycledMonitorData)o).data);
    }

    public int hashCode() {
        validateAccess();
        return data.hashCode();
    }

    public void purge() {
        validateAccess();
        cache.purgeOne(this);
    }

    @Override
    protected void onPurge() {
        // Cleared before the base records the purge trace, so the held data is emptied on every
        // purge.
        data.clear();
        super.onPurge();
    }

    public MonitorData getIfNotPurged() {
        // Reads the purge marker directly instead of going through validateAccess, so callers can
        // check state without getting an exception.
        if (null != mPurgeStack) {
            UiaLogger.d("data already purged, will return null");
            return null;
        }
        return data;
    }
}
