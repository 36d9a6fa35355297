/*
 * Samples an Android device's battery drain over adb while a test runs, and reports how much of
 * each drain delta belongs to which application. startBatteryMonitor checks the SDK, finds the
 * battery service, records the plug states as restorers, sets USB and AC to 0 through dumpsys,
 * resets batterystats and takes a baseline probe. Each later probe parses the batterystats checkin
 * dump into a new DrainStatistics and subtracts the previous snapshot held in mStats. It then
 * splits WiFi drain by per-UID network counters and screen drain by foreground time from the
 * history dump, converts the results to percent of capacity and adds them to MonitorData. The
 * previous snapshot, the UID-to-package mapper and the top-app history persist across probes, and
 * pooled Recycled* objects are handed back with purge once they are no longer read.
 */
package com.torlelin.uiautomator.test.monitor;

import com.torlelin.uiautomator.test.recycle.IPurgeableType;
import com.torlelin.uiautomator.test.recycle.PurgeMap;
import com.torlelin.uiautomator.test.recycle.RecycledDouble;
import com.torlelin.uiautomator.test.recycle.RecycledInt;
import com.torlelin.uiautomator.test.recycle.RecycledMonitorData;
import com.torlelin.uiautomator.test.recycle.RecycledStringBuilder;
import com.torlelin.uiautomator.test.recycle.RecycledStringLinkedList;
import com.torlelin.uiautomator.test.recycle.RecycledStringWithLong;
import com.torlelin.uiautomator.test.utils.Lullaby;
import com.torlelin.uiautomator.test.utils.Time;
import com.torlelin.uiautomator.test.utils.UiaFuncs;
import com.torlelin.uiautomator.test.utils.UiaLogger;
import com.torlelin.uiautomator.test.utils.assertor.IAssertor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds the monitoring state for one device; the public start, stop and probe entry points are
 * synchronized on the instance, so probes never overlap a start or a stop.
 */
@StaUiAutomatorCommonIdentical 
public class BatteryMonitor extends BatteryMonitorBase implements IBatteryMonitor {

	/**
	 * Passed as k to sumUp, whose trace writes each result as the current value plus k times the
	 * previous one, so -1 turns cumulative snapshots into growth since the last probe; for
	 * example, current 12.5 and previous 10 give 2.5.
	 */
	private static final Double COEF_FOR_DELTAS = -1d;

	/**
	 * Before the baseline probe, startBatteryMonitor waits until at least this many milliseconds
	 * have passed since TopAppHistory was created.
	 */
	private static final long STATS_INITIAL_COLLECTION_TIME_MS = 1000;

	/**
	 * Prefix of every section tag searched in the checkin dump; doProbe adds --unplugged to the
	 * checkin command only when this equals ",u,".
	 */
	private static final String PLUG_MODE = ",l,";

	/**
	 * Marks the single line whose first two fields after the tag are the capacity and the total
	 * drain.
	 */
	private final static String PWS = PLUG_MODE + "pws,";

	/**
	 * Marks the per-component lines, each holding a type field followed by a drain value.
	 */
	private final static String PWI = PLUG_MODE + "pwi,";

	/**
	 * Marks per-UID lines whose fields, counted from the tag, feed the byte and packet caches in
	 * calculateWifiUses.
	 */
	private static final String NT = PLUG_MODE + "nt,";

	/**
	 * Marks per-UID lines whose first two fields after the tag feed the lock-on and scan caches.
	 */
	private static final String WFL = PLUG_MODE + "wfl,";

	/**
	 * Static, so it is shared by every instance in the process: null means not yet checked, the
	 * empty string means allowed, and any other text is the reason monitoring is refused. Once
	 * non-empty, forbidBatteryMonitoring does not overwrite it.
	 */
	private static final AtomicReference<String> nonMonitoringReason = new AtomicReference<>(null);

	/**
	 * Set only after preparation has succeeded and cleared by stopMonitoringBatteryPrivate;
	 * probeMayThrowAE does nothing while it is false.
	 */
	private final AtomicBoolean isBatteryBeingMonitored = new AtomicBoolean(false);
	
	/**
	 * Opaque device handle, passed unchanged to the shell executor, the build query and the
	 * restorers.
	 */
	private final Object mIDevice;
	
	private final int mSdk;

	/**
	 * These three are created anew on each start; every later probe reads and replaces mStats
	 * through them.
	 */
	private TopAppHistory mTopAppHistory = null;

	private DrainStatistics mStats = null;

	private PackageUidNameMapper mPackageMapperUidNameMapper = null;

	/**
	 * Filled during startBatteryMonitor in the order AC, then USB; replayed and then cleared on
	 * stop.
	 */
	private List<IBatteryStateRestorer> mBatteryStateRestorers = new LinkedList<IBatteryStateRestorer>();

	/**
	 * normalizeToPercents rescales only when this is MAH.
	 */
	private DrainUnit drainUnit = DrainUnit.MAH;

	/**
	 * Either "battery" or "batterymanager", whichever dumpsys -l lists first; null when neither is
	 * listed, in which case stop sends no reset.
	 */
	private String batteryServiceName = null;

	/**
	 * The SDK version is queried once here and later used for the KitKat and O checks.
	 */
	public BatteryMonitor(Object idevice) {
		mIDevice = idevice;
		mSdk = ImplReg.getBuildQuery().getSdkVersion(idevice);
	}

	@Override
	public synchronized void stopBatteryMonitor() {
		// A no-op when monitoring is not active, so calling it twice is harmless.
		if (isBatteryMonitored()) {
			stopMonitoringBatteryPrivate();
		}
	}

