package com.torlelin.uiautomator.test.screen;

import com.torlelin.uiautomator.test.monitor.MonitorData;
import com.torlelin.uiautomator.test.scr.DrawInstraction;

/**
 * What every frame carries, whatever the protocol writes it as.
 */
public class ScreenDrawImpl {
	private int width;
	private int height;
	private int index;
	private int quality;
	private int rate = 1;
	protected int orientation;
	protected boolean reset;
	private DrawInstraction resetInstraction;
	private boolean screenShot;
	private boolean webSocket;
	protected String activity;
	protected String currentApp;
	protected String restrictAction;
	protected String restrictActivity;
	protected MonitorData monitorData;

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getQuality() {
		return quality;
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}

	public int getRate() {
		return rate;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public void setReset(boolean reset) {
		this.reset = reset;
	}

	public DrawInstraction getResetInstraction() {
		return resetInstraction;
	}

	public void setResetInstraction(DrawInstraction resetInstraction) {
		this.resetInstraction = resetInstraction;
	}

	public boolean doesBearsScreenShot() {
		return screenShot;
	}

	public void setScreenShot(boolean screenShot) {
		this.screenShot = screenShot;
	}

	public boolean isWebSocket() {
		return webSocket;
	}

	public void setWebSocket(boolean webSocket) {
		this.webSocket = webSocket;
	}

	public String getActivity() {
		return activity;
	}

	public void setActivity(String activity) {
		this.activity = activity;
	}

	public String getCurrentApp() {
		return currentApp;
	}

	public void setCurrentApp(String currentApp) {
		this.currentApp = currentApp;
	}

	public String getRestrictAction() {
		return restrictAction;
	}

	public void setRestrictAction(String restrictAction) {
		this.restrictAction = restrictAction;
	}

	public String getRestrictActivity() {
		return restrictActivity;
	}

	public void setRestrictActivity(String restrictActivity) {
		this.restrictActivity = restrictActivity;
	}

	public void setMonitorData(MonitorData monitorData) {
		this.monitorData = monitorData;
	}
}
