/*
 * Callback ActivityMonitor invokes with the matching rule after each block.
 */
package com.torlelin.uiautomator.test.activity;

public interface BlockerListener{
	public void applicationBlock(ActivityBlock blockActivity);
}