	@Override
	public synchronized void startBatteryMonitor() {
		// Does nothing if monitoring is already running; the permission check sits outside the
		// try, so its IllegalStateException reaches the caller.
		if (!isBatteryMonitored()) {
			checkWetherBatteryMonitoringAllowed();
			RecycledMonitorData dummyData = null;
			try {
				UiaLogger.d("Starting monitoring battery");
				batteryServiceName = detectServiceName("battery", "batterymanager");
				// No known battery service: state is cleared and start returns without throwing,
				// leaving isBatteryMonitored false.
				if (batteryServiceName == null) {
					stopMonitoringBatteryPrivate();
					return;
				}
				// The original dumpsys output is read before any "set" command so that the
				// restorers capture the device's real plug states.
				final RecycledStringLinkedList dumpsysResR = executeAdbCommandInDefaultLocation("dumpsys", batteryServiceName);
				final List<String> dumpsysRes = dumpsysResR.get();
				logOutput(dumpsysRes, "dumpsys", " ", batteryServiceName);
				
				// USB is set to 0 unconditionally, while AC is set to 0 and restored only when the
				// dump contains an "AC powered:" line.
				executeAdbCommandInDefaultLocation("dumpsys", batteryServiceName, "set", "usb", "0").purge();

				final IBatteryStateRestorer acRestorer = BatteryStateSetter.extractBoolFromDumpsys(dumpsysRes, "AC powered:", "ac");
				if (acRestorer != null) {
					executeAdbCommandInDefaultLocation("dumpsys", batteryServiceName, "set", "ac", "0").purge();
					mBatteryStateRestorers.add(acRestorer);
				}
				final IBatteryStateRestorer usbRestorer = BatteryStateSetter.extractBoolFromDumpsys(dumpsysRes, "USB powered:", "usb");
				doAssert(usbRestorer != null, dumpsysRes);

				// Resetting batterystats here makes the checkin counters and history offsets start
				// from roughly the moment TopAppHistory is created just below.
				executeAdbCommandInDefaultLocation("dumpsys", "batterystats", "--reset").purge();

				mTopAppHistory = new TopAppHistory();
				// Starts as an empty snapshot, so the baseline probe's deltas equal the full
				// values found in the dump.
				mStats = new DrainStatistics();
				mPackageMapperUidNameMapper = new PackageUidNameMapper();

				// When no "USB powered:" line was found, a setter that restores usb=1 is used
				// instead.
				mBatteryStateRestorers.add(usbRestorer != null ? usbRestorer : new BatteryStateSetter("usb", "1"));
				// The flag must be set before the baseline probe, because probeMayThrowAE skips
				// all work while it is false.
				isBatteryBeingMonitored.set(true);
				mTopAppHistory.sleepWhileNotPassed(STATS_INITIAL_COLLECTION_TIME_MS);
				dummyData = RecycledMonitorData.recycle();
				// Purged only here, after the last use of dumpsysRes by the restorer extraction
				// and the assertion.
				dumpsysResR.purge();
				// The baseline probe writes into throwaway data; its purpose is to leave mStats
				// holding current counters so that the next probe yields real deltas.
				probeMayThrowAE(dummyData.get());
			} catch (AssertorException ae) {
				// Restores the device, records the reason and throws IllegalStateException to the
				// caller.
				onAssertionFailure(ae, true);
			} catch (Exception e) {
				// Any other failure is logged and the device is restored, but nothing is thrown
				// and monitoring stays off.
				UiaLogger.e(e, "Failed to prepare device for monitoring its battery");
				stopMonitoringBatteryPrivate();
			} finally {
				if (dummyData != null) {
					dummyData.purge();
				}
			}
		}
	}

	@Override
	public synchronized void probe(final MonitorData result) {
		// Errors do not propagate from here: an assertion failure stops monitoring and records the
		// reason without throwing, and any other exception is only logged while monitoring
		// continues.
		try {
			probeMayThrowAE(result);
		} catch (AssertorException ae) {
			onAssertionFailure(ae, false);
		} catch (final Exception t) {
			UiaLogger.e("Unknown battery monitor error", t);
		}
	}

	@Override
	public void setDesiredDrainUnit(DrainUnit desiredDrainUnit) {
	}

	@Override
	public void setBatteryStatusWhileMonitoring(int batteryStatusWhileMonitoring) {
	}

	/**
	 * Replaces mStats with a fresh snapshot whose deltas are computed against it, then reports
	 * those deltas into result.
	 */
	private void probeMayThrowAE(final MonitorData result) throws IOException, AssertorException {
		if (isBatteryMonitored()) {
			final DrainStatistics newStats = doProbe();
			// Only logs when the previous snapshot had more delta entries than the new one; the
			// probe goes on.
			if (mStats.getDeltas().size() > newStats.getDeltas().size()) {
				UiaLogger.e("mStats.size=" + mStats.getDeltas().size() + " > " + "newStats.size=" + newStats.getDeltas().size());
			}
			// The old snapshot is released only after doProbe has finished reading it, then
			// replaced, so the next probe compares against this one.
			mStats.purge();
			mStats = newStats;
			newStats.putDeltasWithPackageNames(result, mPackageMapperUidNameMapper);
			UiaLogger.TracedTag.BATTERY.trace("...");
			UiaLogger.TracedTag.BATTERY.trace("...");
		}
	}

