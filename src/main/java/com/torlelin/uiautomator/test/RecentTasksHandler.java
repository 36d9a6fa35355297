/*
 * Force-stops apps that were used or started since the previous cleanup, skipping its own package,
 * system UI, "android" and the launcher. On M and later it reads usage stats from BEGIN_TIME to
 * now, keeps the newest entry per package, and stops each used package that also appears in the ps
 * package list, or every used one if ps failed. Below M it scans running processes and stops those
 * started at or after the largest start time recorded by the previous scan. The static times and
 * the blacklist are shared by the single instance across calls.
 */
package com.torlelin.uiautomator.test;

import android.Manifest;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import androidx.test.InstrumentationRegistry;

import com.torlelin.uiautomator.test.utils.UiaLogger;
import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class RecentTasksHandler {

    public static final String UIAUTOMATOR_PKG_NAME = "com.torlelin.uiautomator.test";
    public static final String ANDROID_SYSTEM_UI = "com.android.systemui";
    public static final String ANDROID = "android";
    /**
     * Lower bound of the usage-stats query window; it starts at 0, so the first pass covers all
     * recorded usage, and each completed clear moves it to that clear's start.
     */
    public static AtomicLong BEGIN_TIME = new AtomicLong(0);
    /**
     * Largest process start time seen so far on the pre-M path; the next scan only stops processes
     * started at or after it.
     */
    public static AtomicLong PROCESSES_MAX_START_TIME = new AtomicLong(0);
    private static RecentTasksHandler instance = null;
    private static List<String> blackList = new ArrayList<>();
    private UsageStatsManager usageStatsManager;

    private AtomicBoolean isClearOperationIsDone = new AtomicBoolean(false);

    /**
     * The constructor grants PACKAGE_USAGE_STATS before fetching the manager, because
     * queryUsageStats returns no data without that permission.
     */
    public static RecentTasksHandler getInstance() {
        if (instance == null) {
            instance = new RecentTasksHandler(InstrumentationRegistry.getInstrumentation().getContext());
        }
        return instance;
    }

    private RecentTasksHandler(Context context) {
        UiAutomationWrapper.grantPermissions(Manifest.permission.PACKAGE_USAGE_STATS);
        usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        String launcherPackageName = UIExecutor.getUiDevice().getLauncherPackageName();
        Collections.addAll(blackList, UIAUTOMATOR_PKG_NAME, ANDROID_SYSTEM_UI, ANDROID, launcherPackageName);
    }

    /**
     * The start time is taken before the pass, so apps used while the pass runs still fall inside
     * the next window; the flag reads false until the pass finishes.
     */
    public synchronized void clearRecentTasks() {
        isClearOperationIsDone.set(false);
        long start = System.currentTimeMillis();
        clearRecentTasksInt();
        BEGIN_TIME.set(start);
        isClearOperationIsDone.set(true);
    }

    public boolean isClearOperationIsDone() {
        return isClearOperationIsDone.get();

    }

    private void clearRecentTasksInt() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            clearRunningTasksLollip();
        } else {
            // Stays null when ps fails, and a null list makes isAppStatsRelevant skip the running
            // check entirely.
            List<String> runningPackages = null;
            try {
                runningPackages = ShellExecutor.getInstance().getRunningPackagesFromPs();
            } catch (Exception e) {
                UiaLogger.e("Failed to run adb shell ps", e);
            }
            List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, BEGIN_TIME.get(), System.currentTimeMillis());
            // An empty result gets one retry after 500 ms; a second empty result leads to the "no
            // recent apps" log.
            if (stats == null || stats.isEmpty()) {
                UiaLogger.i("Failed to get recently used apps at first attempt. Retrying after 500 ms..");

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

                stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, BEGIN_TIME.get(), System.currentTimeMillis());
            }

            Map<String, UsageStats> outList = new HashMap<>();
            filterListByLastTimestampPerPackage(stats, outList);
            int n = 0;
            if ((outList != null) && (outList.size() > 0)) {
                if ((outList != null) && (!outList.isEmpty())) {
                    for (UsageStats proc : outList.values()) {
                        if (isAppStatsRelevant(proc, runningPackages)) {
                            UiaLogger.d("Pkg: " + proc.getPackageName() + ", last time used: " + proc.getLastTimeUsed());
                            killPackage(proc.getPackageName());
                            n++;
                        }
                    }
                }
                UiaLogger.i("Close recent apps totally killed: " + n + " apps.");
            } else {
                UiaLogger.w("No recent apps found running to kill.");
            }

        }
    }

    /**
     * Keeps one entry per package, the one with the greatest last timestamp: entries for a package
     * with timestamps 100 then 200 leave the 200 entry in the map, whatever their order.
     */
    private void filterListByLastTimestampPerPackage(List<UsageStats> stats, Map<String, UsageStats> outList) {
        if (stats != null && !stats.isEmpty()) {
            for (UsageStats statistic : stats) {
                if (!outList.containsKey(statistic.getPackageName())
                        || (outList.containsKey(statistic.getPackageName()) && statistic.getLastTimeStamp() > outList.get(statistic.getPackageName()).getLastTimeStamp())) {
                    outList.put(statistic.getPackageName(), statistic);
                }
            }
        }
    }

    private void clearRunningTasksLollip() {
        long CLEANUP_START_TIME = System.currentTimeMillis();
        long MAX_START_TIME = PROCESSES_MAX_START_TIME.get();
        long LAST_CLEANUP_TIME;
        // With no recorded maximum, a fixed threshold of 8 * 1000 is used instead.
        if (MAX_START_TIME > 0) {
            LAST_CLEANUP_TIME = MAX_START_TIME;
        } else {
            LAST_CLEANUP_TIME = 8 * 1000;
        }

        List<AndroidAppProcess> processes = AndroidProcesses.getRunningAppProcesses();
        if (processes != null && !processes.isEmpty()) {
            for (AndroidAppProcess process : processes) {
                try {
                    long processStartTime = process.stat().starttime();
                    UiaLogger.i("Process " + process.name + " Start time: " + processStartTime);
                    if (isAppRelevant(process.name) && processStartTime >= LAST_CLEANUP_TIME) {
                        killPackage(process.name);
                    }
                    // The maximum is updated for every readable process, including blacklisted
                    // ones and those not stopped.
                    if (processStartTime > PROCESSES_MAX_START_TIME.get()) {
                        PROCESSES_MAX_START_TIME.set(processStartTime);
                    }
                } catch (IOException e) {
                    UiaLogger.e("Could not get process start time", e);
                }
            }
        }
        UiaLogger.i("Killing recentApps took: " + (System.currentTimeMillis() - CLEANUP_START_TIME));

    }

    /**
     * Failures are logged, not thrown, so one failed stop does not end the caller's loop.
     */
    private void killPackage(String pkg) {
        try {
            UiaLogger.i("Stopping package: " + pkg);
            ShellExecutor.getInstance().runADBCommand("am", "force-stop", pkg);
        } catch (Exception e) {
            UiaLogger.e("Failed to kill " + pkg, e);
        }

    }


    private boolean isAppStatsRelevant(UsageStats appStats, List<String> runningPackages) {

        // A last-used time of 0 marks a package not used in the window, so it is skipped.
        return appStats.getLastTimeUsed() > 0
                && isAppRelevant(appStats.getPackageName()) && (runningPackages == null || runningPackages.contains(appStats.getPackageName()));
    }

    private boolean isAppRelevant(String currPkg) {
        // Null or empty names are never stopped, nor any blacklisted package.
        return (currPkg != null && !currPkg.isEmpty() && !blackList.contains(currPkg));
    }

}
