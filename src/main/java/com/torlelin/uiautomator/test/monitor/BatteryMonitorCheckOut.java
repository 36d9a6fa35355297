/*
 * Measures per-app battery drain on a device by running dumpsys commands through the battery shell
 * executor and parsing the batterystats text. startBatteryMonitor puts the battery service into a
 * discharging state, records restorers for the original values, resets batterystats and takes a
 * baseline probe. Each probe parses the power-use section and the top-app history into a fresh
 * DrainStatistics and writes its per-key values into MonitorData. The previous snapshot stays in
 * mStats so that deltas, leaked drain and top times can be computed against it, while one
 * PackageUidNameMapper maps uid tokens to package names for all probes. stopBatteryMonitor runs
 * the restorers and resets the service; an assertion failure stops monitoring and records a reason
 * in a static field that blocks later starts.
 */
package com.torlelin.uiautomator.test.monitor;

import static com.torlelin.uiautomator.test.utils.UiaLogger.TracedTag.BATTERY;

import com.torlelin.uiautomator.test.recycle.IPurgeableType;
import com.torlelin.uiautomator.test.recycle.PurgeMap;
import com.torlelin.uiautomator.test.recycle.RecycledDouble;
import com.torlelin.uiautomator.test.recycle.RecycledInt;
import com.torlelin.uiautomator.test.recycle.RecycledLong;
import com.torlelin.uiautomator.test.recycle.RecycledMonitorData;
import com.torlelin.uiautomator.test.recycle.RecycledStringArrayList;
import com.torlelin.uiautomator.test.recycle.RecycledStringBuilder;
import com.torlelin.uiautomator.test.recycle.RecycledStringLinkedList;
import com.torlelin.uiautomator.test.recycle.RecycledSummarizable;
import com.torlelin.uiautomator.test.utils.AtomicRunState;
import com.torlelin.uiautomator.test.utils.Lullaby;
import com.torlelin.uiautomator.test.utils.Time;
import com.torlelin.uiautomator.test.utils.UiaConsumer;
import com.torlelin.uiautomator.test.utils.UiaFuncs;
import com.torlelin.uiautomator.test.utils.UiaFunction;
import com.torlelin.uiautomator.test.utils.UiaLogger;
import com.torlelin.uiautomator.test.utils.UiaPredicate;
import com.torlelin.uiautomator.test.utils.UiaStringUtils;
import com.torlelin.uiautomator.test.utils.assertor.IAssertor;
import com.torlelin.uiautomator.test.utils.assertor.IAssertor.AssertorException;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Start, stop and probe are synchronized on the instance, so they do not interleave.
 */
@StaUiAutomatorCommonIdentical
public class BatteryMonitorCheckOut extends BatteryMonitorBase implements IBatteryMonitor {

	/**
	 * Startup waits until this long has passed since mInitialTimestamp, which is taken right after
	 * the batterystats reset, before it takes the baseline probe.
	 */
	private static final long STATS_INITIAL_COLLECTION_TIME_MS = 1000;

	/**
	 * Passed to sumUp so that each delta is current plus -1 times previous; e.g. 12.0 now and 10.0
	 * before gives 2.0.
	 */
	private static final double COEF_FOR_DELTAS = -1.0;

	/**
	 * Power-use lines whose type starts with this are per-app, and the rest of the type becomes
	 * the uid key, the same token form that activity providers and the top history yield.
	 */
	private static final String UID_PREFIX = "uid ";
	/**
	 * Breakdown name of wifi drain, also used as the category when leaked wifi drain is spread.
	 */
	private static final String WIFI = "wifi";

	/**
	 * Selects the batterystats command in doProbe: only ",u," adds --unplugged, and with ",l," the
	 * plain command runs.
	 */
	private static final String PLUG_MODE = ",l,";
	/**
	 * Separator for the parts of the capacity line and for joining service names in a log message.
	 */
	private static final String COMMA = ", ";

	/**
	 * Static, so every instance shares it: null means the SDK has not been checked yet, an empty
	 * string means monitoring is allowed, and any other value is the reason that makes
	 * startBatteryMonitor throw.
	 */
	private static final AtomicReference<String> nonMonitoringReason = new AtomicReference<>(null);

	/**
	 * isBatteryMonitoredOrStarting treats both isRunning and isStartAllowed as active; start calls
	 * allowToStart before the baseline probe and startIfAllowed after it, and stop calls reset.
	 */
	private final AtomicRunState isBatteryBeingMonitored = new AtomicRunState(false);

	/**
	 * When true, doProbe spreads the drain the capacity line reports beyond the sum of the lines
	 * over the uids; it starts false.
	 */
	private final AtomicBoolean mSpreadLeakedAggregatedDrain = new AtomicBoolean(false);

	/**
	 * Should be non-null iff you desire to set the Battery Service to a particular status (e.g. being discharged)
	 */
	private String mBatteryStatusWhileMonitoring = null;

	/**
	 * The previous probe's snapshot, the baseline the next probe compares against; replaced after
	 * each successful probe, and the old one purged.
	 */
	private DrainStatistics mStats = null;
	/**
	 * Created at each start and kept across probes, so names learned once stay available.
	 */
	private PackageUidNameMapper mPackageMapperUidNameMapper = null;
	/**
	 * Filled in order during start and emptied by every stop.
	 */
	private List<IBatteryStateRestorer> mBatteryStateRestorers = new LinkedList<>();

	/**
	 * Unit of the values written into MonitorData; PERCENT makes normalizeToPercents scale them by
	 * the battery capacity.
	 */
	private DrainUnit desiredDrainUnit = DrainUnit.MAH;
	/**
	 * Set by detectServiceName at start; while it is null, stop skips the reset command.
	 */
	private String batteryServiceName = null;

	private long mInitialTimestamp = 0;
	/**
	 * Starts at 1 and counts successful probes, the startup baseline included; probe halves it on
	 * each tolerated failure and gives up once failures reach it.
	 */
	private long mNSuccessful = 1;
	private long mNFailed = 0;
	private long mNProbes = 0;

	/**
	 * Device handle passed as is to the shell executor, the build query and the restorers.
	 */
	private final Object mIDevice;

	public BatteryMonitorCheckOut(Object iDevice) {
		super();
		mIDevice = iDevice;
	}

	/**
	 * Does nothing unless monitoring is running or starting; otherwise restores the battery
	 * service.
	 */
	@Override
	public synchronized void stopBatteryMonitor() {

		if (isBatteryMonitoredOrStarting()) {
			stopMonitoringBatteryPrivate();
		}
	}

	/**
	 * Captures the time text before the first '(', the event ( top, +top or -top; the last one on
	 * the line since the greedy .* comes first), the uid token and the quoted package name. For a
	 * line like +1s200ms (2) 0 +top=u0a12:"com.example" it yields "+1s200ms ", +top, u0a12 and
	 * com.example.
	 */
	private static final Pattern PLUS_MINUS_TOP = Pattern.compile("\\s*([^\\(]*)\\(.*([ \\+-]top)=(\\S*):\"([^\"]*)\".*");
	/**
	 * Captures the name between a ':' and a '/' and the uid token u<digits><letter><digits> after
	 * it, which must be followed by a character other than a letter, digit or underscore; e.g.
	 * ...:com.example/u0a12 ... yields com.example and u0a12.
	 */
	private static final Pattern UID_PACKAGE_NAME = Pattern.compile("^.*:([^:\\/]*)\\/(u\\d+[a-z]\\d+)[^a-zA-Z0-9_].*$");

	/** Matches lines like {@literal "3 proc starts"}, which do not carry a package name */
	private static final Pattern N_PROC_START = Pattern.compile("^\\d+ proc starts?$");

	private static final UiaFunction<String, String> trimFunc = UiaStringUtils.trimFunc();
	private static final UiaFunction<String, String> toLowerCaseFunc = UiaStringUtils.toLowerCaseFunc();
	private static final UiaPredicate<String> isEmptyPredicate = UiaStringUtils.isEmptyPredicate();
	/**
	 * Matches lines that are empty after trimming; updateTopStats uses it to end the history
	 * section.
	 */
	private static final UiaPredicate<String> isTrimmedEmpty = trimFunc.andThen(isEmptyPredicate);

