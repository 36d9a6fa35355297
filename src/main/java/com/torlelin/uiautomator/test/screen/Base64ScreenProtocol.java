/*
 * Sends each frame as a whole Base64 JPEG inside JSON over a WebSocket. A new draw is built,
 * encoded and written per call, then the frame data is released.
 */
package com.torlelin.uiautomator.test.screen;

import com.torlelin.uiautomator.test.activity.ActivityBlock;

import java.io.IOException;

public class Base64ScreenProtocol extends ScreenProtocolImpl {

	/**
	 * Does nothing for this protocol.
	 */
	@Override
	public void alternetGetScreen(ScreenData screenData) throws Exception {
		
	}


	
    @Override
	public void initAndSendScreen(final ScreenData bitmapScreenInfo,
			                     int quality,
			                     int index,
			                     String currentApp,
			                     final ActivityBlock ab,
			                     int orientation,
			                     boolean screenshot,
			                     final String activityName) throws IOException {
		    Base64ScreenDraw screenDraw = new Base64ScreenDraw();
		    screenDraw.initFromBitmap(bitmapScreenInfo,quality,index);
		    // Set after initFromBitmap so the caller's orientation replaces the one stored during
		    // encoding.
		    screenDraw.setOrientation(orientation);
		    screenDraw.setWebSocket(true);
		    screenDraw.write(getOut());
		    // Releasing after write is possible because the JPEG was already encoded in
		    // initFromBitmap; this balances the reference taken for the caller.
		    bitmapScreenInfo.release();    	
	}


	@Override
	public boolean isPrimery() {
		return false;
	}
}
