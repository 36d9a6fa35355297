/*
 * Holds the settings that Executor.execute reads for one session: an optional script run once
 * first, the main script repeated numberOfIterations times with a pause between runs, and whether
 * to wait for a start request. The remaining fields are only stored and returned by this class.
 */
package com.torlelin.uiautomator.test.executor;

import android.util.Log;

public class ExecutionPlan {
	String beforeExecutionScript = null;
	String mainScript = null;
	String timeoutScript = null;
	/**
	 * One run by default. Zero or less means the main script never runs.
	 */
	int numberOfIterations = 1;
	/**
	 * Milliseconds slept between iterations, never before the first one; 10000 is ten seconds.
	 */
	long timeBetweenIterations = 10000;
	boolean waitForStartRequest = false;
	String processId = null;
	String durationType = null;
	Long timeoutInSeconds = null;
	Long maxDurationTimeInSeconds = null;

	public String getBeforeExecutionScript() {
		return beforeExecutionScript;
	}

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public String getDurationType() {
		return durationType;
	}

	public void setDurationType(String durationType) {
		this.durationType = durationType;
	}

	public Long getTimeoutInSeconds() {
		return timeoutInSeconds;
	}

	public void setTimeoutInSeconds(Long timeoutInSeconds) {
		this.timeoutInSeconds = timeoutInSeconds;
	}

	public Long getMaxDurationTimeInSeconds() {
		return maxDurationTimeInSeconds;
	}

	public void setMaxDurationTimeInSeconds(Long maxDurationTimeInSeconds) {
		this.maxDurationTimeInSeconds = maxDurationTimeInSeconds;
	}

	public void setBeforeExecutionScript(String beforeExecutionScript) {
		this.beforeExecutionScript = beforeExecutionScript;
	}

	public String getMainScript() {
		return mainScript;
	}

	public void setMainScript(String mainScript) {
		this.mainScript = mainScript;
	}

	public String getTimeoutScript() {
		return timeoutScript;
	}

	public void setTimeoutScript(String timeoutScript) {
		this.timeoutScript = timeoutScript;
	}

	public int getNumberOfIterations() {
		return numberOfIterations;
	}

	public void setNumberOfIterations(int numberOfIterations) {
		this.numberOfIterations = numberOfIterations;
	}

	public long getTimeBetweenIterations() {
		return timeBetweenIterations;
	}

	public void setTimeBetweenIterations(long timeBetweenIterations) {
		this.timeBetweenIterations = timeBetweenIterations;
	}

	public boolean isWaitForStartRequest() {
		return waitForStartRequest;
	}

	public void setWaitForStartRequest(boolean waitForStartRequest) {
		this.waitForStartRequest = waitForStartRequest;
	}

	/**
	 * No JSON is parsed here. The whole string becomes the main script, so every other field keeps
	 * its default: one iteration, no before script and no start wait.
	 */
	public static ExecutionPlan initFromJSon(String json) {
		Log.i("Load", "initFromJSon json = " + json);

		ExecutionPlan executionPlan = new ExecutionPlan();
		executionPlan.setMainScript(json);
		Log.i("Load", "executionPlan.getMainScript() = " + executionPlan.getMainScript());

		return executionPlan;
	}

}
