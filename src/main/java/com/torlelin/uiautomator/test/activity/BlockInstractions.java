/*
 * Carries the rule array given to ActivityMonitor.setBlockers, which rewrites each rule's text in
 * place.
 */
package com.torlelin.uiautomator.test.activity;

public class BlockInstractions {
	private ActivityBlock[] activities = null;

	public ActivityBlock[] getActivities() {
		return activities;
	}

	public void setActivities(ActivityBlock[] activities) {
		this.activities = activities;
	}
}
