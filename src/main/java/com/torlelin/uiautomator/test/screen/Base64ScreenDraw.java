/*
 * Encodes a whole frame as a single JPEG, converts it to Base64 text and puts it in the "data"
 * field of a JSON object. The JSON always describes a reset with an empty band list.
 * initFromBitmap must run before write, or the data field is written as null. write sends the JSON
 * as a WebSocket text frame or as one newline-terminated line.
 */
package com.torlelin.uiautomator.test.screen;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64ScreenDraw extends ScreenDrawImpl{

	/**
	 * Base64 text of the last JPEG; set by initResetInstraction and read only by makeJSON.
	 */
	private String base64Data = null;


	public void initFromBitmap(ScreenData screenData, int quality, int index) {
		Bitmap inBitmap = screenData.getBitmap();
		setRate(screenData.getRate());
		setQuality(quality);
		setIndex(index);
		int width = inBitmap.getWidth();
		setWidth(width);
		int height = inBitmap.getHeight();
		setHeight(height);
		// Uses the inherited orientation value at this moment; a later setOrientation still
		// changes what makeJSON reports.
		initResetInstraction(inBitmap, quality , width, height, orientation);
		setScreenShot(true);
	}
	
	public void write(OutputStream out) throws IOException {
		String message = "";
		try{
			message = makeJSON(this);
		}catch(Exception e){
			Log.i("Auto", "makeJSON exception :- "+e.getMessage());
		}
		if (isWebSocket()) {
			WebSocketUtils.writeTextFrame(message, out);
		} else {
			byte[] js = message.getBytes();
			out.write(js);
			// The newline ends the message for a line-based reader; this needs the Base64 text to
			// contain no line breaks.
			out.write('\n');
			out.flush();
		}
	}
	
	private void initResetInstraction(Bitmap inBitmap, int quality, int width, int height, int orientation) {
		setReset(true);
		setOrientation(orientation);	
		
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		inBitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
		byte[] screen = stream.toByteArray();
		try {
			stream.close();
		} catch (IOException e) {
			// close not needed
		}
		// NO_WRAP omits line terminators, so the JSON stays on one line.
		base64Data = Base64.encodeToString(screen, Base64.NO_WRAP);
	}
	
	private String makeJSON(Base64ScreenDraw sd) {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"resetInstraction\":{");
		// Fixed reset object: the full image starts at the origin and is never marked unchanged;
		// its size comes from the top-level width and height.
		sb.append("\"same\":false,\"x\":0,\"y\":0");
		sb.append("},");

		sb.append("\"instractions\":[");
		sb.append("],");
		sb.append("\"index\":");
		sb.append(getIndex());
		sb.append(",");
		sb.append("\"orientation\":");
		sb.append(getOrientation());
		sb.append(",");
		sb.append("\"quality\":");
		sb.append(getQuality());
		sb.append(",");
		sb.append("\"reset\":");
		sb.append(reset);
		sb.append(",");
		sb.append("\"rate\":");
		sb.append(getRate());
		sb.append(",");
		sb.append("\"height\":");
		sb.append(getHeight());
		sb.append(",");
		sb.append("\"width\":");
		sb.append(getWidth());
		sb.append(",");
		sb.append("\"data\":");
		sb.append("\"");
		sb.append(base64Data);
		sb.append("\"");
		sb.append("}");
		
		return sb.toString();
	}	
}