	// Parses the power use lines of the batterystats checkin dump into per-component drain statistics
	private DrainStatistics doProbe() throws IOException, AssertorException {
		// May be null when the history dump fails; it is purged after screen attribution.
		final RecycledStringLinkedList history = mTopAppHistory.dumpsysHistory();

		final DrainStatistics curStats = new DrainStatistics();

		RecycledStringLinkedList linesR;
		if (PLUG_MODE.equals(",u,")) {
			linesR = executeAdbCommandInDefaultLocation("dumpsys", "batterystats", "--checkin", "--unplugged");
		} else {
			linesR = executeAdbCommandInDefaultLocation("dumpsys", "batterystats", "--checkin");
		}
		final List<String> lines = linesR.get();
		// The mapper is updated from this same dump, so UIDs appearing in it can be translated to
		// package names in this probe.
		mPackageMapperUidNameMapper.updatePackageMapper(lines);
		String pattern = PWS;
		List<String> pw = grep(lines, pattern);
		// Exactly one capacity/total line is required.
		doAssert(pw.size() == 1, lines);
		String line_ = pw.get(0);
		int idx = line_.indexOf(pattern);
		idx += pattern.length();
		// After the tag, the first field is the capacity and the second is the total drain; for
		// ",l,pws,3000,152.4,..." idx points at "3000", idxAfterCom at "152.4" and idxNextCom at
		// the comma after it.
		int idxAfterCom = line_.indexOf(',', idx) + 1;
		doAssert(idxAfterCom > idx, line_);
		int idxNextCom = line_.indexOf(',', idxAfterCom);
		doAssert(idxNextCom > idxAfterCom, line_);
		final double totalDrain = Double.parseDouble(line_.substring(idxAfterCom, idxNextCom));
		double aggregatedDrain = 0;

		double restDrain = 0;
		// The capacity is taken as the text between the tag and the comma that precedes the total
		// drain.
		final double maxCapacity = UiaFuncs.parseIntAsDouble(line_.substring(idx, idxAfterCom - 1));
		UiaLogger.TracedTag.BATTERY.trace("totalDrain=", totalDrain, " maxCapacity=", maxCapacity, " from: '", line_, "'");
		setFullCapacity(maxCapacity);

		pattern = PWI;
		pw = grep(lines, pattern);

		final Map<Object, RecycledDouble> data = curStats.getData();
		for (String line : pw) {
			final int idxOrig = line.indexOf(pattern);
			idx = idxOrig + pattern.length();
			idxAfterCom = line.indexOf(',', idx);
			// On SDK O and later the line is trimmed after the first field that follows the type,
			// so extra trailing fields do not reach parseDouble.
			if(mSdk >= ImplReg.getBuildQuery().getVersionCodeOfO()){
				line = fixLineData(idxAfterCom, line);
			}
			doAssert(idxAfterCom > idx, line);
			final String type = line.substring(idx, idxAfterCom);
			// The pre-increment skips the comma; everything after it is parsed as the drain.
			double drain = Double.parseDouble(line.substring(++idxAfterCom));
			aggregatedDrain += drain;
			Object o;
			if ("uid".equals(type)) {
				// For "1,10057,l,pwi,uid,12.5", firstCom is 2 and idxOrig is 7, so the UID is
				// "10057".
				int firstCom = line.indexOf(',') + 1;
				doAssert(firstCom < idx, line);
				o = RecycledInt.recycle(Integer.parseInt(line.substring(firstCom, idxOrig)));
			} else if ("scrn".equals(type)) {
				// Screen drain is both stored for calculateScreenDrains and kept in the map under
				// the key "scrn".
				curStats.setScreenDrain(drain);
				o = type;
			} else if ("wifi".equals(type)) {
				// WiFi drain stays out of the map because updateWifiDeltas spreads its growth over
				// UIDs instead.
				curStats.setWiFiDrain(drain);
				o = null;
			} else if ("cell".equals(type) || "idle".equals(type) || "blue".equals(type)) {
				restDrain += drain;
				o = type;
			} else {
				UiaLogger.w("Unhandled type " + type + " caused battery drain of " + drain);
				restDrain += drain;
				o = type;
			}
			if (o == null) {
				UiaLogger.TracedTag.BATTERY.trace(type, " drained (but not included in the map) ", drain, " (from: '", line, "')");
			} else {
				final RecycledDouble rDrain = RecycledDouble.recycle(drain);
				UiaLogger.TracedTag.BATTERY.trace(o.toString(), " drained ", rDrain, " (from: '", line, "')");
				data.put(o, rDrain);
			}
		}
		// Any total drain not covered by the component lines is only traced.
		double delta = totalDrain - aggregatedDrain;
		if (delta > 0 && aggregatedDrain > 0) {
			UiaLogger.TracedTag.BATTERY.trace("Leaked drain of " + delta);
		}
		// A total above 100 is treated as mAh, which enables the percent conversion in
		// normalizeToPercents.
		if (totalDrain > 100) {
			setDrainUnit(DrainUnit.MAH);
		}

		// Both calls compare against mStats, which at this point is still the previous snapshot.
		curStats.calculateDeltas(mStats, this);
		curStats.updateWifiDeltas(lines, mStats, this);
		// Without a history (its dump failed) no screen drain is attributed.
		if (history != null) {
			correctOwingToScreen(curStats, history.get());
			history.purge();
		}
		// The checkin lines are released only after updateWifiDeltas has finished grepping them.
		linesR.purge();
		// Deltas are converted to percent of maxCapacity before the snapshot is returned.
		return curStats.normalizeToPercents(drainUnit, maxCapacity);
	}

	/**
	 * Cuts the line just after the value following idxAfterCom; for ",l,pwi,uid,12.5,0,1" it keeps
	 * ",l,pwi,uid,12.5". It returns the line unchanged when no further comma follows.
	 */
	private String fixLineData(int idxAfterCom, String line) {
		String last = line.substring(idxAfterCom+1);
		if(last.contains(",")){
			final int len = last.split(",")[0].length();
			line = line.substring(0, idxAfterCom+len+1);
		}
		return line;
	}

	private void correctOwingToScreen(final DrainStatistics newStats, final List<String> history) {
		mTopAppHistory.calculateScreenDrains(history, newStats, mStats, mPackageMapperUidNameMapper);
	}

	/**
	 * Traces each line with its zero-based position, between header and footer lines naming the
	 * command.
	 */
	private static void logOutput(final List<String> lines, final String...command) {
		int idx = 0;
		UiaLogger.TracedTag.BATTERY.trace("Output of: ", command);
		for (String l : lines) {
			UiaLogger.TracedTag.BATTERY.trace(Integer.toString(idx), ": ", l);
			idx++;
		}
		UiaLogger.TracedTag.BATTERY.trace("End of the output of: ", command);
	}

	/**
	 * The UID is the second comma-separated field; "9,10057,l,nt,..." gives 10057.
	 */
	private static RecycledInt getUidAsRecycledInt(final String[] parts) {
		return RecycledInt.recycle(getUidAsInt(parts));
	}

	private static int getUidAsInt(final String[] parts) {
		return Integer.parseInt(parts[1]);
	}

	private static void purgeMapIntDouble(final Map<RecycledInt, RecycledDouble> map) {
		PurgeMap.purgeMapIntDouble(map);
	}

	private static void purgeValuesOfMapAnyDouble(final Map<? extends Object, RecycledDouble> map) {
		PurgeMap.purgeValuesOfMapAnyDouble(map);
	}

	private static void purgeMapMayRecycleDouble(final Map<Object, RecycledDouble> map) {
		PurgeMap.purgeMapMayRecycleDouble(map);
	}

	/**
	 * Find an index of the given element in the array. If there are several equal objects in the array, the first match is returned
	 * 
	 * @param elements An array of elements where to search
	 * @param element the element to search for
	 * @return an index of an element that is equals to the element one is looking for
	 * @throws NoSuchElementException if no such element exists
	 */
	private static int findIndex(final String[] elements, final String element) {
		int idx = 0;
		for (String elem : elements) {
			if (element.equals(elem)) {
				return idx;
			} else {
				idx++;
			}
		}
		// The message lists every element searched, joined with ", ".
		RecycledStringBuilder rsb = RecycledStringBuilder.recycle("There is no element '");
		final StringBuilder sb = rsb.get();
		sb.append(element).append("' in [");
		join(sb, elements, ", ").append(']');
		String msg = sb.toString();
		rsb.purge();
		throw new NoSuchElementException(msg);
	}

	/**
	 * Puts the delimiter only between elements, so an empty array appends nothing.
	 */
	private static StringBuilder join(final StringBuilder sb, final Object[] elements, final String delimiter) {
		String delim = "";
		for (Object arg : elements) {
			sb.append(delim).append(arg);
			delim = delimiter;
		}
		return sb;
	}

	/**
	 * Keeps the matching lines in their original order in a new list, which is empty when nothing
	 * matches.
	 */
	private static List<String> grep(final Iterable<String> lines, final String substring) {
		final List<String> filtered = new LinkedList<String>();
		for (String l : lines) {
			if (l.contains(substring)) {
				filtered.add(l);
			}
		}
		return filtered;
	}

