// Stand-in device: its home screen, one plain activity built in code, where the commands find their input.
package com.torlelin.uiautomator.test.standin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

public class HomeActivity extends Activity {
	private int clicks = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Home");
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		LinearLayout row = new LinearLayout(this);
		Button settings = button("Settings");
		settings.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
		Button counter = button("Count");
		TextView label = new TextView(this);
		label.setText("clicked 0");
		counter.setOnClickListener(v -> label.setText("clicked " + (++clicks)));
		row.addView(settings);
		row.addView(counter);
		row.addView(label);
		root.addView(row);

		EditText edit = new EditText(this);
		edit.setSingleLine();
		root.addView(edit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout bottom = new LinearLayout(this);
		NumberPicker picker = new NumberPicker(this);
		picker.setMinValue(0);
		picker.setMaxValue(9);
		bottom.addView(picker);
		String[] items = new String[30];
		for (int i = 0; i < items.length; i++) {
			items[i] = "Item " + (i + 1);
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
		bottom.addView(list, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		root.addView(bottom, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
	}

	/** A launcher stays when back is pressed. */
	@Override
	public void onBackPressed() {
	}

	private Button button(String text) {
		Button button = new Button(this);
		button.setText(text);
		button.setAllCaps(false);
		return button;
	}
}