	/**
	 * Prepares the device and takes a baseline probe, doing nothing if monitoring is already
	 * running or starting. A forbidden SDK throws before any device command, an assertion failure
	 * during setup restores the device and throws IllegalStateException, and any other error is
	 * only logged after restoring.
	 */
	@Override
	public synchronized void startBatteryMonitor() {

		if (!isBatteryMonitoredOrStarting()) {
			checkWetherBatteryMonitoringAllowed();

			RecycledMonitorData dummyData = null;

			try {
				UiaLogger.d("Starting monitoring battery");
				// The first of battery and batterymanager that dumpsys -l lists is used; with
				// neither, start returns without throwing.
				batteryServiceName = detectServiceName("battery", "batterymanager");

				if (batteryServiceName == null) {
					stopMonitoringBatteryPrivate();
					return;
				}

				// This dump is taken before any set command, so the restorers built from it
				// capture the original values; it is purged only after its last use below.
				RecycledStringLinkedList dumpsysResR = executeAdbCommandInDefaultLocation("dumpsys", batteryServiceName);
				List<String> dumpsysRes = dumpsysResR.get();
				logOutput(dumpsysRes, "dumpsys", " ", batteryServiceName);

				RecycledStringLinkedList unplugRes = executeAdbCommandInDefaultLocation("dumpsys", batteryServiceName, "unplug");
				// Any output from the unplug command counts as plugged, which then sends explicit
				// set usb 0 and, when the dump has an AC line, set ac 0.
				final boolean plugged = !unplugRes.get().isEmpty();
				unplugRes.purge();

				if (plugged) {
					executeAdbCommandInDefaultLocation("dumpsys", batteryServiceName, "set", "usb", "0");
				}

				IBatteryStateRestorer restorer = BatteryStateSetter.extractBoolFromDumpsys(dumpsysRes, "AC powered:", "ac");
				if (restorer != null) {

					if (plugged) {
						// Do unplug charger
						executeAdbCommandInDefaultLocation("dumpsys", batteryServiceName, "set", "ac", "0");
					}

					mBatteryStateRestorers.add(restorer);
				}

				// Applies only after setBatteryStatusWhileMonitoring was called, and only when the
				// dump has a status: line.
				if (mBatteryStatusWhileMonitoring != null) {
					restorer = BatteryStateSetter.extractIntFromDumpsys(dumpsysRes, "status:", "status");
					if (restorer != null) {
						executeAdbCommandInDefaultLocation("dumpsys", batteryServiceName, "set", "status", mBatteryStatusWhileMonitoring);
						mBatteryStateRestorers.add(restorer);
					}
				}
				BatteryStateSetter sRestorer = BatteryStateSetter.extractBoolFromDumpsys(dumpsysRes, "USB powered:", "usb");

				boolean recognizedAsDontNeedPowerSupply = (sRestorer == null);
				// The dump must have a USB powered: line, otherwise the assertion failure stops
				// and forbids monitoring.
				doAssert(!recognizedAsDontNeedPowerSupply, dumpsysRes);

				// The USB restorer is added last, so stop runs it after the AC and status
				// restorers.
				mBatteryStateRestorers.add(sRestorer != null ? sRestorer //
				: new BatteryStateSetter("usb", "1"));

				// Batterystats counts from zero from here, so every later probe reads drain
				// accumulated since this moment.
				executeAdbCommandInDefaultLocation("dumpsys", "batterystats", "--reset");

				mInitialTimestamp = Time.getTimeMilliSec();
				mStats = new DrainStatistics();
				mPackageMapperUidNameMapper = new PackageUidNameMapper();
				// Allowing start before the baseline probe lets probeMayThrowAE run while the
				// state is not yet running.
				isBatteryBeingMonitored.allowToStart();

				dumpsysResR.purge();

				// A failure here is only logged; names can still be resolved by later probes.
				try {
					updatePackageNamesUsingActivityProviders();

				} catch (Exception e) {
					UiaLogger.e(e, "Failed to collect the initial info about the running packages");
				}

				dummyData = RecycledMonitorData.recycle();

				// Waits until STATS_INITIAL_COLLECTION_TIME_MS has passed since the reset, then
				// probes into throwaway data so that mStats holds a first snapshot and the first
				// real probe computes deltas against it.
				Lullaby.sleepWhileNotPassed(mInitialTimestamp, STATS_INITIAL_COLLECTION_TIME_MS, 0);
				probeMayThrowAE(dummyData.get());

				isBatteryBeingMonitored.startIfAllowed();

			} catch (AssertorException ae) {
				// doThrow is true here, so after restoring the device the failure surfaces as
				// IllegalStateException.
				onAssertionFailure(ae, true);

			} catch (Exception e) {
				UiaLogger.e(e, "Failed to prepare device for monitoring its battery");
				stopMonitoringBatteryPrivate();

			} finally {
				if (dummyData != null) {
					dummyData.purge();
				}
			}
		}
	}

	/**
	 * Tolerates assertion failures while they stay below mNSuccessful: each tolerated one halves
	 * it, and the first that reaches it stops monitoring without throwing. E.g. with mNSuccessful
	 * 4, a failure makes mNFailed 1 and halves the count to 2; a second failure reaches 2 and
	 * gives up. Other exceptions are logged and monitoring goes on.
	 */
	@Override
	public synchronized void probe(MonitorData result) {

		try {
			probeMayThrowAE(result);
		} catch (AssertorException ae) {
			mNFailed++;
			if (mNFailed >= mNSuccessful) {
				onAssertionFailure(ae, false);
			} else {
				mNSuccessful >>= 1;
				UiaLogger.w(ae, "An assertion failed while probing battery monitoring. However, the majority (",
						mNProbes - mNFailed, "/", mNProbes, " of probings has succeeded, so we do not give up now.");
			}
		} catch (Exception t) {
			UiaLogger.e("Unknown battery monitor error", t);
		}
	}

	private void probeMayThrowAE(MonitorData result) throws IOException, AssertorException {

		// Does nothing unless monitoring is running or starting, so probes after a stop are
		// ignored.
		if (isBatteryMonitoredOrStarting()) {
			mNProbes++;
			DrainStatistics newStats = doProbe();

			if (mStats.getDeltas().size() > newStats.getDeltas().size()) {
				UiaLogger.e("mStats.size=" + mStats.getDeltas().size() + " > newStats.size=" + newStats.getDeltas().size());
			}

			newStats.putDataWithPackageNames(result, mPackageMapperUidNameMapper);

			// The old snapshot is purged only after doProbe has used it as baseline; mNSuccessful
			// counts only probes that get this far.
			mStats.purge();
			mStats = newStats;

			BATTERY.trace("...");
			BATTERY.trace("...");
			mNSuccessful++;
		}
	}

