/*
 * Singleton holding the latest foreground activity name, its window text, the foreground package
 * and a list of block rules, and acting when a rule matches. ActivityListenerUtils writes the name
 * and text and then calls checkBlockActivity. That method walks the rules under a lock on the rule
 * list and, on the first match, records it, presses Home or stops a package through ShellExecutor,
 * and notifies the optional BlockerListener. init must run first with a UiDevice, so Home has a
 * device and events start arriving. setBlockers replaces the rules under the same lock.
 */
package com.torlelin.uiautomator.test.activity;

import android.annotation.SuppressLint;
import android.os.Build;
import androidx.test.uiautomator.UiDevice;
import android.util.Log;

import com.torlelin.uiautomator.test.CommandExecutor;
import com.torlelin.uiautomator.test.ShellExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressLint("NewApi")
public class ActivityMonitor {
    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static ActivityMonitor activityMonitor = new ActivityMonitor();

    private String appPackage = null;
    /**
     * Set through setText by the listener before each check, and compared against rule content.
     */
    private String mLastActivityText = null;
    private BlockerListener blockerListener = null;
    /**
     * Starts as "", so checkBlockActivity can lowercase and compare it before any event arrives.
     */
    private String mLastActivityName = "";
    private boolean unlockMode = false;
    /**
     * Also serves as the lock object, so setBlockers clears and refills this list instead of
     * replacing it.
     */
    private List<ActivityBlock> activities = new ArrayList<>();

    private UiDevice device = null;
    private String lastActivityBlocked;

    private String lastActionFired;

    // Private C'tor - singleton
    private ActivityMonitor() {
    }

    public static ActivityMonitor getInstance() {
        return activityMonitor;
    }

    public String getLastActivityBlocked() {
        return lastActivityBlocked;
    }

    public void setLastActivityBlocked(String lastActivityBlocked) {
        this.lastActivityBlocked = lastActivityBlocked;
    }

    public String getLastActionFired() {
        return lastActionFired;
    }

    public void setLastActionFired(String lastActionFired) {
        this.lastActionFired = lastActionFired;
    }

