/*
 * Applies one shared set of activity-blocking rules: when the last recorded activity name matches
 * a rule, it presses Home or force-stops the app. init stores the UiDevice and passes it to
 * ActivityListenerUtils.registerActivityListener. setActivity records the current activity name.
 * checkBlockActivity then walks the rules in list order, fires the first match's action through
 * block, and notifies the BlockerListener. setBlockers replaces the rules under the same lock that
 * checkBlockActivity holds, and the last blocked name and action are kept for the getters.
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
public class ActivityBlocker {

	/**
	 * Created eagerly; the constructor is private, so getInstance is the only way to reach the
	 * instance.
	 */
	private static ActivityBlocker activityBlocker = new ActivityBlocker(); 
	
	private String appPackage = null;
	private String lastActivityBlocked;
	private String lastActionFired;
	private BlockerListener blockerListener = null;
	private String mLastActivityName = null;
	private boolean unlockMode = false;
	
	/**
	 * Serves as the lock for checkBlockActivity and setBlockers, so it must never be reassigned.
	 */
	private List<ActivityBlock> activities = new ArrayList<ActivityBlock>();
	private UiDevice device = null;
	
	
	public static ActivityBlocker getInstance(){
		return activityBlocker;
	}
	
	private ActivityBlocker(){
		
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
		// JELLY_BEAN_MR2 is API 18, so only API 19 and newer pass. The device is stored even when
		// this throws.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			ActivityListenerUtils.registerActivityListener(device);
		} else {
			throw new Exception("Version is too old for activity block");
		}
	}




	/**
	 * Match types are compared ignoring case, and rules of any other type are skipped. For
	 * example, a partial rule "login" matches "com.app.LoginActivity" because both sides are
	 * lowercased, while an exact rule must equal the whole name ignoring case. The method returns
	 * true once a rule matches, even if block threw IOException, which is only logged.
	 */
	public boolean checkBlockActivity() {
		synchronized (activities) {
			for (ActivityBlock activityBlock : activities) {
				if ("partial".equalsIgnoreCase(activityBlock.getMatchType())) {
					if (mLastActivityName.toLowerCase().contains(activityBlock.getActivityText().toLowerCase())) {
						try {
							block(activityBlock.getAction());
						} catch (IOException e) {
							Log.i("Auto",
									"App block fail: " + activityBlock.getActivityText(), e);
						}
						if (blockerListener != null) {
							blockerListener.applicationBlock(activityBlock);
						}
						return true;
					}
				} else if ("exact".equalsIgnoreCase(activityBlock.getMatchType())) {
					if (mLastActivityName.equalsIgnoreCase(activityBlock.getActivityText())) {
						try {
							block(activityBlock.getAction());
						} catch (IOException e) {
							Log.i("Auto",
									"App block fail: " + activityBlock.getActivityText(), e);
						}
						if (blockerListener != null) {
							blockerListener.applicationBlock(activityBlock);
						}
						return true;
					}
				}
			}
			return false;
		}
	}
	
	
	/**
	 * The name and action are recorded before acting, so the getters show the attempt even when a
	 * kill does not happen. An action other than "home" or "kill" is only recorded and logged.
	 */
	private void block(String action) throws IOException {
		setLastActivityBlocked(mLastActivityName);
        setLastActionFired(action);
		Log.d("Auto", "Block, action: " + action + ", package: " + mLastActivityName+ "qw");
		if ("home".equalsIgnoreCase(action)) {
			
			device.pressHome();
			Log.i("Auto", "Send home to block: "+ mLastActivityName);
			
		} else if ("kill".equalsIgnoreCase(action)) {
			Log.i("Auto", "Block, action is kill");
			String appPackageName = CommandExecutor.device.getCurrentPackageName();
			// Kills only when the current package is a case-insensitive prefix of the activity
			// name. For example, package "com.app" and activity "com.app.Main" qualify.
			if (appPackageName != null && mLastActivityName.toLowerCase().startsWith(appPackageName.toLowerCase())) {
				// The app is force-stopped first, then killed, both through am.
				ShellExecutor.getInstance().runADBCommand("am", "force-stop", appPackageName);
				ShellExecutor.getInstance().runADBCommand("am", "kill", appPackageName);
			} else {
				Log.d("Auto", "Can not get activity package packageName - " + appPackageName + " ---- mLastActivityName - "+ mLastActivityName);
			}
		}
		
	}
	

	public boolean isInBlockedApp() {
		return false;

	}

	public void setUnlockMode(boolean mode){
		this.unlockMode = mode;
	}
	
	public boolean isUnlockMode(){
		return unlockMode;
	}
	
	public String getActivity() {
		return mLastActivityName;
	}

	public void setActivity(String activity) {
		this.mLastActivityName = activity;
	}
	
	public UiDevice getDevice() {
		return device;
	}

	public void setDevice(UiDevice device) {
		this.device = device;
	}

	/**
	 * @return the blockerListener
	 */
	public BlockerListener getBlockerListener() {
		return blockerListener;
	}

	/**
	 * @param blockerListener the blockerListener to set
	 */
	public void setBlockerListener(BlockerListener blockerListener) {
		this.blockerListener = blockerListener;
	}
	
	public void setBlockers(BlockInstractions blockInstractions) {
		synchronized (activities) {
			// Refills the list, which stays the same object so that its lock holds; the rules do
			// not follow later changes to the array, and null leaves no rules.
			activities.clear();
			if (blockInstractions != null) {
				activities.addAll(Arrays.asList(blockInstractions.getActivities()));
			}
		}
	}
	
	public void setCurrentApp(String appPackage) {
		this.appPackage = appPackage;
	}
	
	public String getCurrentApp() {
		return appPackage;
	}

	/**
	 * Strips the package prefix, case-sensitively: appPackage "com.app" with activity
	 * "com.app.ui.Main" gives ".ui.Main". The full name comes back when there is no prefix or
	 * either value is null.
	 */
	public String getActivityShortName() {
		String ret = mLastActivityName;
		if (appPackage != null && mLastActivityName != null && mLastActivityName.startsWith(appPackage)) {
			ret = mLastActivityName.substring(appPackage.length());
		}
		return ret;
	}
}
