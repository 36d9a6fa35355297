/*
 * Installs a UiAutomation accessibility event listener that feeds window and click events into the
 * ActivityMonitor singleton. Window state or window list changes first record the foreground
 * package from the UiDevice, then store the event's class name and first text and ask the monitor
 * to check its block rules. View clicks only update the stored text before the same check. Both
 * paths compare the event against values held by the monitor and run the check only when they
 * differ.
 */
package com.torlelin.uiautomator.test.activity;

import android.annotation.SuppressLint;
import android.app.UiAutomation;
import androidx.test.uiautomator.UiDevice;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import com.torlelin.uiautomator.test.UiAutomationWrapper;

import java.util.List;

@SuppressLint("NewApi")
public class ActivityListenerUtils {

    public static void registerActivityListener(final UiDevice device) throws Exception {
        // UiAutomation keeps a single event listener, so setting this one replaces any listener
        // set earlier.
        UiAutomation.OnAccessibilityEventListener oael = new UiAutomation.OnAccessibilityEventListener() {

            @Override
            public void onAccessibilityEvent(AccessibilityEvent event) {
                if (event != null) {
                    switch (event.getEventType()) {
                        case (AccessibilityEvent.TYPE_VIEW_CLICKED):
                            // Clicks keep the stored activity name and only update the text.
                            processSubEvent(event);
                            break;
                        case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                        case AccessibilityEvent.TYPE_WINDOWS_CHANGED:
                            // The foreground package is stored first, so getActivityShortName can
                            // strip it from the activity name that processEvent stores next.
                            processForegroundPkg(device);
                            processEvent(event);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            }
        };
        UiAutomationWrapper.getUiAutomation().setOnAccessibilityEventListener(oael);
    }

    private static void processEvent(AccessibilityEvent event) {
        boolean blocked;
        // Events without a class name are ignored entirely.
        if (event.getClassName() != null) {
            String activity = event.getClassName().toString();
            String mLastActivityName = ActivityMonitor.getInstance().getActivity();
            List<CharSequence> allText = event.getText();
            String text;

            String lastText = ActivityMonitor.getInstance().getLastActivityName();

            // Only the first text entry is used, and a null or empty list becomes "", so the
            // equals calls below never receive null.
            if (allText != null && allText.size() > 0) {
                text = String.valueOf(allText.get(0));
            } else
                text = "";

            // The check is skipped only when both the class name and the text equal the values
            // read back from the monitor.
            if (activity != null && !(activity.equals(mLastActivityName) && text.equals(lastText))) {
                Log.d("Auto", "Event: " + event.getEventType());
                Log.i("Auto", "Current activity name: " + activity);
                Log.i("Auto", "Current activity text: " + text);
                Log.i("ExperiAuto", "Current activity name: " + activity);
                Log.i("ExperiAuto", "Current activity text: " + text);
                // Name and text are stored before the check, because checkBlockActivity reads them
                // from the monitor, not from the event.
                ActivityMonitor.getInstance().setActivity(activity);
                ActivityMonitor.getInstance().setText(text);
                // If the event has no package name, String.valueOf passes the string "null".
                blocked = ActivityMonitor.getInstance().checkBlockActivity(String.valueOf(event.getPackageName()));
                if (blocked) {

                } else {
                    Log.i("Auto", "Nothing to block");
                }
            }
        }

    }

    private static void processSubEvent(AccessibilityEvent event) {
        boolean blocked;
        if (event.getClassName() != null) {
            // Here the class name comes from the clicked view, so it is only logged, and the
            // stored activity name stays unchanged.
            String activity = event.getClassName().toString();
            String mLastActivityName = ActivityMonitor.getInstance().getActivity();
            List<CharSequence> allText = event.getText();
            String text;

            String lastText = ActivityMonitor.getInstance().getLastActivityName();

            if (allText != null && allText.size() > 0) {
                text = String.valueOf(allText.get(0));
            } else
                text = "";

            // Unlike processEvent, only the text decides whether the check runs.
            if (!(text.equals(lastText))) {
                Log.d("Auto", "Event: " + event.getEventType());
                Log.i("Auto", "Current sub activity name: " + activity);
                Log.i("Auto", "Current activity name: " + mLastActivityName);
                Log.i("Auto", "Current activity text: " + text);
                Log.i("ExperiAuto", "Current activity name: " + mLastActivityName);
                Log.i("ExperiAuto", "Current activity text: " + text);
                ActivityMonitor.getInstance().setText(text);
                blocked = ActivityMonitor.getInstance().checkBlockActivity(String.valueOf(event.getPackageName()));
                if (blocked) {

                } else {
                    Log.i("Auto", "Nothing to block");
                }
            }
        }

    }

    private static void processForegroundPkg(UiDevice device) {
        // The package is stored only when it is non-null and differs from the stored one.
        String app = device.getCurrentPackageName();
        String mLastAppName = ActivityMonitor.getInstance().getCurrentApp();
        if(app != null && !app.equals(mLastAppName)) {
            Log.i("Auto", "Current app: " + app);
            ActivityMonitor.getInstance().setCurrentApp(app);
        }
    }

}
