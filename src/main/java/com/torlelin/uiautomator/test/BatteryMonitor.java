package com.torlelin.uiautomator.test;

import android.os.Build;

import com.torlelin.uiautomator.test.monitor.MonitorData;
import com.torlelin.uiautomator.test.recycle.IPurgeableType;
import com.torlelin.uiautomator.test.recycle.PurgeMap;
import com.torlelin.uiautomator.test.recycle.RecycledDouble;
import com.torlelin.uiautomator.test.recycle.RecycledInt;
import com.torlelin.uiautomator.test.recycle.RecycledMonitorData;
import com.torlelin.uiautomator.test.recycle.RecycledStringBuilder;
import com.torlelin.uiautomator.test.recycle.RecycledStringWithLong;
import com.torlelin.uiautomator.test.utils.Funcs;
import com.torlelin.uiautomator.test.utils.Logger;
import com.torlelin.uiautomator.test.utils.SleepingBeauty;
import com.torlelin.uiautomator.test.utils.Time;
import com.torlelin.uiautomator.test.utils.assertor.AssertorDefaultImplementation;
import com.torlelin.uiautomator.test.utils.assertor.IAssertor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

class BatteryMonitor extends AssertorDefaultImplementation {

    private static BatteryMonitor instance;
    private final static String PLUG_MODE = ",l,";
    private static final long STATS_INITIAL_COLLECTION_TIME_MS = 1000;
    /**
     * With -1, sumUp yields current minus previous.
     */
    private static final Double COEF_FOR_DELTAS = -1.0;
    private static final String PWS = ",l,pws,";
    private static final String WFL = ",l,wfl,";
    private static final String NT = ",l,nt,";
    private static final String PWI = ",l,pwi,";
    /**
     * Three states, shared by all instances: null means not checked yet, "" means monitoring is
     * allowed, and any other text is the reason it is forbidden. Once a reason is stored it is
     * never cleared, so every later start is refused.
     */
    private static final AtomicReference<String> nonMonitoringReason = new AtomicReference<String>(null);
    private final AtomicBoolean isBatteryBeingMonitored = new AtomicBoolean(false);
    private TopAppHistory mTopAppHistory = null;
    private DrainStatistics mStats = null;
    private PackageUidNameMapper mPackageMapperUidNameMapper = null;
    private List<IBatteryStateRestorer> mBatteryStateRestorers = new LinkedList<IBatteryStateRestorer>();
    private DrainUnit drainUnit = DrainUnit.MAH;
    private String batteryServiceName = null;

    public static synchronized BatteryMonitor getInstance() {
        if (null == instance) {
            instance = new BatteryMonitor();
        }

        return instance;
    }

    public synchronized void stopBatteryMonitor() {
        if (isBatteryMonitored()) {
            stopMonitoringBatteryPrivate();
        }
    }

    public synchronized void startBatteryMonitor() {
        if (isBatteryMonitored()) {
            return;
        }
        // This runs outside the try, so a refusal reaches the caller as IllegalStateException with
        // nothing to undo.
        checkWetherBatteryMonitoringAllowed();
        RecycledMonitorData dummyData = null;
        try {
            Logger.d("Starting monitoring battery");
            batteryServiceName = detectServiceName("battery", "batterymanager");
            if (null == batteryServiceName) {
                stopMonitoringBatteryPrivate();
                return;
            }
            // The battery dump is taken before any "set" command, so the restorers record the
            // device's original AC and USB state.
            final List<String> dumpsysRes = executeAdbCommandInDefaultLocation("dumpsys", batteryServiceName);
            logOutput(dumpsysRes, "dumpsys", " ", batteryServiceName);
            // This forces the battery service to report USB as unplugged for the whole monitoring
            // period.
            executeAdbCommandInDefaultLocation("dumpsys", batteryServiceName, "set", "usb", "0");
            // The batterystats reset runs just before TopAppHistory is built, so history offsets
            // and mInitialTimestamp share the same origin. Keep these two steps in this order.
            executeAdbCommandInDefaultLocation("dumpsys", "batterystats", "--reset");
            mTopAppHistory = new TopAppHistory();
            mStats = new DrainStatistics();
            mPackageMapperUidNameMapper = new PackageUidNameMapper();
            IBatteryStateRestorer acRestorer = BatteryStateSetter.extractBoolFromDumpsys(dumpsysRes, "AC powered:", "ac");
            if (null != acRestorer) {
                mBatteryStateRestorers.add(acRestorer);
            }
            BatteryStateSetter usbRestorer = BatteryStateSetter.extractBoolFromDumpsys(dumpsysRes, "USB powered:", "usb");
            doAssert(null != usbRestorer, dumpsysRes);
            // If the assert does not abort, USB is restored to "1" when its original state could
            // not be read.
            mBatteryStateRestorers.add(null != usbRestorer ? usbRestorer : new BatteryStateSetter("usb", "1"));
            // The flag is set before the first probe because probeMayThrowAE does nothing unless
            // monitoring is on.
            isBatteryBeingMonitored.set(true);
            // The first probe runs at least STATS_INITIAL_COLLECTION_TIME_MS after TopAppHistory
            // was created. That probe only sets the baseline mStats; its output goes into
            // dummyData and is purged in finally.
            mTopAppHistory.sleepWhileNotPassed(STATS_INITIAL_COLLECTION_TIME_MS);
            dummyData = RecycledMonitorData.recycle();
            probeMayThrowAE(dummyData.get());
        } catch (final AssertorException ae) {
            // An assertion failure stops monitoring, stores a lasting reason and rethrows as
            // IllegalStateException.
            onAssertionFailure(ae, true);
        } catch (final Exception ex) {
            Logger.e(ex, "Failed to prepare device for monitoring its battery");
            // Other failures only stop monitoring. No reason is stored, so a later start may try
            // again.
            stopMonitoringBatteryPrivate();
        } finally {
            if (null != dummyData) {
                dummyData.purge();
            }
        }
    }