	/**
	 * Runs dumpsys batterystats and builds a new snapshot against mStats: parses the power-use
	 * section into per-key drains and sums, optionally spreads leaked drain, keeps rest drain from
	 * decreasing, rebuilds top times from the history and spreads the screen growth by top time.
	 * Any format mismatch fails an assertion, which the callers handle.
	 */
	private DrainStatistics doProbe() throws IOException, AssertorException {
		final RecycledStringLinkedList linesR;

		if (PLUG_MODE.equals(",u,")) {
			linesR = executeAdbCommandInDefaultLocation("dumpsys", "batterystats", "--unplugged");
		} else {
			linesR = executeAdbCommandInDefaultLocation("dumpsys", "batterystats");
		}
		List<String> lines = linesR.get();

		DrainStatistics curStats = new DrainStatistics();

		// The header is searched before lower-casing, so its case must match; pwiPlus is
		// everything after it, lower-cased but still indented, and pwi the trimmed lines up to the
		// first empty one.
		List<String> pwiPlusL = searchLinesAfter(lines, UiaStringUtils.containsPredicate("Estimated power use"));

		doAssert(!pwiPlusL.isEmpty(), lines);

		RecycledStringArrayList pwiPlusR = transform(pwiPlusL, toLowerCaseFunc);
		List<String> pwiPlus = pwiPlusR.get();

		RecycledStringArrayList pwiR = transform(pwiPlus, trimFunc);

		List<String> pwi = searchLinesBefore(pwiR.get(), isEmptyPredicate);
		logOutput(pwi, "pwi");

		doAssert(!pwi.isEmpty(), pwi);

		MaxCapacityAndTotalDrain maxCapacityAndTotalDrain = null;

		double aggregatedDrain = 0.0;
		double aggregatedWifi = 0.0;
		double aggregatedRest = 0.0;
		double aggregatedCpu = 0.0;
		double aggregatedGpu = 0.0;

		boolean packageNameResolutionAttemptUsingCheckin = false;

		RecycledStringBuilder sb = RecycledStringBuilder.recycle();
		for (String line : pwi) {
			// Each line needs a type and a value separated by ':'; parts after further colons are
			// dropped, e.g. the capacity line keeps 3000, computed drain as its value.
			RecycledStringArrayList partsR = splitAndTrim(line, ":", atLeast(2, line));
			List<String> parts = partsR.get();

			Object uid = null;

			String type = parts.get(0);
			String valueStr = parts.get(1);
			partsR.purge();

			if ("capacity".contentEquals(type)) {

				// A second capacity line fails the assertion; the capacity read here is also
				// handed to setFullCapacity.
				doAssert(maxCapacityAndTotalDrain == null, "Capacity has appeared more than once");

				maxCapacityAndTotalDrain = extractCapacityAndTotalDrain(valueStr, line);
				setFullCapacity(maxCapacityAndTotalDrain.maxCapacity);
				continue;
			}

			if (type.startsWith(UID_PREFIX)) {
				type = type.substring(UID_PREFIX.length());
				uid = extractUid(type);

				// Returns whether the activity-provider fallback already ran in this probe, so it
				// runs at most once per probe.
				packageNameResolutionAttemptUsingCheckin = updatePackageNameForUid(pwiPlus, packageNameResolutionAttemptUsingCheckin, sb, uid, type);
			}

			double drainRest, drainWifi, drainCpu, drainGpu;
			final double contributionToTotalDrain;

			// Text after the smearing markers is ignored, so only the plain total and its
			// breakdown are parsed.
			valueStr = clearAllAfter(valueStr, " excluded from smearing", " including smearing");

			// values[0] is the line's total drain and values[1], when present, the breakdown after
			// the '(' such as cpu=3.0 wifi=1.5 camera=0.3 ).
			RecycledStringArrayList valuesR = splitAndTrim(valueStr, "\\(", atLeast(1, line));
			List<String> values = valuesR.get();

			drainRest = Double.parseDouble(values.get(0));

			if (values.size() > 1) {

				double drainRestAggreg = 0.0;
				drainWifi = 0.0;
				drainCpu = 0.0;
				drainGpu = 0.0;

				// Parse inner values of TPE-drain
				RecycledStringArrayList particularDrains = splitAndTrim(values.get(1), " ", atLeast(1, line));

				for (String particularDrain : particularDrains.get()) {

					if (!")".contentEquals(particularDrain)) {
						// Each breakdown token must be exactly name=value; cpu, wifi and gpu go to
						// their own sums and any other name to the rest.
						RecycledStringArrayList typeValue = splitAndTrim(particularDrain, "=", equalsTo(2, line));
						double drainVal = Double.parseDouble(typeValue.get().get(1));
						String consumerType = typeValue.get().get(0);

						if ("cpu".contentEquals(consumerType)) {
							drainCpu += drainVal;
						} else if (WIFI.contentEquals(consumerType)) {
							drainWifi += drainVal;
						} else if ("gpu".contentEquals(consumerType)) {
							drainGpu += drainVal;
						} else {
							drainRestAggreg += drainVal;
						}
						typeValue.purge();
					}
				}

				particularDrains.purge();

				double drainAggreg = drainRestAggreg + drainWifi + drainCpu + drainGpu;
				// E.g. total 5.0 with cpu 3.0, wifi 1.5 and camera 0.3: the breakdown sums to 4.8,
				// the leak is 0.2 (4% of 5.0, within the 5% the assertion allows), the line
				// contributes 5.0 to the total and its rest becomes 0.3 + 0.2 = 0.5. A negative
				// leak is not added to the rest.
				double leakedDrainRest = drainRest - drainAggreg;

				if (drainRest > 0.0) {
					doAssert(Math.abs(leakedDrainRest) / drainRest < 0.05, line);
				}

				contributionToTotalDrain = Math.max(drainAggreg, drainRest);

				drainRest = (leakedDrainRest > 0) ? drainRestAggreg + leakedDrainRest : drainRestAggreg;

			} else {
				contributionToTotalDrain = drainRest;
				drainWifi = 0.0;
				drainCpu = 0.0;
				drainGpu = 0.0;
			}

			valuesR.purge();

			aggregatedDrain += contributionToTotalDrain;

			// The screen line must have no breakdown; its drain becomes the snapshot's screen
			// total, counted in aggregatedDrain but not in the per-key or rest sums.
			if ("screen".contentEquals(type)) {

				doAssert(contributionToTotalDrain == drainRest, line);
				curStats.setScreenDrain(drainRest);

			} else {
				if (uid == null) {
					uid = type; // E.g. user name like "root"
				}

				// putDrain drops zero values, so a key with no drain of a kind has no entry in
				// that map.
				curStats.putRestDrain(uid, drainRest);
				curStats.putWifiDrain(uid, drainWifi);
				curStats.putCpuDrain(uid, drainCpu);
				curStats.putGpuDrain(uid, drainGpu);
				curStats.putTpeDrain(uid, contributionToTotalDrain);

				aggregatedRest += drainRest;
				aggregatedWifi += drainWifi;
				aggregatedCpu += drainCpu;
				aggregatedGpu += drainGpu;
			}
		}

		sb.purge();
		// _summarized_ holds this probe's sums over the keys; the rest sum is stored after
		// spreading, which can raise it.
		curStats.putWifiDrain("_summarized_", aggregatedWifi);
		curStats.putCpuDrain("_summarized_", aggregatedCpu);
		curStats.putGpuDrain("_summarized_", aggregatedGpu);

		if (mSpreadLeakedAggregatedDrain.get()) {

			// The drain the capacity line reports beyond the sum of the line contributions.
			double delta = maxCapacityAndTotalDrain.totalDrain - aggregatedDrain;

			if ((delta > 0.0) && (maxCapacityAndTotalDrain.totalDrain > 0.0)) {
				// We have something to distribute: the total drain minus the sum of component drains

				curStats.calculateTpeDeltas(mStats, this);

				// Tpe deltas are computed first because spreading weighs the uids by them; the
				// share spread in this probe is added to the rest sum.
				double deltaVsPrev = curStats.spreadTotalLeakedDelta(delta, mStats, mPackageMapperUidNameMapper, pwi);

				BATTERY.trace("Leaked drain of " + delta + "; vs the prev. cycle: " + deltaVsPrev);
				aggregatedRest += deltaVsPrev;
			}
		}
		curStats.putRestDrain("_summarized_", aggregatedRest);
		// Runs after _summarized_ is stored, so the rest summary is also kept from decreasing.
		curStats.ensureRestDataHasNotDecreased(mStats);

		// The returned history list only feeds assertion messages in setScreenTimeDeltas and is
		// purged right after it.
		RecycledStringLinkedList historyR = curStats.updateTopStats(lines, mPackageMapperUidNameMapper, mInitialTimestamp);

		// Must precede setScreenTimeDeltas, which reads the top-time deltas.
		curStats.calculateTopTimesDeltas(mStats, this);

		curStats.setScreenTimeDeltas(mStats, mPackageMapperUidNameMapper, historyR);
		historyR.purge();

		// pwi is a subList view of pwiR's list and pwiPlusL one of lines, so these are purged only
		// after the last use of those views.
		pwiPlusR.purge();
		pwiR.purge();
		linesR.purge();

		// Scales the rest, wifi, screen, cpu and gpu data that putDataWithPackageNames gives out.
		// Example: capacity 3000 gives 150 as 5%. Tpe data and top times are not scaled.
		return curStats.normalizeToPercents(desiredDrainUnit, maxCapacityAndTotalDrain.maxCapacity);
	}

	/**
	 * Battery capacity and computed total drain read from the capacity line.
	 */
	private static class MaxCapacityAndTotalDrain {
		final double maxCapacity;
		final double totalDrain;

		MaxCapacityAndTotalDrain(double maxCapacity, double totalDrain) {
			this.maxCapacity = maxCapacity;
			this.totalDrain = totalDrain;
		}
	}

	/**
	 * Traces each line with its index between a header and a footer naming the command.
	 */
	private static void logOutput(List<String> lines, String... command) {
		BATTERY.trace("Output of: ", command);
		int idx = 0;
		for (String l : lines) {
			BATTERY.trace(Integer.toString(idx++), ": ", l);
		}
		BATTERY.trace("End of the output of: ", command);
	}

	/**
	 * Thin delegates to PurgeMap that DrainStatistics.purge calls.
	 */
	private static void purgeValuesOfMapAnyDouble(Map<?, RecycledDouble> map) {
		PurgeMap.purgeValuesOfMapAnyDouble(map);
	}

	private static void purgeMapMayRecycleDouble(Map<Object, RecycledDouble> map) {
		PurgeMap.purgeMapMayRecycleDouble(map);
	}

	/**
	 * For a line like capacity: 3000, computed drain: 150, actual drain: 140-160, valueStr is
	 * 3000, computed drain, giving capacity 3000, and the ', ' part containing computed drain
	 * gives 150. The total starts at negative infinity, so a line without that part fails the
	 * final assertion.
	 */
	private MaxCapacityAndTotalDrain extractCapacityAndTotalDrain(String valueStr, String line) {
		RecycledStringArrayList valueStrR = splitAndTrim(valueStr, COMMA, equalsTo(2, line));
		String valueStr1 = (valueStrR.get().get(0));
		valueStrR.purge();

		double totalDrain = Double.NEGATIVE_INFINITY;
		double maxCapacity = UiaFuncs.parseIntAsDouble(valueStr1);

		RecycledStringArrayList valuesR = splitAndTrim(line, COMMA, atLeast(2, line));
		List<String> values = valuesR.get();

		for (int i = 1; i < values.size(); i++) {

			if (values.get(i).contains("computed drain")) {

				RecycledStringArrayList drainParts = splitAndTrim(values.get(i), ":", equalsTo(2, line));

				totalDrain = Double.parseDouble(drainParts.get().get(1));

				drainParts.purge();
				break;
			}
		}
		valuesR.purge();

		doAssert(totalDrain >= 0, line);

		BATTERY.trace("totalDrain=", totalDrain, " maxCapacity=", maxCapacity, " from: '", line, "'");

		return new MaxCapacityAndTotalDrain(maxCapacity, totalDrain);
	}

