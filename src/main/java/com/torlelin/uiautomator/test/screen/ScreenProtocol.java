/*
 * Contract for a screen sender. setOut and setSocketReader supply the connection streams.
 * initAndSendScreen encodes and writes one frame. A stop flag ends sending.
 */
package com.torlelin.uiautomator.test.screen;

import com.torlelin.uiautomator.test.activity.ActivityBlock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;

public interface ScreenProtocol {
	public void initAndSendScreen(ScreenData bitmapScreenInfo, int quality, int currFrameIndex, String currentApp, ActivityBlock ab, int orientation, boolean screenshot,String activityName) throws IOException;
	public void alternetGetScreen(final ScreenData bitmapScreenInfo) throws Exception;
	public boolean isPrimery();
	public void setSocketReader(BufferedReader r);
	public void setOut(OutputStream out);
	public boolean isStop();
	public void setStop(boolean stop);
}
