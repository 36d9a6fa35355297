package com.torlelin.uiautomator.test;

import androidx.test.uiautomator.By;
import androidx.test.uiautomator.UiObject2;
import android.util.Log;

/**
 * Clicks through the screens that Chrome shows on its first run.
 */
public class ChromeUtils {

	private static final String[] FIRST_RUN_BUTTONS = {"Accept & continue", "No thanks", "Next"};
	private static final int ROUNDS = 5;

	/**
	 * Returns true once none of the first-run buttons is shown, false if one still is after
	 * a few rounds.
	 */
	public static boolean skipChromeFirstRunActivity() {
		for (int round = 0; round <= ROUNDS; round++) {
			boolean clicked = false;
			for (String text : FIRST_RUN_BUTTONS) {
				UiObject2 button = CommandExecutor.device.findObject(By.text(text));
				if (button != null) {
					if (round == ROUNDS) {
						return false;
					}
					Log.i("Auto", "Chrome first run: click " + text);
					button.click();
					CommandExecutor.device.waitForIdle();
					clicked = true;
					break;
				}
			}
			if (!clicked) {
				return true;
			}
		}
		return false;
	}
}
