/*
 * Samples device load on a background daemon thread and publishes the latest sample as a shared,
 * reference-counted snapshot. Each loop pass fills a recycled MonitorData with total and
 * per-package CPU from "dumpsys cpuinfo", PSS memory from "dumpsys meminfo", the core count and a
 * battery probe. It then swaps that sample into mData. start() must run first to create the
 * thread. startDataMonitor and stopDataMonitor only toggle CPU and memory sampling while the loop
 * keeps running, and stop() ends the loop. Readers take snapshots through getMonitorData, which
 * raises the count that setMonitorData lowers when it replaces a snapshot.
 */
package com.torlelin.uiautomator.test;

import android.os.Build;
import android.util.Log;

import com.torlelin.uiautomator.test.monitor.BatteryMonitorInstantiator;
import com.torlelin.uiautomator.test.monitor.IBatteryMonitor;
import com.torlelin.uiautomator.test.monitor.MonitorData;
import com.torlelin.uiautomator.test.recycle.RecycledMonitorData;
import com.torlelin.uiautomator.test.screen.ScreenServersManager;
import com.torlelin.uiautomator.test.utils.Lullaby;
import com.torlelin.uiautomator.test.utils.UiaFuncs;
import com.torlelin.uiautomator.test.utils.UiaLogger;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataMonitor {
    private final static DataMonitor dataMonitor = new DataMonitor();
    /**
     * Caches compiled regular expressions keyed by their source string, so the patterns used on
     * every loop pass are compiled once rather than each second.
     */
    private static final Map<String, Pattern> compiledPatterns = new WeakHashMap<>();
    /**
     * Holds the most recent published snapshot and stays null until the loop finishes its first
     * pass.
     */
    private AtomicReference<RecycledMonitorData> mData = new AtomicReference<>(null);
    private Gson gson = new Gson();
    /**
     * Volatile because the monitor thread reads it while other threads toggle it.
     */
    private volatile boolean collectDataMonitor = false;
    private volatile boolean running = true;
    private Thread thread = null;
    private IBatteryMonitor battery = null;

    private DataMonitor() {
    }

    public void stopDataMonitor() {
        Log.i("Auto", "Stop collect data monitor");
        collectDataMonitor = false;
    }
    public void startDataMonitor() {
        Log.i("Auto", "Start collect data monitor");
        collectDataMonitor = true;
    }

    /**
     * Time of the last "Unable to get CPU info" log, used to limit that log to once per 60
     * seconds.
     */
    private long lastCpuError = 0;

    /**
     * Does not join the thread: the loop exits the next time it checks running, which happens at
     * the loop head and after the CPU and memory steps.
     */
    public void stop(){
        if (battery != null) {
            battery.stopBatteryMonitor();
        }
        stopDataMonitor();
        running = false;
        UiaLogger.i("screen server stopped");
    }
    public void start() {
        Log.i("Auto", "start vitalMonitor Thread");
        running = true;
        // Counted once per start and reused for every sample, both to scale per-package CPU and to
        // fill the "cores" entry.
        final int numberOfCors = getNumCores();
        // May be null, so every battery call in the loop checks it first.
        battery = BatteryMonitorInstantiator.getInstance();
        thread = new Thread("vital monitor") {


            @Override
            public void run() {
                while (running) {
                    RecycledMonitorData rdata = RecycledMonitorData.recycle();
                    MonitorData data = rdata.get();

                    if(collectDataMonitor) {
                        try {
                            getPackageCPU(data, numberOfCors);
                        }catch (IllegalStateException ise){
                            Log.e("Auto", "Unexpected failure in getPackageCPU", ise);
                            if(UiAutomationWrapper.isUiAutomationDisconnectDetected(ise)) {
                                DataMonitor.getInstance().stop();
                                ScreenServersManager.getInstance().stopServer();
                            }
                        }catch (Throwable e) {
                            UiaLogger.e("Monitor error", e);
                        }
                    }else{
                        Lullaby.sleep(250);
                    }

                    // Rechecked between steps so that stop() takes effect without waiting for the
                    // whole pass.
                    if (!running) {
                        break;
                    }

                    if(collectDataMonitor) {
                        getTopPackageMemory(data);
                    }else{
                        Lullaby.sleep(250);
                    }

                    // Added even when collection is off, so every published snapshot carries the
                    // core count.
                    data.addData("cores", numberOfCors);
                    if (!running) {
                        break;
                    }

                    if (battery != null) {
                        try {
                            battery.probe(data);
                        } catch (Exception e) {
                            UiaLogger.e("Battery monitor error", e);
                        }
                    }

                    // This extra reference belongs to mData. setMonitorData releases it when the
                    // next sample replaces this one.
                    rdata.incrementRefCount();
                    setMonitorData(rdata);

                    Lullaby.sleep(1000);
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    public static DataMonitor getInstance() {
        return dataMonitor;
    }

    /**
     * Raises the count for the caller before returning, and returns null before the first publish.
     * It shares the lock with setMonitorData, so a snapshot cannot lose its last count between the
     * get and the increment.
     */
    public synchronized RecycledMonitorData getMonitorData() {
        RecycledMonitorData retVal = mData.get();
        if(retVal != null){
            retVal.incrementRefCount();
        }
        return retVal;
    }

    private synchronized void setMonitorData(RecycledMonitorData data) {
        RecycledMonitorData prev = mData.get();
        if(prev != null){
            prev.decrementRefCount();
        }
        mData.set(data);
    }
    /**
     * The lookup runs outside the lock. Two threads missing at once may both compile, and the
     * later put replaces the earlier one.
     */
    private static Pattern compile(String s) {
        Pattern p = compiledPatterns.get(s);
        if (p == null) {
            p = Pattern.compile(s);
            synchronized (compiledPatterns) {
                compiledPatterns.put(s, p);
            }
        }
        return p;
    }


    private void getTopPackageMemory(MonitorData monitorData) {
        try {
            String data = executeAdbCommand(new String[] { "dumpsys", "meminfo" }, null);
            // Keeps only the per-process section that comes before the OOM-adjustment totals, so
            // the same process is not summed twice.
            data = data.split("Total PSS by OOM adjustment")[0]; // Not parsing total memory
            Pattern pssMemP;
            // Before Android N, lines read like "12345 kB: com.foo.bar (pid 1)" and the name is
            // group 2. From N onward, lines read like "12,345K: com.foo.bar", commas are stripped
            // from group 1, and the name is group 4.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                pssMemP = compile("(\\d+)\\s+[\\s\\(\\)\\d]*?kB\\:\\s+(\\S+)\\s");
            else
                pssMemP = compile("((\\d+\\,\\d+)+|(\\d+))*?K\\:\\s+(\\S+)\\s");
            Matcher m = pssMemP.matcher(data);
            int i = 0;
            double totalMem = 0;

            while (m.find()) {
                i++;
                String mem = m.group(1).replace(",", "");
                String packageName;
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                    packageName = m.group(2);
                else
                    packageName = m.group(4);

                if (!monitorData.containsKey("mem:" + packageName)) {
                    // Example: "12,345K: com.foo.bar" gives 12345 kB. That adds 12345 to the total
                    // and stores about 12.06 under "mem:com.foo.bar", since dividing by 1024
                    // converts kB to MB.
                    double pkgMem = Integer.parseInt(mem);

                    totalMem += pkgMem;

                    if (isExternalPackage(packageName)) {
                        monitorData.addData("mem:"
                                        + packageName,
                                pkgMem / 1024.);
                    }
                }
            }
            // Total covers every matched process, external or not, also in MB.
            monitorData.addData("mem", totalMem / 1024);
            Log.d("Auto", "Total PSS Memory: " + totalMem);
        }catch (IllegalStateException ise){
            Log.e("Auto", "Unexpected failure in getTopPackageMemory", ise);
            if(UiAutomationWrapper.isUiAutomationDisconnectDetected(ise)) {
                DataMonitor.getInstance().stop();
                ScreenServersManager.getInstance().stopServer();
            }
        } catch (Exception e) {
            UiaLogger.w("getTopPackageMemory exception", e);
        }
    }

    /**
     * Example: "com.android.chrome" is true, "com.android.systemui" and "com.sec.foo" are false,
     * "system" is false because it has no dot, and "com.foo.bar" is true.
     */
    private boolean isExternalPackage(String packageName) {
        return packageName.startsWith("com.android.chrome")
                || (!packageName.startsWith("com.android.")
                && !packageName.startsWith("com.samsung.")
                && !packageName.startsWith("com.sec.") && packageName
                .contains("."));
    }

    private void getPackageCPU(MonitorData monitorData, int cores) throws IOException {
        String data = executeAdbCommand(new String[] { "dumpsys", "cpuinfo" }, null);
        // Matches a totals line such as "12.5% TOTAL: 8% user + 4.5% kernel". Group 1 can be
        // negative and is clamped to 0 below.
        Pattern cpuP = compile("([\\-|\\d|\\.]+)\\%\\s+TOTAL\\:\\s+([\\d|\\.]+)\\%\\s+user.*?([\\d|\\.]+)\\%\\s+kernel");
        Matcher m = cpuP.matcher(data);
        if (!m.find()) {
            // When the totals line is absent, the whole dump is logged, but at most once a minute.
            if (System.currentTimeMillis() - lastCpuError > 60000) {
                UiaLogger.e("Unable to get CPU info\n" + data);
                lastCpuError = System.currentTimeMillis();
            }
        } else {
            double cpu = 0;
            try {
                cpu = Double.parseDouble(m.group(1));
                UiaLogger.d("cpu = " + cpu);
            } catch (Exception e) {
                UiaLogger.d("Failed to get cpu info " , e);
            }
            if (cpu < 0) {
                cpu = 0;
            }

            monitorData.addData("cpu", cpu);
            monitorData.addData("cpu user", Double.parseDouble(m.group(2)));
            monitorData.addData("cpu kernel", Double.parseDouble(m.group(3)));
        }

        // Matches process lines such as "3.2% 1234/com.foo.bar: ...": group 1 is the percentage
        // and group 2 is the name up to the next ':' or '/'. Only the first entry per external
        // package is kept, and its parsed value is divided by the core count.
        Pattern pp = compile("([\\d\\.]+)\\%\\s+\\d+/([^:/]+)[:/]");
        Matcher mm = pp.matcher(data);
        while (mm.find()) {
            String mem = mm.group(1);
            String packageName = mm.group(2);

            if (isExternalPackage(packageName) && !monitorData.containsKey("cpu:" + packageName)) {
                try {
                    monitorData.addData("cpu:" + packageName, UiaFuncs.parseIntAsDouble(mem) / cores);
                } catch (Exception e) {
                    UiaLogger.d("Failed to get memory info ");
                }
            }
        }
    }
    private String executeAdbCommand(String[] commands, File location) throws IOException {
        // Asks the shell executor for the whole output as one string rather than as lines.
        Object result = ShellExecutor.getInstance().executeAdbCommand(commands, location, CommandExecutionResultType.STRING);

        return result.toString();
    }

    enum CommandExecutionResultType {
        LINES,
        STRING
    }

    /**
     * Counts entries named "cpu" followed by digits, such as cpu0 and cpu7, so entries like
     * cpufreq are not counted. It falls back to 1 when there are no matches or when listing fails,
     * including a null listing, which throws into the catch.
     */
    private int getNumCores(){
        int cores;
        try{
            File dir = new File("/sys/devices/system/cpu/");
            class CpuFilter implements FileFilter
            {
                @Override
                public boolean accept(File pathname)
                {
                    return Pattern.matches("cpu[0-9]+", pathname.getName());
                }
            }

            File[] files = dir.listFiles(new CpuFilter());
            cores = files.length == 0 ? 1 : files.length;
        }catch(Exception e){
            cores = 1;
        }
        return cores;
    }
}