    public void init(UiDevice device) throws Exception {
        this.device = device;
        // Throws on API 18 and below, after the device has already been stored.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            throw new UnsupportedOperationException("Version is too old for activity block");
        } else {
            ActivityListenerUtils.registerActivityListener(device);
        }
    }

    // Checks if the current Activity is blocked
    public boolean checkBlockActivity(String activityPkg) {
        // Only the first matching rule acts, because each match returns at once.
        synchronized (activities) {
            for (ActivityBlock ab : activities) {
                // Partial match is a case-insensitive substring test, so a rule "settings" matches
                // the activity "com.android.settings.Settings".
                if ("partial".equalsIgnoreCase(ab.getMatchType())
                        && mLastActivityName.toLowerCase().contains(ab.getActivityText().toLowerCase())) {
                    // Null content matches any text; otherwise the window text must contain the
                    // content, ignoring case.
                    if (ab.getActivityContent() == null || mLastActivityText.toLowerCase().contains(ab.getActivityContent().toLowerCase())){
                        try {
                            block(ab.getAction(), activityPkg);
                        } catch (Exception e) {
                            Log.i("Auto", "App block fail: " + ab.getActivityText(), e);
                        }
                        if (blockerListener != null) {
                            blockerListener.applicationBlock(ab);
                        }
                        return true;
                    }
                } else if ("exact".equalsIgnoreCase(ab.getMatchType())
                        && mLastActivityName.equalsIgnoreCase(ab.getActivityText())) {
                    if (ab.getActivityContent() == null || mLastActivityText.toLowerCase().equalsIgnoreCase(ab.getActivityContent().toLowerCase())){
                        try {
                            block(ab.getAction(), activityPkg);
                        } catch (Exception e) {
                            Log.i("Auto", "App block fail: " + ab.getActivityText(), e);
                        }
                        if (blockerListener != null) {
                            blockerListener.applicationBlock(ab);
                        }
                        return true;
                    }

                }
            }
        }
        return false;
    }

    // Block the activity
    private void block(String action, String activityPkg) throws IOException {
        // The activity and action are recorded before acting, even when the action is neither
        // "home" nor "kill" and nothing else happens.
        setLastActivityBlocked(mLastActivityName);
        setLastActionFired(action);
        Log.d("Auto", "Block, action: " + action + ", package: " + mLastActivityName + "qw");
        if ("home".equalsIgnoreCase(action)) {
            // block action is move to home
            device.pressHome();
            Log.i("Auto", "Send home to block: " + mLastActivityName);
        } else if ("kill".equalsIgnoreCase(action)) {
            Log.i("Auto", "Block, action is kill");
            // The foreground package is read from CommandExecutor.device, not from the device
            // stored by init.
            String foregroundPkg = CommandExecutor.device.getCurrentPackageName();
            // Stops the foreground package when the activity name starts with it or it equals the
            // event's package, and otherwise stops the event's package. For example, foreground
            // "com.x" with activity "com.x.Main" stops "com.x".
            if (foregroundPkg != null && (mLastActivityName.toLowerCase().startsWith(foregroundPkg.toLowerCase()) || foregroundPkg.equals(activityPkg))) {
                // Runs force-stop first and then kill, on the same package.
                ShellExecutor.getInstance().runADBCommand("am", "force-stop", foregroundPkg);
                ShellExecutor.getInstance().runADBCommand("am", "kill", foregroundPkg);
            } else {
                Log.d("Auto", activityPkg + " is not in focus, found " + foregroundPkg + " instead. Will kill " + activityPkg + " anyway.");
                ShellExecutor.getInstance().runADBCommand("am", "force-stop", activityPkg);
                ShellExecutor.getInstance().runADBCommand("am", "kill", activityPkg);
            }
        }
    }

    public boolean isInBlockedApp() {
        // Always returns false without consulting any state.
        return false;
    }

    public void setUnlockMode(boolean mode) {
        this.unlockMode = mode;
    }

    public boolean isUnlockMode() {
        return unlockMode;
    }

    public String getActivity() {
        return mLastActivityName;
    }

    public void setActivity(String activityName) {
        this.mLastActivityName = activityName;
    }

    public UiDevice getDevice() {
        return device;
    }

    public void setDevice(UiDevice device) {
        this.device = device;
    }

    public BlockerListener getBlockerListener() {
        return blockerListener;
    }

    public void setBlockerListener(BlockerListener blockerListener) {
        this.blockerListener = blockerListener;
    }

    public void setBlockers(BlockInstractions blockInstractions) {
        // Null instructions clear all rules. Otherwise the rules are split in place and then
        // copied into the list, which stays the same object so that its lock holds.
        synchronized (this.activities) {
            this.activities.clear();
            if (blockInstractions != null) {

                parseBlockInstructions(blockInstractions.getActivities());
                this.activities.addAll(Arrays.asList(blockInstractions.getActivities()));
            }
        }
    }

    /**
     * Splits each rule's text in place at its colons, with parts[0] as the name and parts[1] as
     * the content. "Main:Hello:World" gives the name "Main" and the content "Hello", and the part
     * after the second colon is dropped. A trailing colon, as in "Main:", gives empty content,
     * which partial matching accepts for any text.
     */
    private void parseBlockInstructions(ActivityBlock[] block) {

        for (ActivityBlock ab : block) {
            Log.d("Auto", "Received activity block instruction: " + ab.getActivityText());

            if (ab.getActivityText().contains(":")) {
                String[] parts = ab.getActivityText().split(":", -1);
                ab.setActivityText(parts[0]);
                ab.setActivityContent(parts[1]);
                Log.d("Auto", "Activity name: " + ab.getActivityText());
                Log.d("Auto", "Activity text content: " + ab.getActivityContent());
            }
        }
    }

    public void setCurrentApp(String app) {
        this.appPackage = app;
    }

    public String getCurrentApp() {
        return appPackage;
    }

    public String getActivityShortName() {
        // Drops the package prefix when the name starts with it, so package "com.x" and activity
        // "com.x.Main" give ".Main". Otherwise the name is returned unchanged.
        String lastActivity = mLastActivityName;
        if (appPackage != null && mLastActivityName != null) {
            if (mLastActivityName.startsWith(appPackage)) {
                lastActivity = mLastActivityName.substring(appPackage.length());
            }
        }
        return lastActivity;
    }

    public void setText(String text) {
        this.mLastActivityText = text;
    }

    public String getLastActivityName() {
        // Returns the activity name, the same value as getActivity.
        return mLastActivityName;
    }

}