    /**
     * Assertion failures stop monitoring without rethrowing. All other errors are only logged.
     */
    public synchronized void probe(final MonitorData result) {
        try {
            probeMayThrowAE(result);
        } catch (final AssertorException ae) {
            onAssertionFailure(ae, false);
        } catch (Throwable t) {
            Logger.e("Unknown battery monitor error", t);
        }
    }

    private void probeMayThrowAE(MonitorData result) throws IOException, AssertorException {
        if (isBatteryMonitored()) {
            DrainStatistics newStats = doProbe();
            // A shrinking delta count is only logged; the probe goes on.
            if (mStats.getDeltas().size() > newStats.getDeltas().size()) {
                Logger.e("mStats.size=" + mStats.getDeltas().size() + " > newStats.size=" + newStats.getDeltas().size());
            }
            // The old snapshot is purged only after doProbe has finished subtracting it. Nothing
            // may touch it after this line, because its pooled values go back for reuse.
            mStats.purge();
            mStats = newStats;
            newStats.putDeltasWithPackageNames(result, mPackageMapperUidNameMapper);
            Logger.TracedTag.BATTERY.trace("...");
            Logger.TracedTag.BATTERY.trace("...");
        }
    }

    private DrainStatistics doProbe() throws IOException, AssertorException {
        List<String> history = mTopAppHistory.dumpsysHistory();
        DrainStatistics curStats = new DrainStatistics();

        List<String> lines;
        // PLUG_MODE is ",l,", so this comparison is false and the plain --checkin output is read.
        if (PLUG_MODE.equals(",u,")) {
            lines = executeAdbCommandInDefaultLocation("dumpsys", "batterystats", "--checkin", "--unplugged");
        } else {
            lines = executeAdbCommandInDefaultLocation("dumpsys", "batterystats", "--checkin");
        }
        mPackageMapperUidNameMapper.updatePackageMapper(lines);

        String pattern = PWS;
        List<String> powerLines = grep(lines, pattern);
        // Exactly one power-summary line is required. Its first two fields after the pattern are
        // capacity and total drain. Example: "9,0,l,pws,3000,123.4,..." gives maxCapacity 3000 and
        // totalDrain 123.4.
        doAssert(1 == powerLines.size(), lines);
        String pwsLine = powerLines.get(0);
        int idx = pwsLine.indexOf(pattern);
        idx += pattern.length();
        // When no comma follows, indexOf gives -1, so idxAfterCom becomes 0 and fails the assert
        // below.
        int idxAfterCom = pwsLine.indexOf(',', idx) + 1;
        doAssert(idxAfterCom > idx, pwsLine);
        int idxNextCom = pwsLine.indexOf(',', idxAfterCom);
        doAssert(idxNextCom > idxAfterCom, pwsLine);
        double totalDrain = Double.parseDouble(pwsLine.substring(idxAfterCom, idxNextCom));
        double aggregatedDrain = 0, restDrain = 0;
        double maxCapacity = Funcs.parseIntAsDouble(pwsLine.substring(idx, idxAfterCom - 1));
        Logger.TracedTag.BATTERY.trace("totalDrain=", totalDrain, " maxCapacity=", maxCapacity, " from: '", pwsLine, "'");

        pattern = PWI;
        powerLines = grep(lines, pattern);

        // Keys are a RecycledInt for uid lines and the type string for every other kept line. WiFi
        // drain is counted in aggregatedDrain but kept out of this map.
        Map<Object, RecycledDouble> data = curStats.getData();
        for (String line : powerLines) {
            // Line shape "<x>,<uid>,l,pwi,<type>,<drain>". Example: "9,10023,l,pwi,uid,1.5" gives
            // type "uid" and drain 1.5.
            int idxOrig = line.indexOf(pattern);
            idx = idxOrig + pattern.length();
            idxAfterCom = line.indexOf(',', idx);
            doAssert(idxAfterCom > idx, line);
            String type = line.substring(idx, idxAfterCom);
            // Everything after the type's comma is parsed as the drain, so the drain must be the
            // last field.
            double drain = Double.parseDouble(line.substring(1 + idxAfterCom));
            aggregatedDrain += drain;
            Object key;
            if ("uid".equals(type)) {
                // The uid lies between the first comma and the pattern. In "9,10023,l,pwi,uid,1.5"
                // that is substring(2, 7), which is "10023".
                int firstCom = 1 + line.indexOf(',');
                doAssert(firstCom < idx, line);
                key = RecycledInt.recycle(Integer.parseInt(line.substring(firstCom, idxOrig)));
            } else {
                key = null;
                if ("scrn".equals(type)) {
                    curStats.setScreenDrain(drain);
                    key = type;
                } else if ("wifi".equals(type)) {
                    curStats.setWiFiDrain(drain);
                } else if ("cell".equals(type) || "idle".equals(type) || "blue".equals(type)) {
                    restDrain += drain;
                    key = type;
                } else {
                    Logger.w("Unhandled type " + type + " caused battery drain of " + drain);
                    restDrain += drain;
                    key = type;
                }
            }

            if (null == key) {
                Logger.TracedTag.BATTERY.trace(type, " drained (but not included in the map) ", drain, " (from: '", line, "')");
                continue;
            }

            RecycledDouble rDrain = RecycledDouble.recycle(drain);
            Logger.TracedTag.BATTERY.trace(key.toString(), " drained ", rDrain, " (from: '", line, "')");
            data.put(key, rDrain);
        }

        // Leaked drain is the part of the total not covered by the per-line drains. It is only
        // logged.
        double delta = totalDrain - aggregatedDrain;
        if (delta > 0 && aggregatedDrain > 0) {
            Logger.TracedTag.BATTERY.trace("Leaked drain of " + delta);
        }

        // A total above 100 cannot be a percentage, so the values are treated as mAh.
        if (totalDrain > 100) {
            setDrainUnit(DrainUnit.MAH);
        }

        // Order matters here. The three delta maps must be filled before normalizeToPercents
        // scales them all. mStats must still hold the previous snapshot, because the caller
        // replaces it only after this method returns.
        curStats.calculateDeltas(mStats, this);
        curStats.updateWifiDeltas(lines, mStats, this);
        // Without a history (its dump failed) no screen drain is attributed.
        if (history != null) {
            correctOwingToScreen(curStats, history);
        }
        return curStats.normalizeToPercents(drainUnit, maxCapacity);
    }

