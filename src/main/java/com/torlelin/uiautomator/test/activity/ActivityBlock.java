/*
 * Holds one block rule: the activity name to match, the match type ActivityMonitor understands
 * ("partial" or "exact"), the action it runs ("home" or "kill"), and optional window text.
 */
package com.torlelin.uiautomator.test.activity;

public class ActivityBlock {
	private String activityText = null;
	private String matchType = null;
	private String action = null;
	/**
	 * Filled from the part after a colon in the activity text, and null means any window text
	 * matches.
	 */
	private String activityContent = null;
	
	public String getActivityContent() {
		return activityContent;
	}

	public void setActivityContent(String activityContent) {
		this.activityContent = activityContent;
	}

	public String getActivityText() {
		return activityText;
	}

	public void setActivityText(String activityName) {
		this.activityText = activityName;
	}

	public String getMatchType() {
		return matchType;
	}

	public void setMatchType(String matchType) {
		this.matchType = matchType;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}
	
}
