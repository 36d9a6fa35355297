// Stand-in device: a plain second activity titled Settings.
package com.torlelin.uiautomator.test.standin;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class SettingsActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Settings");
		TextView text = new TextView(this);
		text.setText("Settings screen");
		setContentView(text);
	}
}