    private void correctOwingToScreen(DrainStatistics newStats, List<String> history) {
        mTopAppHistory.calculateScreenDrains(history, newStats, mStats, mPackageMapperUidNameMapper);
    }

    private static void logOutput(List<String> lines, String... command) {
        Logger.TracedTag.BATTERY.trace("Output of: ", command);
        int idx = 0;
        for (String line : lines) {
            Logger.TracedTag.BATTERY.trace(Integer.toString(idx++), ": ", line);
        }
        Logger.TracedTag.BATTERY.trace("End of the output of: ", command);
    }

    private static RecycledInt getUidAsRecycledInt(String[] parts) {
        return RecycledInt.recycle(getUidAsInt(parts));
    }

    private static int getUidAsInt(String[] parts) {
        return Integer.parseInt(parts[1]);
    }

    private static void purgeMapIntDouble(Map<RecycledInt, RecycledDouble> map) {
        PurgeMap.purgeMapIntDouble(map);
    }

    private static void purgeValuesOfMapAnyDouble(Map<? extends Object, RecycledDouble> map) {
        PurgeMap.purgeValuesOfMapAnyDouble(map);
    }

    private static void purgeMapMayRecycleDouble(Map<Object, RecycledDouble> map) {
        PurgeMap.purgeMapMayRecycleDouble(map);
    }

    private static class BatteryStateSetter implements IBatteryStateRestorer {

        private final String mProperty;
        private final String mValue;

        /**
         * Exactly one matching line is required, otherwise the result is null. Example: "  AC
         * powered: false" becomes lowercase, loses "ac powered:", trims to "false" and yields
         * value "0".
         */
        static BatteryStateSetter extractBoolFromDumpsys(List<String> dumpsysResult, String pattern, String property) {
            List<String> filtered = grepIgnoreCase(dumpsysResult, pattern, true);
            BatteryStateSetter result = null;
            if (filtered.isEmpty()) {
                Logger.w("dumpsys battery does not contain a line with substring '" + pattern + "'");
            } else if (filtered.size() > 1) {
                Logger.w("dumpsys battery contains " + filtered.size() + " lines with substring '" + pattern + "'");
            } else {
                String s = pattern.toLowerCase();
                String line = filtered.get(0).replace(s, "");
                line = line.trim();
                if ("true".equals(line)) {
                    result = new BatteryStateSetter(property, "1");
                } else if ("false".equals(line)) {
                    result = new BatteryStateSetter(property, "0");
                } else {
                    Logger.w("dumpsys battery contains a line with substring '" + s + "' whose value '" + line + "' cannot be parsed as a Boolean value");
                }
            }
            return result;
        }

        BatteryStateSetter(String property, String value) {
            mProperty = property;
            mValue = value;
        }

        /**
         * Returns false when no service name is known or the command fails.
         */
        @Override
        public boolean restore(final String batteryServiceName) {
            boolean restored = false;
            if (null != batteryServiceName) {
                try {
                    executeAdbCommandInDefaultLocation("dumpsys", batteryServiceName, "set", mProperty, mValue);
                    restored = true;
                } catch (IOException e) {
                    Logger.e("Failed to dumpsys battery set " + mProperty + " " + mValue);
                }
            }
            return restored;
        }
    }

    private interface IBatteryStateRestorer {
        boolean restore(final String batteryServiceName);
    }

    private static class DrainStatistics implements IPurgeableType {
        /**
         * Fixed weights used to share WiFi drain among uids by their activity.
         */
        private static final IBatteryUsageConsts USAGE_CONSTS = new DrainStatistics.IBatteryUsageConsts() {

            @Override
            public double getWifiLockOnConst() {
                return 5e-9;
            }

            @Override
            public double getWifiScanConst() {
                return 15e-9;
            }

            @Override
            public double getWifiSendBytesConst() {
                return 0.45;
            }

            @Override
            public double getWifiRcvBytesConst() {
                return 0.25;
            }

            @Override
            public double getPacketLoadConst() {
                return 0.05;
            }
        };
        /**
         * Wall-clock time when the snapshot was created. It serves as an interval bound in screen
         * attribution.
         */
        private final long timestamp = System.currentTimeMillis();
        private final Map<Object, RecycledDouble> mData = new HashMap<Object, RecycledDouble>();
        private final Map<RecycledInt, RecycledDouble> lockOnCache = new HashMap<RecycledInt, RecycledDouble>();
        private final Map<RecycledInt, RecycledDouble> scanCache = new HashMap<RecycledInt, RecycledDouble>();
        private final Map<RecycledInt, RecycledDouble> sendBytesCache = new HashMap<RecycledInt, RecycledDouble>();
        private final Map<RecycledInt, RecycledDouble> rcvBytesCache = new HashMap<RecycledInt, RecycledDouble>();
        private final Map<RecycledInt, RecycledDouble> sendPacketsCache = new HashMap<RecycledInt, RecycledDouble>();
        private final Map<RecycledInt, RecycledDouble> rcvPacketsCache = new HashMap<RecycledInt, RecycledDouble>();
        private double totalLockOns = 0;
        private double totalScans = 0;
        private double totalRcvPackets = 0;
        private double totalSentPackets = 0;
        private double totalRcvBytes = 0;
        private double totalSentBytes = 0;
        private double mWiFiDrain = 0;
        private double mScreenDrain = 0;
        private Map<Object, RecycledDouble> mTotalDeltas = new HashMap<Object, RecycledDouble>();
        private Map<Object, RecycledDouble> mWifiDeltas = new HashMap<Object, RecycledDouble>();
        private Map<Object, RecycledDouble> mScreenDeltas = new HashMap<Object, RecycledDouble>();

        public DrainStatistics() {
        }

        private Map<Object, RecycledDouble> getData() {
            return mData;
        }

        public Map<Object, RecycledDouble> getDeltas() {
            return mTotalDeltas;
        }