	/**
	 * @param verifier - optional, a consumer to verify the number of non-empty parts
	 * @return The non-empty trimmed parts
	 */
	private static RecycledStringArrayList splitAndTrim(final String s, final String regex, final UiaConsumer<Integer> verifier) {
		// String.split keeps leading empty strings, which the check below drops; e.g. ":a::b"
		// split by ":" yields a and b.
		String[] parts = s.split(regex);
		RecycledStringArrayList result = RecycledStringArrayList.recycle(parts.length);

		for (String part : parts) {

			if (UiaStringUtils.isNotEmpty(part)) {
				result.get().add(part.trim());
			}
		}

		if (verifier != null) {
			verifier.accept(result.get().size());
		}
		return result;
	}

	/**
	 * Verifier for splitAndTrim that asserts exactly value parts, reporting line on failure.
	 */
	private UiaConsumer<Integer> equalsTo(final int value, final String line) {
		return new UiaConsumer<Integer>() {
			@Override
			public void accept(Integer len) {
				doAssert(value == len, line);
			}
		};
	}

	/**
	 * Verifier for splitAndTrim that asserts at least value parts, reporting line on failure.
	 */
	private UiaConsumer<Integer> atLeast(final int value, final String line) {
		return new UiaConsumer<Integer>() {
			@Override
			public void accept(Integer len) {
				doAssert(value <= len, line);
			}
		};
	}

	/**
	 * Copies src through f, in order, into a new recycled list that the caller purges.
	 */
	private static RecycledStringArrayList transform(Collection<String> src, UiaFunction<String, String> f) {
		RecycledStringArrayList resultR = RecycledStringArrayList.recycle(src.size());
		List<String> result = resultR.get();

		for (String elem : src) {
			result.add(f.apply(elem));
		}
		return resultR;
	}

	/**
	 * @return Index of the first line matching 'search', or -1 if not found
	 */
	private static int indexOf(List<String> lines, UiaPredicate<String> search) {
		int i = 0;

		for (String l : lines) {
			if (search.test(l)) {
				return i;
			}
			i++;
		}
		return -1;
	}

	/** @return Sub-list after line matching 'search', or empty list if not found */
	private static List<String> searchLinesAfter(List<String> lines, UiaPredicate<String> search) {
		// The result is a subList view backed by lines, so it is usable only while lines is.
		int i = indexOf(lines, search);
		List<String> result = (i >= 0) ? lines.subList(i + 1, lines.size()) : Collections.<String>emptyList();

		return result;
	}

	/** @return Sub-list before line matching 'search', or empty list if not found (or line is the first) */
	private static List<String> searchLinesBefore(List<String> lines, UiaPredicate<String> search) {
		// A match at index 0 also gives an empty list, so a block whose very first line matches
		// has no lines before it.
		int i = indexOf(lines, search);
		return ((i > 0)) ? lines.subList(0, i) : Collections.<String>emptyList();
	}

	/** @return The index of the first non-space character, or the length of the string if all are spaces */
	private static int getIdentOf(String s) {
		String trimmed = s.trim();
		// indexOf finds the first occurrence of the first trimmed character, which is its position
		// after the leading whitespace because trim removes only characters up to space; e.g. "
		// uid x:" gives 4.
		return (trimmed.isEmpty()) ? s.length() : s.indexOf(trimmed.charAt(0));
	}

	/**
	 * Cuts s at the earliest occurrence of any of substrs, or returns it unchanged when none
	 * occurs; e.g. "5.0 ( cpu=5.0 ) excluded from smearing" keeps "5.0 ( cpu=5.0 ) ".
	 */
	private static String clearAllAfter(final String s, final String... substrs) {

		int index = Integer.MAX_VALUE;

		for (String substr : substrs) {

			int i = s.indexOf(substr);
			if (i >= 0 && i < index) {
				index = i;
			}
		}

		return (index != Integer.MAX_VALUE) ? s.substring(0, index) : s;
	}

	/**
	 * Keeps the uid token as the string it was printed as, so the same token from power use, top
	 * history and activity providers is the same map key.
	 */
	private static Object extractUid(String uidStr) {
		return uidStr;
	}

	/**
	 * Uses find, so a match may lie anywhere in a line; each match yields its groups 1 to
	 * expectedGroupQuantity, and a pattern with another group count fails the assertion.
	 */
	private List<String[]> grepRegex(List<String> lines, Pattern regex, int expectedGroupQuantity) {
		List<String[]> result = new LinkedList<String[]>();

		for (String l : lines) {
			Matcher m = regex.matcher(l);

			if (m.find()) {
				doAssert(m.groupCount() == expectedGroupQuantity, l);
				String[] groups = new String[expectedGroupQuantity];

				for (int i = 0; i < expectedGroupQuantity; i++) {
					groups[i] = m.group(i + 1);
				}
				result.add(groups);
			}
		}
		return result;
	}

	/**
	 * Keeps the lines containing substring, in order, in a recycled list the caller purges.
	 */
	private static RecycledStringLinkedList grep(Iterable<String> lines, String substring) {
		RecycledStringLinkedList filtered = RecycledStringLinkedList.recycle();

		for (String l : lines) {

			if (l.contains(substring)) {
				filtered.get().add(l);
			}
		}

		return filtered;
	}

	/**
	 * Resolves the package name of the given uid from its description block in the power-use section,
	 * falling back once to the activity providers.
	 * @param type - the uid token as printed
	 * @return Whether the fallback to the activity providers has been attempted
	 */
	private boolean updatePackageNameForUid(final List<String> pwiPlus, boolean packageNameResolutionAttemptUsingCheckin, RecycledStringBuilder sb, //
			final Object uid, String type) throws IOException {

		// Only unmapped uids are looked up; once any source has named a uid, later probes skip the
		// scan.
		if (mPackageMapperUidNameMapper.getPackageName(uid) == null) {

			sb.reset();
			// The predicate reads sb on every test, so it matches a line that trims to exactly the
			// type plus ':', e.g. u0a12:.
			sb.get().append(type).append(':');

			int index = indexOf(pwiPlus, new UiaPredicate<String>() {
				@Override
				public boolean test(String l) {
					return sb.toString().contentEquals(l.trim());
				}
			});

			if (index >= 0) {
				// pwiPlus keeps the original indentation, which is why it is used here instead of
				// the trimmed lines.
				final int ident = getIdentOf(pwiPlus.get(index));

				List<String> uidDescPlus = pwiPlus.subList(index + 1, pwiPlus.size());

				// The description block is every following line up to the next line indented like
				// the header; if none is, or the very next line is, the block is empty.
				List<String> uidDesc = searchLinesBefore(uidDescPlus, new UiaPredicate<String>() {
					@Override
					public boolean test(String l) {
						return getIdentOf(l) == ident;
					}
				});
				RecycledStringArrayList uidDescR = transform(uidDesc, trimFunc);
				uidDesc = uidDescR.get();

				String packageName;

				// A uid equal to RecycledInt.ZERO is named boot without searching the block.
				if (RecycledInt.ZERO.equals(uid)) {
					packageName = "boot";
				} else {

					// apk entries are tried first, and proc entries only when they give no name.
					packageName = extractPackageNameFromUidDescription(uidDesc, "apk ");

					if (UiaStringUtils.isEmpty(packageName)) {
						packageName = extractPackageNameFromUidDescription(uidDesc, "proc ");
					}
				}

				if (UiaStringUtils.isNotEmpty(packageName)) {
					mPackageMapperUidNameMapper.updatePackageForUid(uid, packageName);

				} else if (!packageNameResolutionAttemptUsingCheckin) {

					// The flag goes back to doProbe, which passes it in for the next uid, so this
					// fallback runs at most once per probe.
					packageNameResolutionAttemptUsingCheckin = true;
					updatePackageNamesUsingActivityProviders();
				}
				uidDescR.purge();

			} else {
				UiaLogger.w("Could not find a line containing: ", sb);
			}
		}
		return packageNameResolutionAttemptUsingCheckin;
	}