	@Override
	public boolean isBatteryMonitored() {
		return isBatteryBeingMonitored.get();
	}

	@Override
	public String getNonMonitoringReason() {
		return nonMonitoringReason.get();
	}

	/**
	 * Every device command in this class goes through the battery shell executor for mIDevice.
	 */
	private RecycledStringLinkedList executeAdbCommandInDefaultLocation(String... commands) throws IOException {
		return ImplReg.getShellExecutorBattery().executeAdbCommandInDefaultLocation(mIDevice, commands);
	}

	private void setDrainUnit(final DrainUnit drainUnit) {
		this.drainUnit = drainUnit;
	}

	/**
	 * Restorers run in insertion order; if one throws, the remaining restorers and the service
	 * reset are skipped, but the finally block still clears the flag and the restorer list.
	 */
	private void stopMonitoringBatteryPrivate() {
		try {
			if (mTopAppHistory != null) {
				mTopAppHistory.stop();
			}
			for (final IBatteryStateRestorer r : mBatteryStateRestorers) {
				r.restore(batteryServiceName, mIDevice);
			}
			if (batteryServiceName != null) {
				// "reset" drops the overrides that the earlier "set" commands applied to the
				// battery service.
				executeAdbCommandInDefaultLocation("dumpsys", batteryServiceName, "reset").purge();
			}
		} catch (Exception e) {
			UiaLogger.e("Failed to restore the device state after monitoring its battery");
		} finally {
			isBatteryBeingMonitored.set(false);
			mBatteryStateRestorers.clear();
		}
	}

	private void checkWetherBatteryMonitoringAllowed() {
		// The first check decides by SDK: KitKat or later stores "" (allowed), while older
		// versions store a reason and throw.
		if (nonMonitoringReason.get() == null) {
			if (mSdk >= ImplReg.getBuildQuery().getVersionCodeOfKitkat()) {
				nonMonitoringReason.compareAndSet(null, "");
			} else {
				RecycledStringBuilder rsb = RecycledStringBuilder.recycle("Battery monitoring is not supported in SDK#");
				try {
					forbidBatteryMonitoring(rsb.get().append(mSdk).toString(), null, true);
				} finally {
					rsb.purge();
				}
			}
		}
		// Once any instance in the process has stored a reason, every later start throws
		// IllegalStateException with it.
		if (!nonMonitoringReason.get().isEmpty()) {
			forbidBatteryMonitoring(nonMonitoringReason.get(), null, true);
		}
	}

	/**
	 * Only the first non-empty reason is kept; later messages are logged and thrown but do not
	 * replace it.
	 */
	private void forbidBatteryMonitoring(final String msg, final Exception e, boolean doThrow) {
		{
			final String prev = nonMonitoringReason.get();
			if (prev == null || prev.isEmpty()) {
				nonMonitoringReason.compareAndSet(prev, msg);
			}
		}
		if (e == null) {
			UiaLogger.e(msg);
			if (doThrow) {
				throw new IllegalStateException(msg);
			}
		}
		UiaLogger.e(msg, e);
		if (doThrow) {
			throw new IllegalStateException(msg, e);
		}
	}

	/**
	 * Monitoring is stopped first so that the device is restored before any exception leaves.
	 */
	private void onAssertionFailure(final AssertorException ae, final boolean doThrow) {
		stopMonitoringBatteryPrivate();
		forbidBatteryMonitoring("Stoped battery monitoring due to an assertion failure", ae, doThrow);
	}

	/**
	 * Compares each dumpsys -l line, trimmed, against the options and returns the matching option
	 * for the first listed service that matches. It returns null after logging when none match,
	 * and the list is purged even on an early return.
	 */
	private String detectServiceName(final String... options) throws IOException {
		final RecycledStringLinkedList services = executeAdbCommandInDefaultLocation("dumpsys", "-l");
		try {
			for (String serviceName : services.get()) {
				for (final String s : options) {
					if (s.equals(serviceName.trim())) {
						return s;
					}
				}
			}
		} finally {
			services.purge();
		}
		RecycledStringBuilder sbr = RecycledStringBuilder.recycle();
		UiaLogger.join(sbr.get(), options, "", ", ");
		UiaLogger.e("None of the following services is supported by the device: ", sbr);
		sbr.purge();
		return null;
	}

	private interface IPackageNameGetter {

		RecycledInt getPackageUid(String packageName);

		String getPackageName(Object uid);
	}

	/**
	 * Keeps UID-to-package mappings in both directions, built from the checkin dump; both maps are
	 * guarded by the lock on mPackageMapper.
	 */
	private class PackageUidNameMapper implements IPackageNameGetter {

		private Map<String, RecycledInt> mPackageMapper = new HashMap<String, RecycledInt>();

		private Map<RecycledInt, String> mPackageBackMapper = new HashMap<RecycledInt, String>();