        @Override
        public void purge() {
            purgeMapIntDouble(scanCache);
            purgeMapIntDouble(lockOnCache);
            purgeMapIntDouble(rcvPacketsCache);
            purgeMapIntDouble(sendPacketsCache);
            purgeMapIntDouble(rcvBytesCache);
            purgeMapIntDouble(sendBytesCache);
            purgeMapMayRecycleDouble(mData);
            purgeValuesOfMapAnyDouble(mTotalDeltas);
            purgeValuesOfMapAnyDouble(mWifiDeltas);
            purgeValuesOfMapAnyDouble(mScreenDeltas);
        }

        public long getTimestamp() {
            return timestamp;
        }

        public DrainStatistics normalizeToPercents(DrainUnit drainUnit, double maxCapacity) {
            // Scaling happens only for mAh with a known capacity. Example: capacity 3000 and delta
            // 15 give 0.5 percent. With capacity 0 the raw values are kept.
            if (drainUnit == DrainUnit.MAH && maxCapacity > 0) {
                double normalCoef = 100.0 / maxCapacity;
                normalizeMapToPercents(normalCoef, mTotalDeltas);
                normalizeMapToPercents(normalCoef, mWifiDeltas);
                normalizeMapToPercents(normalCoef, mScreenDeltas);
            }
            return this;
        }

        private static void normalizeMapToPercents(double normalCoef, Map<?, RecycledDouble> deltas) {
            for (RecycledDouble val : deltas.values()) {
                val.multiply(normalCoef);
            }
        }

        private void setScreenDrain(double screenDrain) {
            mScreenDrain = screenDrain;
        }

        public double getScreenDrain() {
            return mScreenDrain;
        }

        public void setWiFiDrain(double wifiDrain) {
            mWiFiDrain = wifiDrain;
        }

        public void incrementScreenDeltaOf(Object uid, double deltaParticular, String packageName) {
            sIncrementValueOf(uid, deltaParticular, packageName, "screen", mScreenDeltas);
        }

        /**
         * Non-positive contributions are dropped, and negative ones are logged. The first
         * contribution creates the entry; later ones add to it.
         */
        private static <K> void sIncrementValueOf(K uid, double deltaParticular, String packageName, String component, Map<K, RecycledDouble> data) {
            if (deltaParticular <= 0) {
                if (deltaParticular < 0) {
                    Logger.w("How comes that the drain of " + component + " for uid=" + uid + " has decreased by " + (-deltaParticular));
                }
                return;
            }
            final RecycledDouble drain = data.get(uid);
            if (null == drain) {
                data.put(uid, RecycledDouble.recycle(deltaParticular));
                RecycledStringBuilder rsb = RecycledStringBuilder.recycle();
                StringBuilder sb = rsb.get();
                sb.append("uid=").append(uid);
                if (null != packageName) {
                    sb.append(" (").append(packageName).append(')');
                }
                sb.append(" has caused ").append(component).append("'s drain of ").append(deltaParticular);
                Logger.TracedTag.BATTERY.trace(sb.toString());
                rsb.purge();
            } else {
                drain.plus(deltaParticular);
                Logger.TracedTag.BATTERY.trace(component, " increases ", uid, "'s drain by ", deltaParticular, " to ", drain);
            }
        }

        public void putDeltasWithPackageNames(MonitorData result, PackageUidNameMapper png) {
            putParticularDeltasWithPackageNames(result, png, mTotalDeltas, "rest:");
            putParticularDeltasWithPackageNames(result, png, mWifiDeltas, "wifi:");
            putParticularDeltasWithPackageNames(result, png, mScreenDeltas, "screen:");
        }

        /**
         * Each label is the prefix plus the package name. When the key has no package name, the
         * raw key is used instead, such as "rest:scrn" or "rest:10023".
         */
        private static void putParticularDeltasWithPackageNames(MonitorData result, PackageUidNameMapper png, final Map<? extends Object, RecycledDouble> deltas, final String prefix) {
            RecycledStringBuilder rsb = RecycledStringBuilder.recycle(prefix);
            final int initialLen = prefix.length();
            final StringBuilder sb = rsb.get();
            for (Map.Entry<? extends Object, RecycledDouble> entry : deltas.entrySet()) {
                final String packageName = png.getPackageName(entry.getKey());
                if (null == packageName) {
                    sb.append(entry.getKey());
                } else {
                    sb.append(packageName);
                }
                result.addData(sb.toString(), entry.getValue().get());
                Logger.TracedTag.BATTERY.trace("Delta for ", sb.toString(), " = ", entry.getValue(), " // UID=", entry.getKey());
                rsb.deleteEnd(initialLen);
            }
            rsb.purge();
        }

        public Map<Object, RecycledDouble> calculateDeltas(DrainStatistics prev, IAssertor assertor) {
            return mTotalDeltas = sumUp(mData, prev.getData(), COEF_FOR_DELTAS, assertor);
        }