	/**
	 * From each line containing header, takes the text between the header length and the first ':'
	 * and keeps the shortest; e.g. apk com.example: and apk com.example.sync: give com.example.
	 * Returns null when no line qualifies; a ':' at or before the header end fails the assertion.
	 */
	private String extractPackageNameFromUidDescription(List<String> uidDesc, String header) {
		List<String> matches;

		RecycledStringLinkedList matchesR = grep(uidDesc, header);
		matches = matchesR.get();

		int minLen = Integer.MAX_VALUE;
		String shortestName = null;

		if (!matches.isEmpty()) {

			int headerLen = header.length();

			for (String l : matches) {

				// Such lines name no package and would otherwise yield a wrong name.
				if (N_PROC_START.matcher(l).matches()) {
					BATTERY.trace("Skipping " + l + " in extractPackageNameFromUidDescription()");
					continue;
				}

				int semicolon = l.indexOf(':');
				doAssert(semicolon > headerLen, l);

				// The strict comparison keeps the first of equally short names.
				if (semicolon - headerLen < minLen) {
					shortestName = l.substring(headerLen, semicolon);
					minLen = semicolon - headerLen;
				}
			}
		}
		matchesR.purge();

		return shortestName;
	}

	/**
	 * Counts as active both when isRunning and when isStartAllowed, so the baseline probe between
	 * allowToStart and startIfAllowed is not skipped.
	 */
	private boolean isBatteryMonitoredOrStarting() {
		return isBatteryMonitored() || isBatteryBeingMonitored.isStartAllowed();
	}

	@Override
	public boolean isBatteryMonitored() {
		return isBatteryBeingMonitored.isRunning();
	}

	@Override
	public String getNonMonitoringReason() {
		return nonMonitoringReason.get();
	}

	/**
	 * Every device command goes through the battery shell executor from ImplReg with this
	 * monitor's device handle; the caller purges the returned list.
	 */
	private RecycledStringLinkedList executeAdbCommandInDefaultLocation(String... commands) throws IOException {
		return ImplReg.getShellExecutorBattery() //
				.executeAdbCommandInDefaultLocation(mIDevice, commands);
	}

	@Override
	public void setDesiredDrainUnit(DrainUnit desiredDrainUnit) {
		this.desiredDrainUnit = desiredDrainUnit;
	}

	@Override
	public void setBatteryStatusWhileMonitoring(int batteryStatusWhileMonitoring) {
		this.mBatteryStatusWhileMonitoring = Integer.toString(batteryStatusWhileMonitoring);
	}

	/**
	 * Restorers run in the order they were added. An exception skips the remaining restorers and
	 * the reset command, but the run state is always reset and the restorers are dropped.
	 */
	private void stopMonitoringBatteryPrivate() {
		try {

			// The restorers were built from the dump taken before any set command, so they bring
			// back the values seen then.
			for (IBatteryStateRestorer r : mBatteryStateRestorers) {
				r.restore(batteryServiceName, mIDevice);
			}
			// Without a detected service name there is no service to reset.
			if (batteryServiceName != null) {
				executeAdbCommandInDefaultLocation("dumpsys", batteryServiceName, "reset");
			}

		} catch (Exception e) {
			UiaLogger.e("Failed to restore the device state after monitoring its battery");
		} finally {
			isBatteryBeingMonitored.reset();
			mBatteryStateRestorers.clear();
		}
	}