		void updatePackageMapper(final List<String> lines) {
			// Each line carries the UID and then the package name after the tag;
			// ",i,uid,10057,a.b.c" maps 10057 to "a.b.c".
			final List<String> uidLines = grep(lines, ",i,uid,");
			synchronized (mPackageMapper) {
				for (final String line : uidLines) {
					int idx1 = line.indexOf(",i,uid,");
					doAssert(idx1 > 0, line);
					idx1 += ",i,uid,".length();
					int idx2 = line.indexOf(',', idx1);
					doAssert(idx2 > idx1, line);
					String packageName = line.substring(idx2 + 1);
					// A package keeps the UID it was first seen with; later lines naming the same
					// package are ignored.
					if (!mPackageMapper.containsKey(packageName)) {
						int uid = Integer.parseInt(line.substring(idx1, idx2));
						doAssert(uid >= 0, line);
						RecycledInt uidR = RecycledInt.recycle(uid);
						UiaLogger.TracedTag.BATTERY.trace("UID=", uidR, ": ", packageName);
						mPackageMapper.put(packageName, uidR);
						// When several packages share a UID, the reverse map keeps the shortest
						// name, and on equal length the earlier one stays.
						String prevPackageName = mPackageBackMapper.get(uidR);
						if (prevPackageName == null) {
							mPackageBackMapper.put(uidR, packageName);
						} else {
							// Getting package with the shortest name
							if (packageName.length() < prevPackageName.length()) {
								mPackageBackMapper.put(uidR, packageName);
								UiaLogger.TracedTag.BATTERY.trace("UID=", uidR, "'s package name ", packageName, " is shorter than ", prevPackageName);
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

	/**
	 * One snapshot of cumulative drain values plus per-UID WiFi counters; computing deltas reads
	 * the previous snapshot's maps and also prunes them.
	 */
	private class DrainStatistics implements IPurgeableType {
		
		/**
		 * Taken at construction; consecutive snapshots' timestamps bound the interval used for
		 * screen attribution.
		 */
		private final long timestamp = System.currentTimeMillis();
		
		/**
		 * Per-unit weights for each WiFi counter; since updateWifiDeltas scales them by wifiDelta
		 * / total, only their proportions affect how WiFi drain is split.
		 */
		private final IBatteryUsageConsts USAGE_CONSTS = new IBatteryUsageConsts() {

			@Override
			public double getWifiLockOnConst() {
				return 5e-9;
			}

			@Override
			public double getWifiSendBytesConst() {
				return 45e-2;
			}

			@Override
			public double getWifiRcvBytesConst() {
				return 25e-2;
			}

			@Override
			public double getPacketLoadConst() {
				return 5e-2;
			}

			@Override
			public double getWifiScanConst() {
				return 15.0e-9;
			}
		};

		/**
		 * Raw cumulative drain keyed by a pooled UID or by a type name such as "scrn".
		 */
		private final Map<Object, RecycledDouble> mData = new HashMap<Object, RecycledDouble>();
		
		private double mWiFiDrain = 0;
		
		private double mScreenDrain = 0;
		
		/**
		 * Per-UID cumulative counters filled by calculateWifiUses; only positive values are
		 * stored.
		 */
		private final Map<RecycledInt, RecycledDouble> lockOnCache = new HashMap<RecycledInt, RecycledDouble>();
		
		private final Map<RecycledInt, RecycledDouble> scanCache = new HashMap<RecycledInt, RecycledDouble>();
		
		private final Map<RecycledInt, RecycledDouble> sendBytesCache = new HashMap<RecycledInt, RecycledDouble>();
		
		private final Map<RecycledInt, RecycledDouble> rcvBytesCache = new HashMap<RecycledInt, RecycledDouble>();
		
		private final Map<RecycledInt, RecycledDouble> sendPacketsCache = new HashMap<RecycledInt, RecycledDouble>();
		
		private final Map<RecycledInt, RecycledDouble> rcvPacketsCache = new HashMap<RecycledInt, RecycledDouble>();
		
		/**
		 * Sums over all UIDs of the matching cached counters, used as the denominator when
		 * splitting WiFi drain.
		 */
		private double totalLockOns = 0;
		
		private double totalScans = 0;

		private double totalRcvPackets = 0;

		private double totalSentPackets = 0;

		private double totalRcvBytes = 0;

		private double totalSentBytes = 0;

		/**
		 * Deltas since the previous snapshot, reported with the prefixes "rest:", "wifi:" and
		 * "screen:".
		 */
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

		/**
		 * Keys in the delta maps come from mData, the caches or the package mapper, so only their
		 * values are released here.
		 */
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

		/**
		 * With a capacity of 3000 mAh, normalCoef is 1/30 and a 15 mAh delta becomes 0.5 percent;
		 * values are left as they are when the unit is not MAH or the capacity is not positive.
		 */
		public DrainStatistics normalizeToPercents(final DrainUnit drainUnit, final double maxCapacity) {
			if (drainUnit == DrainUnit.MAH) {
				if (maxCapacity > 0) {
					final double normalCoef = 100 / maxCapacity;
					normalizeMapToPercents(normalCoef, mTotalDeltas);
					normalizeMapToPercents(normalCoef, mWifiDeltas);
					normalizeMapToPercents(normalCoef, mScreenDeltas);
				}
			}
			return this;
		}

		private void normalizeMapToPercents(final double normalCoef, final Map<?, RecycledDouble> deltas) {
			for (final RecycledDouble val : deltas.values()) {
				val.multiply(normalCoef);
			}
		}

		private void setScreenDrain(final double screenDrain) {
			mScreenDrain = screenDrain;
		}

		public double getScreenDrain() {
			return mScreenDrain;
		}

		public void setWiFiDrain(final double wifiDrain) {
			this.mWiFiDrain = wifiDrain;
		}

		public void incrementScreenDeltaOf(Object uid, final double deltaParticular, final String packageName) {
			sIncrementValueOf(uid, deltaParticular, packageName, "screen", mScreenDeltas);
		}

		/**
		 * Non-positive amounts change nothing, and negative ones are logged; the first amount for
		 * a key creates a pooled value and later amounts are added to it.
		 */
		private <K> void sIncrementValueOf(K uid, final double deltaParticular, final String packageName, final String component, Map<K, RecycledDouble> data) {
			if (deltaParticular <= 0) {
				if (deltaParticular < 0) {
					UiaLogger.w("How comes that the drain of " + component + " for uid=" + uid + " has decreased by " + (-deltaParticular));
				}
			} else {
				RecycledDouble drain = data.get(uid);
				if (drain == null) {
					data.put(uid, RecycledDouble.recycle(deltaParticular));
					RecycledStringBuilder rsb = RecycledStringBuilder.recycle();
					StringBuilder sb = rsb.get();
					sb.append("uid=").append(uid);
					if (packageName != null) {
						sb.append(" (").append(packageName).append(')');
					}
					sb.append(" has caused ").append(component).append("'s drain of ").append(deltaParticular);
					UiaLogger.TracedTag.BATTERY.trace(sb.toString());
					rsb.purge();
				} else {
					drain.plus(deltaParticular);
					UiaLogger.TracedTag.BATTERY.trace(component, " increases ", uid, "'s drain by ", deltaParticular, " to ", drain);
				}
			}
		}

		public void putDeltasWithPackageNames(MonitorData result, PackageUidNameMapper png) {
			putParticularDeltasWithPackageNames(result, png, mTotalDeltas, "rest:");
			putParticularDeltasWithPackageNames(result, png, mWifiDeltas, "wifi:");
			putParticularDeltasWithPackageNames(result, png, mScreenDeltas, "screen:");
		}

		private void putParticularDeltasWithPackageNames(MonitorData result, PackageUidNameMapper png, Map<? extends Object, RecycledDouble> deltas,
				final String prefix) {
			// One builder is reused: each entry appends a name after the prefix, and deleteEnd
			// trims it back; an unmapped key 1000 under "wifi:" is reported as "wifi:1000".
			RecycledStringBuilder rsb = RecycledStringBuilder.recycle(prefix);
			int initialLen = prefix.length();
			StringBuilder sb = rsb.get();
			for (Map.Entry<? extends Object, RecycledDouble> entry : deltas.entrySet()) {
				String packageName = png.getPackageName(entry.getKey());
				if (packageName == null) {
					sb.append(entry.getKey());
				} else {
					sb.append(packageName);
				}
				result.addData(sb.toString(), entry.getValue().get());
				UiaLogger.TracedTag.BATTERY.trace("Delta for ", sb.toString(), " = ", entry.getValue(), " // UID=", entry.getKey());
				rsb.deleteEnd(initialLen);
			}
			rsb.purge();
		}

		public Map<Object, RecycledDouble> calculateDeltas(DrainStatistics prev, IAssertor assertor) {
			// The new map's keys are the keys of mData, and prev.getData() loses entries whose
			// keys no longer appear in mData.
			return mTotalDeltas = sumUp(mData, prev.getData(), COEF_FOR_DELTAS);
		}

		public void updateWifiDeltas(final List<String> lines, DrainStatistics prevStats, final IAssertor assertor) {
			double wifiDelta = this.mWiFiDrain - prevStats.mWiFiDrain;
			UiaLogger.TracedTag.BATTERY.trace("WiFi delta=", wifiDelta, " //", mWiFiDrain, "-", prevStats.mWiFiDrain);
			// Returns before the caches are filled, so this snapshot keeps empty caches and zero
			// totals, and the next probe compares its counters against zero.
			if (wifiDelta <= 0) {
				return;
			}
			calculateWifiUses(lines);
			Map<RecycledInt, RecycledDouble> lockOnCacheDelta = sumUp(lockOnCache, prevStats.lockOnCache, COEF_FOR_DELTAS);
			Map<RecycledInt, RecycledDouble> scanCacheDelta = sumUp(scanCache, prevStats.scanCache, COEF_FOR_DELTAS);
			Map<RecycledInt, RecycledDouble> sendBytesCacheDelta = sumUp(sendBytesCache, prevStats.sendBytesCache, COEF_FOR_DELTAS);
			Map<RecycledInt, RecycledDouble> rcvBytesCacheDelta = sumUp(rcvBytesCache, prevStats.rcvBytesCache, COEF_FOR_DELTAS);
			Map<RecycledInt, RecycledDouble> sendPacketsCacheDelta = sumUp(sendPacketsCache, prevStats.sendPacketsCache, COEF_FOR_DELTAS);
			Map<RecycledInt, RecycledDouble> rcvPacketsCacheDelta = sumUp(rcvPacketsCache, prevStats.rcvPacketsCache, COEF_FOR_DELTAS);
			final IBatteryUsageConsts consts = getUsageConsts();
			{
				final double scanConst = consts.getWifiScanConst();
				final double lockOnConst = consts.getWifiLockOnConst();
				final double sendBytesConst = consts.getWifiSendBytesConst();
				final double rcvBytesConst = consts.getWifiRcvBytesConst();
				final double sendPacketsConst = consts.getPacketLoadConst();
				final double rcvPacketsConst = consts.getPacketLoadConst();

				// Weighted growth of all counters since the previous snapshot, summed over UIDs.
				final double total = (totalLockOns - prevStats.totalLockOns) * lockOnConst + (totalScans - prevStats.totalScans) * scanConst
						+ (totalSentBytes - prevStats.totalSentBytes) * sendBytesConst + (totalSentPackets - prevStats.totalSentPackets)
						* sendPacketsConst + (totalRcvBytes - prevStats.totalRcvBytes) * rcvBytesConst + (totalRcvPackets - prevStats.totalRcvPackets)
						* rcvPacketsConst;
				if (total > 0) {
					// Example: a single UID whose sent bytes grew by 1000 gives a total of 450;
					// with wifiDelta 9 the ratio is 0.02, and that UID is credited 1000 * 0.45 *
					// 0.02 = 9.
					final double ratio = wifiDelta / total;
					addWifiDrain(ratio, lockOnCacheDelta, lockOnConst, "WiFi-lock-on");
					addWifiDrain(ratio, scanCacheDelta, scanConst, "WiFi-scan");
					addWifiDrain(ratio, sendBytesCacheDelta, sendBytesConst, "WiFi-bytes-trans");
					addWifiDrain(ratio, sendPacketsCacheDelta, sendPacketsConst, "WiFi-packets-trans");
					addWifiDrain(ratio, rcvBytesCacheDelta, rcvBytesConst, "WiFi-bytes-rcv");
					addWifiDrain(ratio, rcvPacketsCacheDelta, rcvPacketsConst, "WiFi-packets-rcv");
				}
			}
			// Only values are released, because the keys belong to the caches.
			purgeValuesOfMapAnyDouble(scanCacheDelta);
			purgeValuesOfMapAnyDouble(lockOnCacheDelta);
			purgeValuesOfMapAnyDouble(rcvPacketsCacheDelta);
			purgeValuesOfMapAnyDouble(sendPacketsCacheDelta);
			purgeValuesOfMapAnyDouble(rcvBytesCacheDelta);
			purgeValuesOfMapAnyDouble(sendBytesCacheDelta);
		}

		/**
		 * Adds each UID's counter growth times constant * ratio to mWifiDeltas, so a UID's WiFi
		 * delta is the sum over all six counter kinds.
		 */
		private void addWifiDrain(final double ratio, final Map<RecycledInt, RecycledDouble> wifiDeltas, final double constant, final String component) {
			final double multiplier = constant * ratio;
			if (multiplier > 0) {
				Map<Object, RecycledDouble> totalDeltas = mWifiDeltas;
				for (Map.Entry<RecycledInt, RecycledDouble> cacheEntry : wifiDeltas.entrySet()) {
					final double addedValue = cacheEntry.getValue().get() * multiplier;
					sIncrementValueOf(cacheEntry.getKey(), addedValue, null, component, totalDeltas);
				}
			}
		}

		private <K> Map<K, RecycledDouble> sumUp(Map<K, RecycledDouble> currMap, Map<K, RecycledDouble> prevMap, Double k) {
			// When the current map has fewer entries, entries missing from it are removed from
			// prevMap itself, which belongs to the previous snapshot.
			if (currMap.size() < prevMap.size()) {
				UiaLogger.w("Some battery application data were lost, investigate..");
				UiaLogger.d("Dump maps curr <-vs-> prev: " + currMap.entrySet(), " <-vs-> ", prevMap.entrySet());
				dropDeadAppsDataFromPrevMap(currMap, prevMap);
			}
			Map<K, RecycledDouble> result = new HashMap<K, RecycledDouble>();

			RecycledStringBuilder rsb = RecycledStringBuilder.recycle("For ");
			StringBuilder sb = rsb.get();
			int initialLen = sb.length();
			for (Map.Entry<K, RecycledDouble> cur : currMap.entrySet()) {
				// A key missing from prevMap is combined with null, and its trace shows only the
				// current value.
				RecycledDouble prevValue = prevMap.get(cur.getKey());
				RecycledDouble curValue = cur.getValue();
				RecycledDouble sum = curValue.recycleSumWith(prevValue, k);
				result.put(cur.getKey(), sum);
				sb.append(cur.getKey()).append(": ").append(curValue);
				if (prevValue != null) {
					if (k >= 0) {
						sb.append('+');
					}
					sb.append(k).append('*').append(prevValue);
				}
				UiaLogger.TracedTag.BATTERY.trace(sb.append('=').append(sum).toString());
				rsb.deleteEnd(initialLen);
			}
			rsb.purge();
			return result;
		}

		/**
		 * The package mapper is used only to name the removed app in the warning.
		 */
		private <K> void dropDeadAppsDataFromPrevMap(Map<K, RecycledDouble> currMap, Map<K, RecycledDouble> prevMap) {
			for (final Iterator<Map.Entry<K, RecycledDouble>> it = prevMap.entrySet().iterator(); it.hasNext();) {
				final Map.Entry<K, RecycledDouble> cur = it.next();
				final K id = cur.getKey();
				final RecycledDouble currKey = currMap.get(id);
				if (currKey == null) {
					final String appName = mPackageMapperUidNameMapper.getPackageName(id);
					UiaLogger.w("App " + appName + " with id = " + id + " is missing from batterystats dump. Removing..");
					it.remove();
				}
			}
		}

		private void calculateWifiUses(final List<String> lines) {
			// Counters are read only when this snapshot has WiFi drain.
			if (mWiFiDrain <= 0) {
				return;
			}
			final List<String> wfl = grep(lines, WFL);
			for (String s : wfl) {
				final String[] parts = s.split(",");
				// Fields are counted from the tag's position: the first field after "wfl" feeds
				// lock-ons and the second feeds scans.
				int idx = findIndex(parts, "wfl");
				int uid = getUidAsInt(parts);
				double value = UiaFuncs.parseIntAsDouble(parts[idx + 1]);
				if (value > 0) {
					remember(value, uid, lockOnCache);
					totalLockOns += value;
				}
				value = UiaFuncs.parseIntAsDouble(parts[idx + 2]);
				if (value > 0) {
					remember(value, uid, scanCache);
					totalScans += value;
				}
			}

			final List<String> nt = grep(lines, NT);
			for (String s : nt) {
				final String[] parts = s.split(",");
				int idx = findIndex(parts, "nt");
				int uid = getUidAsInt(parts);
				// After "nt", fields +3 and +4 feed received and sent bytes, and fields +7 and +8
				// feed received and sent packets.
				double value = UiaFuncs.parseIntAsDouble(parts[idx + 4]);
				if (value > 0) {
					remember(value, uid, sendBytesCache);
					totalSentBytes += value;
				}
				value = UiaFuncs.parseIntAsDouble(parts[idx + 3]);
				if (value > 0) {
					remember(value, uid, rcvBytesCache);
					totalRcvBytes += value;
				}
				value = UiaFuncs.parseIntAsDouble(parts[idx + 8]);
				if (value > 0) {
					remember(value, uid, sendPacketsCache);
					totalSentPackets += value;
				}
				value = UiaFuncs.parseIntAsDouble(parts[idx + 7]);
				if (value > 0) {
					remember(value, uid, rcvPacketsCache);
					totalRcvPackets += value;
				}
			}
		}

		/**
		 * A new pooled key is created for each stored value.
		 */
		private void remember(final double value, int uid, final Map<RecycledInt, RecycledDouble> cache) {
			cache.put(RecycledInt.recycle(uid), RecycledDouble.recycle(value));
		}

		private IBatteryUsageConsts getUsageConsts() {
			return USAGE_CONSTS;
		}
	}

	private interface IBatteryUsageConsts {
		double getWifiScanConst();

		double getWifiLockOnConst();

		double getWifiSendBytesConst();

		double getWifiRcvBytesConst();

		double getPacketLoadConst();
	}

	/**
	 * Tracks which package is in the foreground from batterystats --history, as a list of
	 * (package, start time) entries, and turns the time each package spends there into shares of
	 * screen drain.
	 */
	private class TopAppHistory {
		
		/**
		 * Origin for the history offsets; it is created right after batterystats is reset.
		 */
		private final long mInitialTimestamp = Time.getTimeMilliSec();
		
		/**
		 * Entries in scan order; those before mLatestIndex are purged and set to null once used.
		 */
		private final List<RecycledStringWithLong> mLatest = new ArrayList<RecycledStringWithLong>();

		/**
		 * Number of "+top=" lines already converted, because each history dump repeats the earlier
		 * lines.
		 */
		private int mScannedLines = 0;
		
		/**
		 * Index of the entry that was in the foreground at the end of the last attributed
		 * interval.
		 */
		private int mLatestIndex = 0;

		public TopAppHistory() {
		}

		public void stop() {
		}

		/**
		 * With timeMs 1000 and 300 ms elapsed, sleeps 700 ms; it does not sleep once the time has
		 * passed.
		 */
		public void sleepWhileNotPassed(final long timeMs) {
			final long sleepTime = timeMs - mTopAppHistory.getPeriodSinceStart();
			if (sleepTime > 0) {
				Lullaby.sleep(sleepTime);
			}
		}

		private long getPeriodSinceStart() {
			return Time.getTimeMilliSec() - mInitialTimestamp;
		}

		/**
		 * Returns null when the command throws IOException, and doProbe then skips screen
		 * attribution.
		 */
		public RecycledStringLinkedList dumpsysHistory() {
			RecycledStringLinkedList list;
			try {
				list = executeAdbCommandInDefaultLocation("dumpsys", "batterystats", "--history");
			} catch (IOException e) {
				UiaLogger.e("An exception occurred while executing dumpsys batterystats --history");
				list = null;
			}
			return list;
		}

		public void calculateScreenDrains(final List<String> history, final DrainStatistics curStats, final DrainStatistics prevStats,
				final IPackageNameGetter png) {
			// Screen drain is attributed only when it grew; a drop is logged and nothing is
			// credited.
			final double screenDelta = curStats.getScreenDrain() - prevStats.getScreenDrain();
			if (screenDelta <= 0) {
				if (screenDelta < 0) {
					UiaLogger.w("How comes that the sceen drain is negative (" + screenDelta + ")?");
				}
				return;
			}
			updateTopStats(history);

			final long till = curStats.getTimestamp();
			final long since = prevStats.getTimestamp();
			long prevStartTime = since;
			final int prevLatestIndex = mLatestIndex;
			// mLatest is non-empty here because updateTopStats seeds it on first use.
			RecycledStringWithLong latest = mLatest.get(prevLatestIndex);

			// Example: since 1000, till 5000 and screenDelta 8 give 0.002 per ms. With A starting
			// at 0 and B at 3000, A is skipped as a start but credited 2000 ms (4), then the tail
			// gives B 2000 ms (4).
			final double ratio = screenDelta / (till - since);
			UiaLogger.TracedTag.BATTERY.trace("Searching for top apps between ", since, ", ", till, "]");

			while (mLatestIndex < mLatest.size()) {
				final RecycledStringWithLong current = mLatest.get(mLatestIndex);
				final long curStartTime = current.getTimestamp();
				// Entries starting at or after till are left for the next probe.
				if (curStartTime >= till) {
					UiaLogger.TracedTag.BATTERY.trace("Breaking on: ", current);
					break;
				}
				if (curStartTime > since) {
					final long durationMs = curStartTime - prevStartTime;
					UiaLogger.TracedTag.BATTERY.trace("Taking ", durationMs, "ms into account: ", current);
					updateDuration(latest.getValue(), durationMs, curStats, png, ratio);
				} else {
					UiaLogger.TracedTag.BATTERY.trace("Skipping: ", current);
				}
				// A start before since is clamped, so only time inside the interval is counted.
				prevStartTime = Math.max(curStartTime, since);
				latest = current;
				++mLatestIndex;
			}
			// one more (at most) already was scanned
			--mLatestIndex;
			// After the decrement the index points at the entry in the foreground at till;
			// clamping keeps it valid.
			if (mLatestIndex < 0) {
				mLatestIndex = 0;
			}
			prevStartTime = Math.max(prevStartTime, since);
			if (till > prevStartTime) {
				final long durationMs = till - prevStartTime;
				UiaLogger.TracedTag.BATTERY.trace("Taking ", durationMs, "ms into account: ", latest);
				updateDuration(latest.getValue(), durationMs, curStats, png, ratio);
			}

			// Entries before the new index are not read again, so they are released.
			for (int i = prevLatestIndex; i < mLatestIndex; ++i) {
				mLatest.get(i).purge();
				mLatest.set(i, null);
			}
		}

		/**
		 * Credits ratio * duration to the package's UID, so 0.002 per ms over 2000 ms gives 4;
		 * packages unknown to the mapper are logged and not credited.
		 */
		private void updateDuration(final String packageName, final long duration, final DrainStatistics stats, final IPackageNameGetter png,
				final double ratio) {
			if (duration <= 0) {
				if (duration < 0) {
					UiaLogger.w("How comes that duration is negative (" + duration + ")?");
				}
				return;
			}
			final double contribution = ratio * duration;
			RecycledInt uid = png.getPackageUid(packageName);
			if (uid == null) {
				UiaLogger.e("Unknown package name ", packageName);
			} else {
				stats.incrementScreenDeltaOf(uid, contribution, packageName);
			}
		}

		private void updateTopStats(final List<String> history) {
			// The first call seeds the list with the package from the single " top=" line,
			// starting at mInitialTimestamp; the leading space keeps "+top=" lines out of that
			// search.
			if (mLatest.isEmpty()) {
				final List<String> pureTopLines = grep(history, " top=");
				logOutput(pureTopLines, "filtered lines with ' top='");
				doAssert(pureTopLines.size() == 1, history);
				final String packageName = extractCurrentApp(pureTopLines, " top=");
				mLatest.add(RecycledStringWithLong.recycle(packageName, mInitialTimestamp));
			}
			final List<String> topPlus = grep(history, "+top=");
			// Only lines past mScannedLines are new; each start time is the parsed offset plus
			// mInitialTimestamp.
			if (topPlus.size() > mScannedLines) {
				ListIterator<String> it = topPlus.listIterator(mScannedLines);
				while (it.hasNext()) {
					final String line = it.next();
					final long offsetMs = extractTimeInMs(line);
					final long startTime = offsetMs + mInitialTimestamp;
					final String packageName = extractAppFromLine(line, "+top=");
					RecycledStringWithLong newTop = RecycledStringWithLong.recycle(packageName, startTime);
					mLatest.add(newTop);
					UiaLogger.d("Scanned top app: ", newTop);
					++mScannedLines;
				}
			}
		}

		private String extractCurrentApp(final List<String> topLines, String pattern) {
			// Uses the last line, and returns null for an empty list or a null pattern.
			return (topLines.isEmpty() || pattern == null) ? null : extractAppFromLine(topLines.get(topLines.size() - 1), pattern);
		}

		/**
		 * Returns the text between :" and the next quote after the last occurrence of pattern, so
		 * +top=x:"a.b.c" gives "a.b.c"; the pattern must not sit at the very start of the line.
		 */
		private String extractAppFromLine(final String line, final String pattern) {
			int idxL = line.lastIndexOf(pattern);
			doAssert(idxL > 0, line);
			idxL += pattern.length();
			int idx = line.indexOf(":\"", idxL);
			doAssert(idx > idxL, line);
			idx += ":\"".length();
			int idxEnd = line.indexOf('"', idx);
			doAssert(idxEnd > idx, line);
			return line.substring(idx, idxEnd);
		}

		/**
		 * Reads digit runs followed by unit letters after the first '+', so "+1m02s500ms" gives
		 * 60000 + 2000 + 500 = 62500. Whitespace or any other character ends the scan, and an
		 * unknown letter throws RuntimeException.
		 */
		private long extractTimeInMs(final String line) {
			int idx = line.indexOf('+');
			long durationMs = 0;
			long number = 0;
			doAssert(idx >= 0, line);
			for (++idx; idx < line.length(); ++idx) {
				char c = line.charAt(idx);
				if (Character.isDigit(c)) {
					number = number * 10 + (c - (long) '0');
				} else if (Character.isLetter(c)) {
					TimeUnit unit;
					switch (c) {
					case 's':
						unit = TimeUnit.SECONDS;
						break;
					case 'd':
						unit = TimeUnit.DAYS;
						break;
					case 'h':
						unit = TimeUnit.HOURS;
						break;
					case 'm':
						// An "m" directly followed by "s" means milliseconds, and the "s" is
						// consumed; otherwise it means minutes.
						final char nextChar = line.charAt(idx + 1);
						if (nextChar == 's') {
							unit = TimeUnit.MILLISECONDS;
							++idx;
						} else {
							unit = TimeUnit.MINUTES;
						}
						break;
					default:
						String msg = "Cannot parse duration from line: " + line;
						UiaLogger.e(msg);
						throw new RuntimeException(msg);
					}
					durationMs += unit.toMillis(number);
					number = 0;
				} else {
					if (!Character.isWhitespace(c)) {
						UiaLogger.w("Cannot parse time offset from '" + line + "' because of character ASCII=" + (int) c);
					}
					break;
				}
			}
			UiaLogger.TracedTag.BATTERY.trace("Extracted ", durationMs, "ms from: ", line);
			// A zero offset fails the assertion.
			doAssert(durationMs > 0, line);
			return durationMs;
		}
	}
	
}