        public void updateWifiDeltas(List<String> lines, DrainStatistics prevStats, IAssertor assertor) {
            double wifiDelta = mWiFiDrain - prevStats.mWiFiDrain;
            Logger.TracedTag.BATTERY.trace("WiFi delta=", wifiDelta, " //", mWiFiDrain, "-", prevStats.mWiFiDrain);
            if (wifiDelta <= 0) {
                return;
            }
            // Caches and totals are filled only when WiFi drain grew. If the previous snapshot
            // skipped this step, its caches are empty and its totals are 0, so the whole
            // cumulative counters count as the delta.
            calculateWifiUses(lines);
            Map<RecycledInt, RecycledDouble> lockOnCacheDelta = sumUp(lockOnCache, prevStats.lockOnCache, COEF_FOR_DELTAS, assertor);
            Map<RecycledInt, RecycledDouble> scanCacheDelta = sumUp(scanCache, prevStats.scanCache, COEF_FOR_DELTAS, assertor);
            Map<RecycledInt, RecycledDouble> sendBytesCacheDelta = sumUp(sendBytesCache, prevStats.sendBytesCache, COEF_FOR_DELTAS, assertor);
            Map<RecycledInt, RecycledDouble> rcvBytesCacheDelta = sumUp(rcvBytesCache, prevStats.rcvBytesCache, COEF_FOR_DELTAS, assertor);
            Map<RecycledInt, RecycledDouble> sendPacketsCacheDelta = sumUp(sendPacketsCache, prevStats.sendPacketsCache, COEF_FOR_DELTAS, assertor);
            Map<RecycledInt, RecycledDouble> rcvPacketsCacheDelta = sumUp(rcvPacketsCache, prevStats.rcvPacketsCache, COEF_FOR_DELTAS, assertor);

            IBatteryUsageConsts consts = getUsageConsts();
            double scanConst = consts.getWifiScanConst();
            double lockOnConst = consts.getWifiLockOnConst();
            double sendBytesConst = consts.getWifiSendBytesConst();
            double rcvBytesConst = consts.getWifiRcvBytesConst();
            double sendPacketsConst = consts.getPacketLoadConst();
            // Sent and received packets share the same packet-load weight.
            double rcvPacketsConst = consts.getPacketLoadConst();

            // This is the weighted WiFi activity since the previous snapshot. The constants act
            // only as relative weights: scaling them all by one factor leaves every uid's share
            // unchanged.
            double total = (totalLockOns - prevStats.totalLockOns) * lockOnConst + (totalScans - prevStats.totalScans) * scanConst + (totalSentBytes - prevStats.totalSentBytes) * sendBytesConst + (totalSentPackets - prevStats.totalSentPackets) * sendPacketsConst + (totalRcvBytes - prevStats.totalRcvBytes) * rcvBytesConst + (totalRcvPackets - prevStats.totalRcvPackets) * rcvPacketsConst;

            if (total > 0) {
                // The WiFi drain delta is split in proportion to weighted activity. Example:
                // wifiDelta 2.0 with only 1000 sent bytes gives total 450. A uid that sent 400
                // bytes then gets 400 * 0.45 * 2.0 / 450 = 0.8.
                double ratio = wifiDelta / total;

                addWifiDrain(ratio, lockOnCacheDelta, lockOnConst, "WiFi-lock-on");
                addWifiDrain(ratio, scanCacheDelta, scanConst, "WiFi-scan");
                addWifiDrain(ratio, sendBytesCacheDelta, sendBytesConst, "WiFi-bytes-trans");
                addWifiDrain(ratio, sendPacketsCacheDelta, sendPacketsConst, "WiFi-packets-trans");
                addWifiDrain(ratio, rcvBytesCacheDelta, rcvBytesConst, "WiFi-bytes-rcv");
                addWifiDrain(ratio, rcvPacketsCacheDelta, rcvPacketsConst, "WiFi-packets-rcv");
            }

            purgeValuesOfMapAnyDouble(scanCacheDelta);
            purgeValuesOfMapAnyDouble(lockOnCacheDelta);
            purgeValuesOfMapAnyDouble(rcvPacketsCacheDelta);
            purgeValuesOfMapAnyDouble(sendPacketsCacheDelta);
            purgeValuesOfMapAnyDouble(rcvBytesCacheDelta);
            purgeValuesOfMapAnyDouble(sendBytesCacheDelta);
        }

        private void addWifiDrain(double ratio, Map<RecycledInt, RecycledDouble> wifiDeltas, double constant, String component) {
            double multiplier = constant * ratio;
            if (multiplier <= 0) {
                return;
            }
            final Map<Object, RecycledDouble> totalDeltas = mWifiDeltas;
            for (Map.Entry<RecycledInt, RecycledDouble> cacheEntry : wifiDeltas.entrySet()) {
                double addedValue = cacheEntry.getValue().get() * multiplier;
                sIncrementValueOf(cacheEntry.getKey(), addedValue, null, component, totalDeltas);
            }
        }

        /**
         * Returns a new map of m1 + coefficient * m2 per key of m1. Keys found only in m2 are
         * dropped. The assert requires that no key disappears between snapshots. Example with
         * coefficient -1: cur 5.0 and prev 3.0 give 2.0, traced as "For 10023: 5.0-1.0*3.0=2.0".
         * The caller owns the returned values and must purge them.
         */
        private static <K> Map<K, RecycledDouble> sumUp(Map<K, RecycledDouble> m1, Map<K, RecycledDouble> m2, Double coefficient, IAssertor assertor) {
            assertor.doAssert(m1.size() >= m2.size(), m1.entrySet(), " <-vs-> ", m2.entrySet());
            Map<K, RecycledDouble> result = new HashMap<K, RecycledDouble>();
            final RecycledStringBuilder rsb = RecycledStringBuilder.recycle("For ");
            final StringBuilder sb = rsb.get();
            final int initialLen = sb.length();
            for (Map.Entry<K, RecycledDouble> cur : m1.entrySet()) {
                RecycledDouble prevValue = m2.get(cur.getKey());
                RecycledDouble curValue = cur.getValue();
                RecycledDouble sum = curValue.recycleSumWith(prevValue, coefficient);
                result.put(cur.getKey(), sum);
                sb.append(cur.getKey()).append(": ").append(curValue);
                if (null != prevValue) {
                    if (coefficient >= 0) {
                        sb.append('+');
                    }
                    sb.append(coefficient).append('*').append(prevValue);
                }
                Logger.TracedTag.BATTERY.trace(sb.append('=').append(sum).toString());
                rsb.deleteEnd(initialLen);
            }
            rsb.purge();
            return result;
        }