	/**
	 * Checks the SDK only while the static reason is still null: Kitkat or newer records the empty
	 * string and returns, older versions record a reason and throw IllegalStateException. Once a
	 * non-empty reason exists, each later call throws it, in any instance.
	 */
	private void checkWetherBatteryMonitoringAllowed() {

		if (nonMonitoringReason.get() == null) {
			int sdk = ImplReg.getBuildQuery().getSdkVersion(mIDevice);

			if (sdk >= ImplReg.getBuildQuery().getVersionCodeOfKitkat()) {
				// compareAndSet keeps any reason another thread recorded meanwhile.
				nonMonitoringReason.compareAndSet(null, "");
				return;

			} else {
				RecycledStringBuilder rsb = RecycledStringBuilder.recycle("Battery monitoring is not supported in SDK#");
				try {
					forbidBatteryMonitoring(rsb.get().append(sdk).toString(), null, true);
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
	 * Records msg as the reason only when none is recorded yet, so the first non-empty reason
	 * wins; with doThrow it throws IllegalStateException.
	 */
	private void forbidBatteryMonitoring(String msg, Exception e, boolean doThrow) {
		String prev = nonMonitoringReason.get();
		if (prev == null || prev.isEmpty()) {
			nonMonitoringReason.compareAndSet(prev, msg);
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
	 * Restores the device first, then forbids further monitoring; start passes doThrow true so its
	 * caller gets IllegalStateException, while probe passes false and only logs.
	 */
	private void onAssertionFailure(AssertorException ae, boolean doThrow) {
		stopMonitoringBatteryPrivate();
		forbidBatteryMonitoring("Stoped battery monitoring due to an assertion failure", ae, doThrow);
	}

	/**
	 * Returns the first option equal to a trimmed line of dumpsys -l, scanning in the order
	 * services are listed; null when none matches, after logging the options joined by commas.
	 */
	private String detectServiceName(String... options) throws IOException {
		RecycledStringLinkedList servicesR = executeAdbCommandInDefaultLocation("dumpsys", "-l");

		for (String serviceName : servicesR.get()) {
			for (String s : options) {
				if (s.equals(serviceName.trim())) {
					return s;
				}
			}
		}

		servicesR.purge();

		RecycledStringBuilder sbr = RecycledStringBuilder.recycle();

		UiaLogger.join(sbr.get(), options, "", COMMA);
		UiaLogger.e("None of the following services is supported by the device: ", sbr);
		sbr.purge();

		return null;
	}

	/**
	 * Fills the mapper from dumpsys activity providers: lines containing /u are matched with
	 * UID_PACKAGE_NAME, and each name containing a dot is mapped to its uid token. Start calls it
	 * once, and updatePackageNameForUid again when a uid's description names no package.
	 */
	private void updatePackageNamesUsingActivityProviders() throws IOException {
		RecycledStringLinkedList activityProviders = executeAdbCommandInDefaultLocation("dumpsys", "activity", "providers");
		RecycledStringLinkedList activityProviders2 = grep(activityProviders.get(), "/u");

		activityProviders.purge();
		List<String[]> packageEntries = grepRegex(activityProviders2.get(), UID_PACKAGE_NAME, 2);

		for (String[] entry : packageEntries) {

			// Only dotted names are taken as package names
			if (entry[0].contains(".")) {
				Object uid = extractUid(entry[1]);
				mPackageMapperUidNameMapper.updatePackageForUid(uid, entry[0]);
			}
		}

		activityProviders2.purge();
	}

	/**
	 * One probe's snapshot: per-key maps of drain accumulated since the reset for rest, wifi, cpu,
	 * gpu and total (tpe), per-key top times from the history, and deltas against the previous
	 * snapshot. Keys are uid tokens, other power-use types such as user names, or _summarized_ for
	 * sums.
	 */
	private class DrainStatistics implements IPurgeableType {

		/**
		 * Creation time; updateTopStats uses it to close the last top period.
		 */
		private final long timestamp;

		private final Map<Object, RecycledDouble> mRestData = new HashMap<>();
		private final Map<Object, RecycledDouble> mWifiData = new HashMap<>();
		private final Map<Object, RecycledDouble> mCpuData = new HashMap<>();
		private final Map<Object, RecycledDouble> mGpuData = new HashMap<>();
		private final Map<Object, RecycledDouble> mTpeData = new HashMap<>();

		private final Map<Object, RecycledLong> mTopTimes = new HashMap<>();

		/**
		 * Leaked totals carried from snapshot to snapshot, so the spreading methods only
		 * distribute growth since the previous one.
		 */
		private double mLeakedWifiDrain;
		private double mLeakedTotalDrain;
		/**
		 * The screen line's drain, which spreadTotalLeakedDelta may raise before
		 * setScreenTimeDeltas reads it.
		 */
		private double mTotalScreenDrain;

		/**
		 * setScreenTimeDeltas replaces this with the previous snapshot's map and adds this probe's
		 * shares, so one map accumulates across probes and purge leaves it alone.
		 */
		private Map<Object, RecycledDouble> mScreenData = new HashMap<>();
		private Map<Object, RecycledDouble> mRestDeltas = new HashMap<>();
		private Map<Object, RecycledDouble> mWifiDeltas = new HashMap<>();
		private Map<Object, RecycledDouble> mCpuDeltas = new HashMap<>();
		private Map<Object, RecycledDouble> mGpuDeltas = new HashMap<>();
		private Map<Object, RecycledDouble> mTpeDeltas = new HashMap<>();

		/**
		 * Null until calculateTopTimesDeltas runs; setTopTimeRelatedDeltas reads it, so that call
		 * must come first.
		 */
		private Map<Object, RecycledLong> mTopTimesDeltas;

		/** Scales the output values; the maps keep their raw values for the next probe. */
		private double normalCoef = 1.0;

		private Map<Object, RecycledDouble> mScreenDeltas = new HashMap<>();

		public DrainStatistics() {
			timestamp = Time.getTimeMilliSec();
		}

		@Override
		public void purge() {

			purgeMapMayRecycleDouble(mRestData);

			purgeValuesOfMapAnyDouble(mWifiData);

			PurgeMap.purgeValuesOfMapAnyLong(mTopTimes);

			purgeValuesOfMapAnyDouble(mRestDeltas);
			purgeValuesOfMapAnyDouble(mWifiDeltas);
			purgeValuesOfMapAnyDouble(mScreenDeltas);
		}

		public long getTimestamp() {
			return timestamp;
		}

		/**
		 * Only sets the output coefficient and keeps stored values raw, so the next probe's deltas
		 * stay in the original unit; e.g. PERCENT with capacity 2500 gives 0.04, turning 50 mAh
		 * into 2. A capacity of zero or below leaves it at 1.
		 */
		public DrainStatistics normalizeToPercents(DrainUnit desiredDrainUnit, double maxCapacity) {

			if (desiredDrainUnit == DrainUnit.PERCENT && maxCapacity > 0.0) {
				normalCoef = 100.0 / maxCapacity;
			}
			return this;
		}

		private void setScreenDrain(double screenDrain) {
			mTotalScreenDrain = screenDrain;
		}

		public double getScreenDrain() {
			return mTotalScreenDrain;
		}

		public void putRestDrain(Object key, double value) {
			putDrain(key, value, mRestData);
		}

		public void putWifiDrain(Object key, double value) {
			putDrain(key, value, mWifiData);
		}

		public void putCpuDrain(Object key, double value) {
			putDrain(key, value, mCpuData);
		}

		public void putGpuDrain(Object key, double value) {
			putDrain(key, value, mGpuData);
		}

		public void putTpeDrain(Object key, double value) {
			putDrain(key, value, mTpeData);
		}

		/**
		 * Stores only positive values, so zero drain leaves no entry; an existing entry is
		 * replaced, not added to.
		 */
		private void putDrain(Object key, double value, Map<Object, RecycledDouble> data) {
			if (value > 0.0) {
				data.put(key, RecycledDouble.recycle(value));
			}
		}

		/**
		 * Adds a positive delta to the key's entry, creating it when absent; a negative delta is
		 * only logged and zero is ignored. packageName and component only feed the log text.
		 */
		private <K> void sIncrementValueOf(K uid, double deltaParticular, String packageName, String component, Map<K, RecycledDouble> data) {

			if (deltaParticular <= 0.0) {

				if (deltaParticular < 0.0) {
					RecycledStringBuilder rsb = RecycledStringBuilder.recycle("How comes that the drain of ");

					rsb.get().append(component).append(" for uid=").append(uid).append(" has decreased by ").append(-deltaParticular);
					UiaLogger.w(rsb.toString());
					rsb.purge();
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
					sb.append(" has caused ").append(component).append("'s drain of ");
					sb.append(deltaParticular);

					BATTERY.trace(sb.toString());
					rsb.purge();

				} else {
					drain.plus(deltaParticular);
					BATTERY.trace(component, " increases ", uid, "'s drain by ", deltaParticular, " to ", drain);
				}
			}
		}

		/**
		 * Writes the accumulated rest, wifi, screen, cpu and gpu maps, not their deltas, into
		 * result; each key, _summarized_ included, becomes one sample.
		 */
		public void putDataWithPackageNames(MonitorData result, PackageUidNameMapper png) {

			putParticularDataWithPackageNames(result, png, mRestData, DeviceMonitorSampleType.BATTERY_REST);
			putParticularDataWithPackageNames(result, png, mWifiData, DeviceMonitorSampleType.BATTERY_WIFI);
			putParticularDataWithPackageNames(result, png, mScreenData, DeviceMonitorSampleType.BATTERY_SCREEN);

			putParticularDataWithPackageNames(result, png, mCpuData, DeviceMonitorSampleType.BATTERY_CPU);
			putParticularDataWithPackageNames(result, png, mGpuData, DeviceMonitorSampleType.BATTERY_GPU);
		}

		/**
		 * Each sample key is prefix.value(), ':' and the package name when the mapper knows one,
		 * otherwise the raw key; the builder is cut back to the prefix after each entry, and
		 * values are scaled by normalCoef.
		 */
		private void putParticularDataWithPackageNames(MonitorData result, PackageUidNameMapper png, Map<? extends Object, RecycledDouble> deltas,
				DeviceMonitorSampleType prefix) {

			RecycledStringBuilder rsb = RecycledStringBuilder.recycle(prefix.value());

			StringBuilder sb = rsb.get();
			sb.append(':');

			int initialLen = sb.toString().length();

			for (Map.Entry<? extends Object, RecycledDouble> entry : deltas.entrySet()) {

				String packageName = png.getPackageName(entry.getKey());

				if (packageName == null) {
					sb.append(entry.getKey());
				} else {
					sb.append(packageName);
				}

				result.addData(sb.toString(), entry.getValue().get() * normalCoef);
				BATTERY.trace("Delta for ", sb.toString(), " = ", entry.getValue(), " // UID=", entry.getKey());

				rsb.deleteEnd(initialLen);
			}
			rsb.purge();
		}

		/**
		 * probeMayThrowAE compares the size of this map between snapshots.
		 */
		public Map<Object, RecycledDouble> getDeltas() {
			return mRestDeltas;
		}

		private Map<Object, RecycledDouble> getData() {
			return mRestData;
		}

		/**
		 * Each of these computes current minus previous per key of the current map through sumUp
		 * with COEF_FOR_DELTAS; keys only in prev get no delta.
		 */
		public Map<Object, RecycledDouble> calculateRestDeltas(DrainStatistics prev, IAssertor assertor) {
			mRestDeltas = sumUp(mRestData, prev.getData(), COEF_FOR_DELTAS);
			return mRestDeltas;
		}

		public Map<Object, RecycledDouble> calculateWifiDeltas(DrainStatistics prev, IAssertor assertor) {
			mWifiDeltas = sumUp(mWifiData, prev.mWifiData, COEF_FOR_DELTAS);
			return mWifiDeltas;
		}

		public Map<Object, RecycledDouble> calculateCpuDeltas(DrainStatistics prev, IAssertor assertor) {
			mCpuDeltas = sumUp(mCpuData, prev.mCpuData, COEF_FOR_DELTAS);
			return mCpuDeltas;
		}

		public Map<Object, RecycledDouble> calculateGpuDeltas(DrainStatistics prev, IAssertor assertor) {
			mGpuDeltas = sumUp(mGpuData, prev.mGpuData, COEF_FOR_DELTAS);
			return mGpuDeltas;
		}

		public Map<Object, RecycledDouble> calculateTpeDeltas(DrainStatistics prev, IAssertor assertor) {
			mTpeDeltas = sumUp(mTpeData, prev.mTpeData, COEF_FOR_DELTAS);
			return mTpeDeltas;
		}

		/**
		 * The same subtraction for top times; doProbe calls it after updateTopStats rebuilds
		 * mTopTimes.
		 */
		public Map<Object, RecycledLong> calculateTopTimesDeltas(DrainStatistics prev, IAssertor assertor) {
			mTopTimesDeltas = sumUp(mTopTimes, prev.mTopTimes, COEF_FOR_DELTAS);
			return mTopTimesDeltas;
		}

		/**
		 * Stores the growth of the total rest drain under _summarized_ and keeps the fresh total;
		 * if the total shrank it logs the decrease and keeps the previous total, so the summary
		 * does not go down.
		 */
		public void calculateTotalRestDelta(double totalDrainRest, DrainStatistics prev, IAssertor assertor) {
			RecycledDouble prevValueR = prev.mRestData.get("_summarized_");

			if (putDeltaOfTotalValue(totalDrainRest, prevValueR, mRestDeltas, //
					"How comes that the total rest-drain has decreased by ")) {

				putRestDrain("_summarized_", totalDrainRest);
			} else {
				putRestDrain("_summarized_", getValueOfRecycledDoubleOrDefault(prevValueR));
			}
		}

		/**
		 * A missing previous value counts as 0, so the first call records the whole fresh value;
		 * e.g. 7.5 after 5.0 stores 2.5 and returns true.
		 */
		private boolean putDeltaOfTotalValue(double freshValue, RecycledDouble prevValueR, Map<Object, RecycledDouble> deltas, String msgOnProblem) {
			final double drainDeltaRest;
			double prevValue = getValueOfRecycledDoubleOrDefault(prevValueR);

			if (freshValue >= prevValue) {
				drainDeltaRest = freshValue - prevValue;
				deltas.put("_summarized_", RecycledDouble.recycle(drainDeltaRest));
				return true;

			} else {
				RecycledStringBuilder rsb = RecycledStringBuilder.recycle(msgOnProblem);
				rsb.get().append(prevValue - freshValue);

				UiaLogger.w(rsb.toString());
				rsb.purge();
				return false;
			}
		}

		private double getValueOfRecycledDoubleOrDefault(RecycledDouble valueR) {
			return (valueR == null) ? 0.0 : valueR.get();
		}

		/**
		 * Spreads the screen drain's growth over the uids by their top-time deltas, stores the
		 * whole growth under _summarized_, then adds every delta into the screen map taken over
		 * from prevStat; must follow calculateTopTimesDeltas.
		 */
		public void setScreenTimeDeltas(DrainStatistics prevStat, IPackageNameGetter png, RecycledStringLinkedList historyR) {
			double screenDelta = getScreenDelta(prevStat);

			setTopTimeRelatedDeltas(screenDelta, png, "screen", mScreenDeltas, historyR);
			mScreenDeltas.put("_summarized_", RecycledDouble.recycle(screenDelta));

			mScreenData = prevStat.mScreenData;

			for (Map.Entry<Object, RecycledDouble> scrnDelta : mScreenDeltas.entrySet()) {
				sIncrementValueOf(scrnDelta.getKey(), scrnDelta.getValue().get(), png.getPackageName(scrnDelta.getKey()), "scrn", mScreenData);
			}
		}

		private double getScreenDelta(DrainStatistics prevStat) {
			return mTotalScreenDrain - prevStat.mTotalScreenDrain;
		}

		/**
		 * Keeps the new leaked wifi total and spreads its growth since prevStat over the top-time
		 * deltas into mWifiDeltas.
		 */
		public void addLeakedWifiDeltas(double leakedWifiDrain, DrainStatistics prevStat, IPackageNameGetter png, RecycledStringLinkedList historyR) {

			mLeakedWifiDrain = leakedWifiDrain;
			double delta = leakedWifiDrain - prevStat.mLeakedWifiDrain;

			setTopTimeRelatedDeltas(delta, png, WIFI, mWifiDeltas, historyR);
		}

		/**
		 * Splits delta over uids by their top-time deltas; e.g. delta 6.0 with A 2000 ms and B
		 * 1000 ms gives ratio 0.002, so A gets 4.0 and B 2.0. Zero does nothing, a negative delta
		 * yields negative shares that sIncrementValueOf only logs, and the top-time deltas must
		 * sum above zero.
		 */
		private void setTopTimeRelatedDeltas(double delta, IPackageNameGetter png, String category, //
				Map<Object, RecycledDouble> resultMap, RecycledStringLinkedList historyR) {

			if (delta != 0.0) {

				long totalTopTimeDeltas = 0;

				for (RecycledLong v : mTopTimesDeltas.values()) {
					totalTopTimeDeltas += v.get();
				}
				doAssert(totalTopTimeDeltas > 0, historyR.get());

				double ratio = delta / totalTopTimeDeltas;

				for (Map.Entry<Object, RecycledLong> e : mTopTimesDeltas.entrySet()) {
					double contribution = ratio * e.getValue().get();
					Object uid = e.getKey();

					sIncrementValueOf(uid, contribution, png.getPackageName(uid), category, resultMap);
				}
			}
		}

		/**
		 * Distributes the leak's growth since prevStat over the uids by their total-drain deltas
		 * and over the screen by its delta; e.g. growth 10 with tpe deltas A 30, B 10 and screen
		 * delta 10 gives ratio 0.2: A's rest grows by 6, B's by 2 and the screen total by 2.
		 * Without growth it carries the previous leaked total over and returns 0.
		 */
		public double spreadTotalLeakedDelta(double leakedDrain, DrainStatistics prevStat, IPackageNameGetter png, List<String> pwi) {
			double delta = leakedDrain - prevStat.mLeakedTotalDrain;

			if (delta <= 0.0) {
				mLeakedTotalDrain = prevStat.mLeakedTotalDrain;
				delta = 0.0;

			} else {
				mLeakedTotalDrain = leakedDrain;

				// Requires calculateTpeDeltas to have run for this snapshot.
				doAssert(!mTpeDeltas.isEmpty(), pwi);

				double totalDeltas = 0.0;

				for (Map.Entry<Object, RecycledDouble> e : mTpeDeltas.entrySet()) {
					if (!"_summarized_".equals(e.getKey())) {
						totalDeltas += e.getValue().get();
					}
				}

				double screenDelta = getScreenDelta(prevStat);

				doAssert(totalDeltas + screenDelta > 0.0, pwi);

				double ratio = delta / (totalDeltas + screenDelta);

				for (Map.Entry<Object, RecycledDouble> e : mTpeDeltas.entrySet()) {
					double contribution = ratio * e.getValue().get();
					Object uid = e.getKey();

					sIncrementValueOf(uid, contribution, png.getPackageName(uid), "rest", mRestData);
				}
				// The screen share goes into mTotalScreenDrain, so setScreenTimeDeltas later
				// spreads it with the rest of the screen growth.
				mTotalScreenDrain += ratio * screenDelta;
			}
			return delta;
		}

		/**
		 * Copies each previous rest value that is missing here or larger into this snapshot, so
		 * each key's accumulated rest drain, _summarized_ included, does not decrease between
		 * probes; e.g. previous 3.2 and current 3.0 leaves 3.2.
		 */
		public void ensureRestDataHasNotDecreased(DrainStatistics mStats) {
			Iterator<Map.Entry<Object, RecycledDouble>> iterator;

			for (iterator = mStats.mRestData.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<Object, RecycledDouble> prevRest = iterator.next();

				Object key = prevRest.getKey();
				double prevValue = prevRest.getValue().get();

				if (mRestData.containsKey(key)) {
					if (mRestData.get(key).get() < prevValue) {
						putRestDrain(key, prevValue);
					}
				} else {
					putRestDrain(key, prevValue);
				}
			}
		}

		/**
		 * Adds each entry of wifiDeltas times coefficient times ratio into mWifiDeltas; a product
		 * of zero or below adds nothing, and component only names the source in the log.
		 */
		private void addWifiDrain(double ratio, Map<RecycledInt, RecycledDouble> wifiDeltas, double coefficient, String component) {

			final double multiplier = coefficient * ratio;

			if (multiplier > 0.0) {

				final Map<Object, RecycledDouble> totalDeltas = mWifiDeltas;

				for (Map.Entry<RecycledInt, RecycledDouble> cacheEntry : wifiDeltas.entrySet()) {
					double addedValue = cacheEntry.getValue().get() * multiplier;

					sIncrementValueOf(cacheEntry.getKey(), addedValue, null, component, totalDeltas);
				}
			}
		}

		/**
		 * Note -- there are two types to be summarized: {@link RecycledLong} and {@link RecycledDouble}.
		 * <BR>The genericity in this method is ensured by {@link RecycledSummarizable#recycleSumWith}.
		 *
		 * @return Map of curr + coef * prev for every key of currMap
		 */
		private <K, T extends RecycledSummarizable<T>> Map<K, T> sumUp(Map<K, T> currMap, Map<K, T> prevMap, double coef) {

			// The key check ignores _summarized_ and only logs when the current snapshot has fewer
			// keys than the previous one; such keys get no result entry.
			if (currMap.size() < prevMap.size()) {
				Set<K> curr = new HashSet<>(currMap.keySet());
				curr.remove("_summarized_");

				Set<K> prev = new HashSet<>(prevMap.keySet());
				prev.remove("_summarized_");

				if (curr.size() < prev.size()) {
					UiaLogger.w("Some battery application data were lost, investigate..");
					UiaLogger.d("Dump maps curr <-vs-> prev: ", curr, " <-vs-> ", prev);

				}
			}

			Map<K, T> result = new HashMap<>();

			RecycledStringBuilder rsb = RecycledStringBuilder.recycle("For ");
			StringBuilder sb = rsb.get();
			final int initialLen = sb.length();

			for (Map.Entry<K, T> cur : currMap.entrySet()) {

				T prevValue = prevMap.get(cur.getKey());
				T curValue = cur.getValue();

				T sum = (T) curValue.recycleSumWith(prevValue, coef);
				result.put(cur.getKey(), sum);

				// Each entry is traced as For key: cur-1.0*prev=sum, and the builder is then cut
				// back to For.
				sb.append(cur.getKey()).append(": ").append(curValue);

				if ((prevValue != null) && (coef != 0)) {

					if (coef > 0.0) {
						sb.append('+');
					}
					sb.append(coef).append('*').append(prevValue);
				}

				BATTERY.trace(sb.append('=').append(sum).toString());
				rsb.deleteEnd(initialLen);
			}

			rsb.purge();
			return result;
		}

		/**
		 * Rebuilds mTopTimes from the whole history since the reset on every probe, so top times
		 * accumulate like the drains. The history is the lines before the first blank line of the
		 * batterystats output that contain top, parsed by PLUS_MINUS_TOP, and each event also
		 * updates the name mapper.
		 */
		public RecycledStringLinkedList updateTopStats(List<String> historyL, IPackageNameGetter png, long initialTimestamp) {

			RecycledStringLinkedList historyR = grep(searchLinesBefore(historyL, isTrimmedEmpty), "top");

			List<String> history = historyR.get();
			boolean pureTopIsFound = false;

			long latestTopMinus = Long.MAX_VALUE;
			long latestTopPlus = 0;
			Object topUid = null;

			List<String[]> topPM = grepRegex(history, PLUS_MINUS_TOP, 4);
			doAssert(!topPM.isEmpty(), history);

			mTopTimes.clear();
			// The closing offset is this snapshot's age measured from initialTimestamp, which
			// start takes just after the batterystats reset; e.g. 65000 gives +65000ms.
			RecycledStringBuilder rsb = RecycledStringBuilder.recycle("+");
			rsb.get().append(getTimestamp() - initialTimestamp).append("ms");

			// Closing "-top" entry at the current time, so that the last top period is accounted for;
			// a history that already ends with "-top" (no app on top now) needs none.
			if (!"-top".equals(topPM.get(topPM.size() - 1)[1])) {
				topPM.add(new String[] { rsb.toString(), "-top", "0", "root" });
			}
			rsb.purge();

			for (String[] e : topPM) {
				Object uid = extractUid(e[2]);
				String packageName = e[3];
				png.updatePackageForUid(uid, packageName);

				// The event with a leading space names the app on top when the history starts; it
				// must come first and only once, and its offset may be 0.
				if (" top".contentEquals(e[1])) {
					long offsetMs = extractTimeInMs(e[0], false);

					doAssert(!pureTopIsFound, history);
					doAssert(topUid == null, history);

					pureTopIsFound = true;
					topUid = uid;
					latestTopPlus = offsetMs;

				} else {
					// Every other event needs that starting state and a positive offset.
					doAssert(pureTopIsFound, history);
					long offsetMs = extractTimeInMs(e[0], true);

					// -top closes the current period, giving its owner the time since its start,
					// e.g. 5000 - 1200 = 3800 ms; two -top in a row fail the assertion.
					if ("-top".contentEquals(e[1])) {
						doAssert(topUid != null, history);
						doAssert(latestTopMinus == Long.MAX_VALUE, history);
						doAssert(latestTopPlus >= 0, history);

						addTopTime(topUid, offsetMs - latestTopPlus, png.getPackageName(topUid));
						latestTopMinus = offsetMs;

					} else if ("+top".contentEquals(e[1])) {
						// A +top must follow a -top; the gap with nothing on top is split, the new
						// uid getting half rounded down and the previous owner the rest, e.g. 301
						// ms gives 150 and 151.
						doAssert(latestTopMinus < Long.MAX_VALUE, history);

						long noonesTime = (offsetMs - latestTopMinus);

						if (noonesTime > 0) {
							addTopTime(uid, noonesTime / 2, packageName);
							addTopTime(topUid, noonesTime - (noonesTime / 2), png.getPackageName(topUid));
						} else {
							doAssert(noonesTime == 0, history);
						}

						// The new uid owns the top from this offset.
						latestTopMinus = Long.MAX_VALUE;
						latestTopPlus = offsetMs;
						topUid = uid;
					} else {
						doAssert(false, history);
					}
				}
			}
			return historyR;
		}

		/**
		 * Adds a positive duration to the uid's top time, creating the entry when absent; a
		 * negative one is logged as an error and zero is ignored.
		 */
		private void addTopTime(Object uid, long duration, String packageName) {

			if (duration <= 0) {
				if (duration < 0) {
					RecycledStringBuilder rsb = RecycledStringBuilder.recycle("How comes that the top time for uid=");
					rsb.get().append(uid).append(" has decreased by ").append(-duration);
					UiaLogger.e(rsb.toString());
					rsb.purge();
				}

			} else {
				RecycledLong prevDuration = mTopTimes.get(uid);

				if (prevDuration == null) {
					mTopTimes.put(uid, RecycledLong.recycle(duration));

					RecycledStringBuilder rsb = RecycledStringBuilder.recycle();
					StringBuilder sb = rsb.get();

					sb.append("uid=").append(uid);
					if (packageName != null) {
						sb.append(" (").append(packageName).append(')');
					}
					sb.append(" has been on top during ").append(duration).append("ms");
					BATTERY.trace(sb.toString());
					rsb.purge();

				} else {
					prevDuration.plus(duration);
					BATTERY.trace(uid.toString(), "'s top time has been increased by ", duration, " to ", prevDuration);
				}
			}
		}

		/**
		 * Parses the text after the first '+', or from the start when there is none, as digit runs
		 * each followed by d, h, m, s or ms; e.g. +1m02s345ms gives 60000 + 2000 + 345 = 62345.
		 * Whitespace may not split digits from their unit, other letters throw RuntimeException,
		 * other characters end the parse, and verifyResult requires a positive result.
		 */
		private long extractTimeInMs(String line, boolean verifyResult) {
			int idx = line.indexOf('+') + 1;

			long number = 0;
			long durationMs = 0;

			for (; idx < line.length(); idx++) {
				char c = line.charAt(idx);

				if (Character.isWhitespace(c)) {
					doAssert(number == 0, line);

				} else if (Character.isDigit(c)) {
					number = 10 * number + c - '0';

				} else if (Character.isLetter(c)) {

					TimeUnit unit;

					switch (c) {
					case 'd':
						unit = TimeUnit.DAYS;
						break;
					case 'h':
						unit = TimeUnit.HOURS;
						break;
					case 'm':
						// m followed by s is milliseconds and consumes the s; a lone m is minutes.
						if ('s' == line.charAt(idx + 1)) {
							unit = TimeUnit.MILLISECONDS;
							idx++;
						} else {
							unit = TimeUnit.MINUTES;
						}
						break;
					case 's':
						unit = TimeUnit.SECONDS;
						break;
					default:
						String msg = "Cannot parse duration from line: " + line;
						UiaLogger.e(msg);
						throw new RuntimeException(msg);
					}

					// Each unit converts the digits read since the last unit, which are then
					// reset.
					durationMs += unit.toMillis(number);
					number = 0;

				} else {
					if (!Character.isWhitespace(c)) {
						UiaLogger.w("Cannot parse time offset from '" + line + "' because of character ASCII=" + (int) c);
					}
					break;
				}
			}
			BATTERY.trace("Extracted ", durationMs, "ms from: ", line);

			if (verifyResult) {
				doAssert(durationMs > 0, line);
			}
			return durationMs;
		}
	}

	/**
	 * Keeps package name to uid, overwritten by each update, and uid to package name, which keeps
	 * the shortest name seen for that uid; reads and updatePackageMapper lock on mPackageMapper.
	 */
	private class PackageUidNameMapper implements IPackageNameGetter {
		private final Map<String, Object> mPackageMapper;
		private final Map<Object, String> mPackageBackMapper;

		{
			mPackageMapper = new HashMap<>();
			mPackageBackMapper = new HashMap<>();
		}

		@Override
		public void updatePackageMapper(List<String> lines) {
			RecycledStringLinkedList uidLinesR = grep(lines, ",i,uid,");

			final String sTarget = ",i,uid,";

			synchronized (mPackageMapper) {

				for (String line : uidLinesR.get()) {
					int idx1 = line.indexOf(sTarget);
					doAssert(idx1 > 0, line);

					idx1 += sTarget.length();

					int idx2 = line.indexOf(',', idx1);
					doAssert(idx2 > idx1, line);

					String packageName = line.substring(idx2 + 1);

					if (!mPackageMapper.containsKey(packageName)) {
						int uid = Integer.parseInt(line.substring(idx1, idx2));
						doAssert(uid >= 0, line);

						RecycledInt uidR = RecycledInt.recycle(uid);
						BATTERY.trace("UID=", uidR, ": ", packageName);
						updatePackageForUid(uidR, packageName);
					}
				}
			}
			uidLinesR.purge();
		}

		@Override
		public Object getPackageUid(String packageName) {
			synchronized (mPackageMapper) {
				return mPackageMapper.get(packageName);
			}
		}

		@Override
		public String getPackageName(Object uid) {
			synchronized (mPackageMapper) {
				return mPackageBackMapper.get(uid);
			}
		}

		@Override
		public void updatePackageForUid(Object uid, String packageName) {

			doAssert(uid != null);
			doAssert(UiaStringUtils.isNotEmpty(packageName));

			mPackageMapper.put(packageName, uid);

			String prevPackageName = mPackageBackMapper.get(uid);

			if (prevPackageName == null) {
				mPackageBackMapper.put(uid, packageName);
			} else {
				if (packageName.length() < prevPackageName.length()) {
					mPackageBackMapper.put(uid, packageName);
					BATTERY.trace("UID=", uid, "'s package name ", packageName, " is shorter than ", prevPackageName);
				}
			}
		}
	}

	/**
	 * The view of the name mapper that the DrainStatistics methods take.
	 */
	private interface IPackageNameGetter {

		/**
		 * Returns the uid most recently mapped to packageName, or null.
		 */
		Object getPackageUid(String packageName);

		/**
		 * @param uid -- non-null uid token or a tag (e.g. a user name like "root")
		 * @return The package name mapped to the uid, or null if none
		 */
		String getPackageName(Object uid);

		void updatePackageForUid(Object uid, String packageName);

		void updatePackageMapper(List<String> lines);
	}

}