        private void calculateWifiUses(List<String> lines) {
            if (mWiFiDrain <= 0) {
                return;
            }
            List<String> wfl = grep(lines, WFL);
            for (String s : wfl) {
                // The uid is always read from the second comma field. The counters are read at
                // fixed offsets from the "wfl" or "nt" token.
                String[] parts = s.split(",");
                int idx = findIndex(parts, "wfl");
                int uid = getUidAsInt(parts);
                double value = Funcs.parseIntAsDouble(parts[1 + idx]);
                if (value > 0) {
                    remember(value, uid, lockOnCache);
                    totalLockOns += value;
                }
                value = Funcs.parseIntAsDouble(parts[2 + idx]);
                if (value > 0) {
                    remember(value, uid, scanCache);
                    totalScans += value;
                }
            }
            List<String> nt = grep(lines, NT);
            for (String s : nt) {
                String[] parts = s.split(",");
                int idx = findIndex(parts, "nt");
                int uid = getUidAsInt(parts);
                double value;
                // Offsets from "nt": +3 received bytes, +4 sent bytes, +7 received packets, +8
                // sent packets. Only positive values are kept.
                value = Funcs.parseIntAsDouble(parts[4 + idx]);
                if (value > 0) {
                    remember(value, uid, sendBytesCache);
                    totalSentBytes += value;
                }
                value = Funcs.parseIntAsDouble(parts[3 + idx]);
                if (value > 0) {
                    remember(value, uid, rcvBytesCache);
                    totalRcvBytes += value;
                }
                value = Funcs.parseIntAsDouble(parts[8 + idx]);
                if (value > 0) {
                    remember(value, uid, sendPacketsCache);
                    totalSentPackets += value;
                }
                value = Funcs.parseIntAsDouble(parts[7 + idx]);
                if (value > 0) {
                    remember(value, uid, rcvPacketsCache);
                    totalRcvPackets += value;
                }
            }
        }

        /**
         * A later line for the same uid replaces the cached value, while the totals still add both
         * lines.
         */
        private static void remember(double value, int uid, Map<RecycledInt, RecycledDouble> cache) {
            cache.put(RecycledInt.recycle(uid), RecycledDouble.recycle(value));
        }

        private IBatteryUsageConsts getUsageConsts() {
            return USAGE_CONSTS;
        }

        private interface IBatteryUsageConsts {
            double getWifiScanConst();

            double getWifiLockOnConst();

            double getWifiSendBytesConst();

            double getWifiRcvBytesConst();

            double getPacketLoadConst();
        }
    }

    /**
     * Throws NoSuchElementException listing all elements when none matches.
     */
    private static int findIndex(String[] elements, String element) {
        int idx = 0;
        for (String el : elements) {
            if (element.equals(el)) {
                return idx;
            }
            ++idx;
        }
        final RecycledStringBuilder rsb = RecycledStringBuilder.recycle("There is no element '");
        final StringBuilder sb = rsb.get();
        sb.append(element).append("' in [");
        join(sb, elements, ", ").append(']');
        final String msg = sb.toString();
        rsb.purge();
        throw new NoSuchElementException(msg);
    }

    private static StringBuilder join(StringBuilder sb, Object[] pb, String delimiter) {
        String delim = "";
        for (Object arg : pb) {
            sb.append(delim).append(arg);
            delim = delimiter;
        }
        return sb;
    }

    /**
     * Case-sensitive substring match that keeps line order.
     */
    private static List<String> grep(Iterable<String> lines, final String substring) {
        final List<String> filtered = new LinkedList<String>();
        for (String l : lines) {
            if (l.contains(substring)) {
                filtered.add(l);
            }
        }
        return filtered;
    }

    /**
     * With outputToLowerCase, the lowercased lines are returned instead of the originals.
     */
    private static List<String> grepIgnoreCase(Iterable<String> lines, final String substring, boolean outputToLowerCase) {
        final List<String> filtered = new LinkedList<String>();
        final String s = substring.toLowerCase();
        for (String l : lines) {
            String lLower = l.toLowerCase();
            if (lLower.contains(s)) {
                filtered.add(outputToLowerCase ? lLower : l);
            }
        }
        return filtered;
    }

    private boolean isBatteryMonitored() {
        return isBatteryBeingMonitored.get();
    }

    private static List<String> executeAdbCommandInDefaultLocation(final String... commands) throws IOException {
        return ShellExecutor.getInstance().executeAdbCommandInDefaultLocation(commands).get();
    }

    private void setDrainUnit(DrainUnit drainUnit) {
        this.drainUnit = drainUnit;
    }

    /**
     * Restorers run before the battery service reset. Any Throwable is only logged, and the
     * monitoring flag is always cleared.
     */
    private void stopMonitoringBatteryPrivate() {
        try {
            if (null != mTopAppHistory) {
                mTopAppHistory.stop();
            }
            for (IBatteryStateRestorer r : mBatteryStateRestorers) {
                r.restore(batteryServiceName);
            }
            if (null != batteryServiceName) {
                executeAdbCommandInDefaultLocation("dumpsys", batteryServiceName, "reset");
            }
        } catch (Throwable e) {
            Logger.e("Failed to restore the device state after monitoring its battery");
        } finally {
            isBatteryBeingMonitored.set(false);
            mBatteryStateRestorers.clear();
        }
    }

    /**
     * Any SDK at or below 18 is refused once and stays refused.
     */
    private void checkWetherBatteryMonitoringAllowed() {
        final String prev = nonMonitoringReason.get();
        if (null == prev) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                nonMonitoringReason.compareAndSet(null, "");
            } else {
                RecycledStringBuilder rsb = RecycledStringBuilder.recycle("Battery monitoring is not supported in SDK#");
                try {
                    forbidBatteryMonitoring(rsb.get().append(Build.VERSION.SDK_INT).toString(), null, true);
                } finally {
                    rsb.purge();
                }
            }
        }
        if (!nonMonitoringReason.get().isEmpty()) {
            forbidBatteryMonitoring(nonMonitoringReason.get(), null, true);
        }
    }

    /**
     * Only the first reason is kept: it replaces null or "" only. With doThrow,
     * IllegalStateException is thrown, wrapping e when one is given.
     */
    private void forbidBatteryMonitoring(final String msg, final Exception e, final boolean doThrow) {
        final String prev = nonMonitoringReason.get();
        if (null == prev || prev.isEmpty()) {
            nonMonitoringReason.compareAndSet(prev, msg);
        }
        if (null == e) {
            Logger.e(msg);
            if (doThrow) {
                throw new IllegalStateException(msg);
            }
        }
        Logger.e(msg, e);
        if (doThrow) {
            throw new IllegalStateException(msg, e);
        }
    }

    private void onAssertionFailure(final AssertorException ae, final boolean doThrow) {
        stopMonitoringBatteryPrivate();
        forbidBatteryMonitoring("Stoped battery monitoring due to an assertion failure", ae, doThrow);
    }

    /**
     * Returns the first option matching a line of "dumpsys -l", in listing order. Returns null
     * when none matches.
     */
    private String detectServiceName(String... options) throws IOException {
        List<String> services = executeAdbCommandInDefaultLocation("dumpsys", "-l");

        for (String serviceName : services) {
            for (String s : options) {
                if (s.equals(serviceName.trim())) {
                    return s;
                }
            }
        }
        RecycledStringBuilder sbr = RecycledStringBuilder.recycle();
        Logger.join(sbr.get(), options, "", ", ");
        Logger.e("None of the following services is supported by the device: ", sbr);
        sbr.purge();
        return null;
    }

    private enum DrainUnit {PERCENT, MAH}

    private interface IPackageNameGetter {
        String getPackageName(Object uid);

        RecycledInt getPackageUid(final String packageName);
    }

    private class PackageUidNameMapper implements IPackageNameGetter {

        private Map<String, RecycledInt> mPackageMapper = new HashMap<String, RecycledInt>();
        private Map<RecycledInt, String> mPackageBackMapper = new HashMap<RecycledInt, String>();

        /**
         * Lines look like "<x>,<y>,i,uid,<uid>,<package>". Package names seen before are skipped,
         * so the first uid seen for a package wins. An assert failure midway leaves the lines
         * before it in place.
         */
        void updatePackageMapper(List<String> lines) {
            final String uidPattern = ",i,uid,";
            List<String> uidLines = grep(lines, uidPattern);
            String prevPackageName;
            // Both maps are guarded by the lock on mPackageMapper.
            synchronized (mPackageMapper) {
                for (String line : uidLines) {
                    int idx1 = line.indexOf(uidPattern);
                    doAssert(idx1 > 0, line);
                    idx1 += uidPattern.length();
                    int idx2 = line.indexOf(',', idx1);
                    doAssert(idx2 > idx1, line);
                    String packageName = line.substring(1 + idx2);
                    if (!mPackageMapper.containsKey(packageName)) {
                        int uid = Integer.parseInt(line.substring(idx1, idx2));
                        doAssert(uid >= 0, line);
                        RecycledInt uidR = RecycledInt.recycle(uid);
                        Logger.TracedTag.BATTERY.trace("UID=", uidR, ": ", packageName);
                        mPackageMapper.put(packageName, uidR);
                        prevPackageName = mPackageBackMapper.get(uidR);
                        if (null == prevPackageName) {
                            mPackageBackMapper.put(uidR, packageName);
                        } else {
                            // When several packages share one uid, the reverse map keeps the
                            // shortest name. On a tie the earlier name stays.
                            if (packageName.length() < prevPackageName.length()) {
                                mPackageBackMapper.put(uidR, packageName);
                                Logger.TracedTag.BATTERY.trace("UID=", uidR, "'s package name ", packageName, " is shorter than ", prevPackageName);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public RecycledInt getPackageUid(final String packageName) {
            synchronized (mPackageMapper) {
                return mPackageMapper.get(packageName);
            }
        }

        @Override
        public String getPackageName(final Object uid) {
            synchronized (mPackageMapper) {
                return mPackageBackMapper.get(uid);
            }
        }
    }

    private class TopAppHistory {

        private final long mInitialTimestamp;
        /**
         * Top apps with their start times, in the order they appeared in the history. Slots before
         * mLatestIndex are null once consumed.
         */
        private final List<RecycledStringWithLong> mLatest = new ArrayList<RecycledStringWithLong>();
        /**
         * Number of "+top=" lines already turned into entries. It assumes each history dump
         * repeats the earlier lines in the same order.
         */
        private int mScannedLines = 0;
        private int mLatestIndex = 0;

        public TopAppHistory() {
            mInitialTimestamp = Time.getTimeMilliSec();
        }

        public void stop() {
        }

        public void sleepWhileNotPassed(long timeMs) {
            final long sleepTime = timeMs - mTopAppHistory.getPeriodSinceStart();
            if (sleepTime > 0) {
                SleepingBeauty.sleep(sleepTime);
            }
        }

        private long getPeriodSinceStart() {
            return Time.getTimeMilliSec() - mInitialTimestamp;
        }

        public List<String> dumpsysHistory() {
            List<String> history;

            try {
                history = executeAdbCommandInDefaultLocation("dumpsys", "batterystats", "--history");
            } catch (IOException e) {
                Logger.e("An exception occurred while executing dumpsys batterystats --history");
                history = null;
            }
            return history;
        }

        public void calculateScreenDrains(List<String> history, DrainStatistics curStats, DrainStatistics prevStats, IPackageNameGetter png) {
            final double screenDelta = curStats.getScreenDrain() - prevStats.getScreenDrain();
            if (screenDelta <= 0) {
                if (screenDelta < 0) {
                    Logger.w("How comes that the sceen drain is negative (" + screenDelta + ")?");
                }
                return;
            }
            updateTopStats(history);
            final long till = curStats.getTimestamp(), since = prevStats.getTimestamp();
            long prevStartTime, curStartTime;
            prevStartTime = since;
            final int prevLatestIndex = mLatestIndex;
            RecycledStringWithLong latest = mLatest.get(prevLatestIndex);
            // Screen drain per millisecond over this snapshot interval. Example: a delta of 3.0
            // over 60000 ms gives 0.00005, so an app on top for 20000 ms gets 1.0.
            final double ratio = screenDelta / (till - since);
            Logger.TracedTag.BATTERY.trace("Searching for top apps between ", since, ", ", till, "]");
            // Entries starting at or after till end the walk. Entries at or before since are
            // skipped, but the last of them is still the app on top when the interval begins.
            while (mLatestIndex < mLatest.size()) {
                RecycledStringWithLong current = mLatest.get(mLatestIndex);
                curStartTime = current.getTimestamp();
                if (curStartTime >= till) {
                    Logger.TracedTag.BATTERY.trace("Breaking on: ", current);
                    break;
                }
                if (curStartTime > since) {
                    long durationMs = curStartTime - prevStartTime;
                    Logger.TracedTag.BATTERY.trace("Taking ", durationMs, "ms into account: ", current);
                    updateDuration(latest.getValue(), durationMs, curStats, png, ratio);
                } else {
                    Logger.TracedTag.BATTERY.trace("Skipping: ", current);
                }
                prevStartTime = Math.max(curStartTime, since);
                latest = current;
                ++mLatestIndex;
            }
            // The index backs off to the last entry seen, because that app may still be on top at
            // the next interval. Only entries before it are purged and set to null below.
            mLatestIndex = Math.max(mLatestIndex - 1, 0);
            prevStartTime = Math.max(prevStartTime, since);
            // The tail from the last switch up to till goes to the app still on top.
            if (till > prevStartTime) {
                long durationMs = till - prevStartTime;
                Logger.TracedTag.BATTERY.trace("Taking ", durationMs, "ms into account: ", latest);
                updateDuration(latest.getValue(), durationMs, curStats, png, ratio);
            }
            for (int i = prevLatestIndex; i < mLatestIndex; ++i) {
                mLatest.get(i).purge();
                mLatest.set(i, null);
            }
        }

        private void updateDuration(String packageName, long duration, DrainStatistics stats, IPackageNameGetter png, double ratio) {
            if (duration <= 0) {
                if (duration < 0) {
                    Logger.w("How comes that duration is negative (" + duration + ")?");
                }
                return;
            }
            double contribution = ratio * duration;
            RecycledInt uid = png.getPackageUid(packageName);
            if (null == uid) {
                Logger.e("Unknown package name ", packageName);
            } else {
                stats.incrementScreenDeltaOf(uid, contribution, packageName);
            }
        }

        private void updateTopStats(List<String> history) {
            // The first call seeds the list with the app that was on top at the start. It must
            // find exactly one " top=" line, and credits that app from mInitialTimestamp.
            if (mLatest.isEmpty()) {
                List<String> pureTopLines = grep(history, " top=");
                logOutput(pureTopLines, "filtered lines with ' top='");
                doAssert(1 == pureTopLines.size(), history);
                String packageName = extractCurrentApp(pureTopLines, " top=");
                mLatest.add(RecycledStringWithLong.recycle(packageName, mInitialTimestamp));
            }

            List<String> topPlus = grep(history, "+top=");

            if (!(topPlus.size() > mScannedLines)) {
                return;
            }
            long offsetMs, startTime;
            // Only lines not scanned before are read, starting at index mScannedLines.
            ListIterator<String> it = topPlus.listIterator(mScannedLines);
            while (it.hasNext()) {
                String line = it.next();
                offsetMs = extractTimeInMs(line);
                // History offsets count from the stats reset, so they are added to
                // mInitialTimestamp.
                startTime = offsetMs + mInitialTimestamp;
                final String packageName = extractAppFromLine(line, "+top=");
                RecycledStringWithLong newTop = RecycledStringWithLong.recycle(packageName, startTime);
                mLatest.add(newTop);
                Logger.d("Scanned top app: ", newTop);
                ++mScannedLines;
            }
        }

        private String extractCurrentApp(List<String> topLines, String pattern) {
            if (topLines.isEmpty() || null == pattern) {
                return null;
            }
            String lastTopLine = topLines.get(topLines.size() - 1);
            return extractAppFromLine(lastTopLine, pattern);
        }

        /**
         * Takes the text between the first :" and the next quote after the last occurrence of the
         * pattern. Example: +top=X:"a.b" gives "a.b".
         */
        private String extractAppFromLine(String line, String pattern) {
            int idxL = line.lastIndexOf(pattern);
            doAssert(idxL > 0, line);
            idxL += pattern.length();
            int idx = line.indexOf(":\"", idxL);
            doAssert(idx > idxL, line);
            idx = idx + ":\"".length();
            int idxEnd = line.indexOf('"', idx);
            doAssert(idxEnd > idx, line);
            String topApp = line.substring(idx, idxEnd);
            return topApp;
        }

        /**
         * Parses the offset after the first '+' in the line, so the offset must come before
         * "+top=". Example: "+1m02s345ms" gives 60000 + 2000 + 345 = 62345. An 'm' followed by 's'
         * means milliseconds; a bare 'm' means minutes. Parsing stops at whitespace or any other
         * non-letter. An unknown unit letter throws RuntimeException, and the result must be above
         * 0.
         */
        private long extractTimeInMs(String line) {
            int idx = line.indexOf('+');
            long durationMs = 0;
            doAssert(idx >= 0, line);
            ++idx;
            long number = 0;
            char c;
            TimeUnit unit;
            for (; idx < line.length(); ++idx) {
                c = line.charAt(idx);
                if (Character.isDigit(c)) {
                    number = 10 * number + c - '0';
                } else if (Character.isAlphabetic(c)) {
                    switch (c) {
                        case 'm': {
                            if (line.charAt(idx + 1) == 's') {
                                unit = TimeUnit.MILLISECONDS;
                                ++idx;
                            } else {
                                unit = TimeUnit.MINUTES;
                            }
                        }
                        break;
                        case 's':
                            unit = TimeUnit.SECONDS;
                            break;
                        case 'h':
                            unit = TimeUnit.HOURS;
                            break;
                        case 'd':
                            unit = TimeUnit.DAYS;
                            break;
                        default:
                            String msg = "Cannot parse duration from line: " + line;
                            Logger.e(msg);
                            throw new RuntimeException(msg);
                    }
                    durationMs += unit.toMillis(number);
                    number = 0;
                } else {
                    if (!Character.isWhitespace(c)) {
                        Logger.w("Cannot parse time offset from '" + line + "' because of character ASCII=" + (int) c);
                    }
                    break;
                }
            }
            Logger.TracedTag.BATTERY.trace("Extracted ", durationMs, "ms from: ", line);
            doAssert(durationMs > 0, line);
            return durationMs;
        }
    }

}
