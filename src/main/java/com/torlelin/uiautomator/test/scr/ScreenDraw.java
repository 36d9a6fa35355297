/*
 * Splits a captured screen bitmap into ten horizontal bands and compares each band with the same
 * band of the previous frame. Only bands that differ are JPEG-encoded. It sends one full-frame
 * JPEG instead when there is no previous frame, when the size, orientation or quality changed, or
 * when none of the first five bands match. write then emits a 4-byte length prefix, a JSON header
 * describing the frame and its bands, and the JPEG bytes that header announces. The last seen size
 * and orientation are static, so they are shared by every instance across frames.
 */
package com.torlelin.uiautomator.test.scr;

import android.graphics.Bitmap;
import android.util.Log;

import com.torlelin.uiautomator.test.screen.ScreenData;
import com.torlelin.uiautomator.test.screen.ScreenDrawImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class ScreenDraw extends ScreenDrawImpl {
	/**
	 * Number of horizontal bands per frame; the last band also takes the rows left over by the
	 * integer division.
	 */
	private static final int SLICE_COUNT = 10;
	/**
	 * Band index after which, if no earlier band matched, the frame is resent whole: with 4, bands
	 * 0 to 4 are checked before giving up.
	 */
	private static final int SLICE_CHANGE_LIMIT = 4;
	
	/**
	 * Start at -1 so the first comparison always reports a change; only isOrientationChanged
	 * writes these.
	 */
	private static int previosImageWidth = -1;
	private static int previosImageHeight = -1;
	private static int pervisOrientation = -1;
	
	/**
	 * One entry per band, in top-to-bottom order; write and makeJSON rely on this order matching.
	 */
	private DrawInstraction[] instractions = null;
	/**
	 * Held only so recycle can release the shared frame data this draw was built from.
	 */
	private ScreenData screenData = null;
		
	public DrawInstraction[] getInstractions() {
		return instractions;
	}

	public void setInstractions(DrawInstraction[] instractions) {
		this.instractions = instractions;
	}

	/**
	 * Releases this draw's reference to the frame data and recycles the band bitmaps; the band
	 * array is dropped, so this draw can no longer serve as a previous frame.
	 */
	public void recycle() {
		if(screenData != null) {
			screenData.release();
		}
		
		if(instractions != null) {
			for(DrawInstraction di : instractions) {
				if(di.getBitmap() != null) {
					di.getBitmap().recycle();
					di.setBitmap(null);
				}
			}
		}
		instractions = null;
		if(getResetInstraction() != null) {
			getResetInstraction().getBitmap().recycle();
			getResetInstraction().setBitmap(null);
		}
	}
	
	
	public void initFromBitmap(ScreenData screenData, ScreenDraw previos, int quality, int index) {
		boolean debugPerformance = false;
		this.screenData = screenData;
		long start = System.currentTimeMillis();
		long mstart = System.currentTimeMillis();
		Bitmap inBitmap = screenData.getBitmap();
		setRate(screenData.getRate());
		setQuality(quality);
		
		setIndex(index);
		int width = inBitmap.getWidth();
		setWidth(width);
		int height = inBitmap.getHeight();
		setHeight(height);
		setOrientation(orientation);
		// Example: height 1925 gives hDelta 192, so bands 0 to 8 are 192 rows each and band 9 is
		// 1925 - 1728 = 197 rows.
		int hDelta = inBitmap.getHeight() / SLICE_COUNT;
		if (debugPerformance) {
			Log.i("Auto", "Shrink time: " + (System.currentTimeMillis() - start));
		}

		
		start = System.currentTimeMillis();
		DrawInstraction[] instractions = new DrawInstraction[SLICE_COUNT];
		setInstractions(instractions);
		for (int row = 0; row < SLICE_COUNT; row++) {
			DrawInstraction di = new DrawInstraction();
			int x = 0;
			int y = row * hDelta;
			int imgWidth = width;
			int imgHeight;
			if(row == SLICE_COUNT - 1 ) {
				imgHeight = height - (row * hDelta);
			} else {
				imgHeight = hDelta;
			}
			
			di.setX(x);
			di.setY(y);
			di.setHeight(imgHeight);
			di.setWidth(imgWidth);
			// Each band is a separate bitmap copied from the source rows, so it can be compared
			// and compressed independently.
			Bitmap subImg = Bitmap.createBitmap(inBitmap, x, row * hDelta, width, imgHeight);
			di.setBitmap(subImg);
			instractions[row] = di;
		}
		

		if (debugPerformance) {
			Log.w("Auto", "Pices time: " + (System.currentTimeMillis() - start));
		}

		start = System.currentTimeMillis();
		// checked once: the check also stores the current size and orientation
		boolean orientationChanged = previos != null && isOrientationChanged(width,height,orientation);
		if(previos == null || orientationChanged || (previos != null && previos.getQuality() != quality)) {
			initResetInstraction(inBitmap, quality, width, height, orientation);
			if(previos == null) {
				Log.i("Auto", "reset frame (no previos )");
			} else if (orientationChanged){
				Log.i("Auto", "reset frame (orientation change)");	
			} else {
				Log.i("Auto", "reset frame (quality change)");
			}
			
		} else { // previos != null
			boolean foundSame = false;
			// Requires that the previous draw still holds its band array, i.e. it has not been
			// recycled yet.
			for(int i = 0 ; i < SLICE_COUNT ; i++) {
				// Example: if bands 0 to 4 all differ, the check at i = 5 sends a full frame even
				// when bands 5 to 9 would have matched.
				if(i > SLICE_CHANGE_LIMIT && foundSame == false) {
					initResetInstraction(inBitmap, quality, width, height, orientation);
					if(debugPerformance) Log.i("Auto", "reset frame (lot of changes)");
					return;
				}
				Bitmap previosImg = previos.getInstractions()[i].getBitmap();
				boolean same = false;
				if(previosImg != null) {
					// Bitmap.sameAs compares dimensions, configuration and pixel data, so any
					// changed pixel makes the band differ.
					same = previosImg.sameAs(instractions[i].getBitmap()); 
				}
				// A band with no previous bitmap counts as changed, so it gets encoded.
				instractions[i].setSame(same);
				if(same){
					foundSame = true;
				}
			}
			setReset(false);
			if (debugPerformance) {
				Log.w("Auto", "Compare time: " + (System.currentTimeMillis() - start));
			}

			start = System.currentTimeMillis();
			// Only changed bands get JPEG data; matching bands keep null data and write skips
			// them.
			for(int i = 0 ; i < SLICE_COUNT ; i++) {
				if(instractions[i].isSame() == false) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					instractions[i].getBitmap().compress(Bitmap.CompressFormat.JPEG, quality, stream);
					byte[] screen = stream.toByteArray();
					instractions[i].setData(screen);
				} 
			}
			if (debugPerformance) {
				Log.w("Auto", "Compress time: " + (System.currentTimeMillis() - start));
			}

			if (debugPerformance) {
				Log.w("Auto", "##### Total time: " + (System.currentTimeMillis() - mstart));
			}

			// The byte total feeds only the debug log below; it counts the full-frame JPEG if one
			// exists, otherwise the changed bands.
			int totalData = 0;
			if(getResetInstraction() != null && getResetInstraction().getData() != null) {
				totalData += getResetInstraction().getData().length;
			} else {
				for(DrawInstraction di : instractions) {
					if(di.isSame() == false && di.getData() != null) {
						totalData += di.getData().length;
					}
				}		
			}
			if (debugPerformance) {
				Log.w("Auto", "##### Total data: " + (totalData / 1000) + " kB");
			}
			
		}
		
	}
	
private boolean isOrientationChanged(int width, int height, int orientation) {
		boolean changed = false;
		// Any change in width, height or orientation counts, so a resolution change also forces a
		// full frame; the new values are stored at once, so a second call for the same frame
		// returns false.
		if ( width != previosImageWidth || height != previosImageHeight || pervisOrientation != orientation) {
			Log.i("Auto" , "Screen Orientation Changed");
			previosImageWidth = width;
			previosImageHeight = height;
			pervisOrientation = orientation;
			changed = true;
		}
		return changed;
	}

/**
 * Marks the draw as a reset and builds one instruction covering the whole bitmap at (0,0), holding
 * the bitmap and its JPEG bytes at the given quality.
 */
private void initResetInstraction(Bitmap inBitmap, int quality, int width, int height, int orientation) {
		setReset(true);
		setOrientation(orientation);	
		DrawInstraction resetInstraction = new DrawInstraction();
		resetInstraction.setBitmap(inBitmap);
		resetInstraction.setX(0);
		resetInstraction.setY(0);
		resetInstraction.setWidth(width);
		resetInstraction.setHeight(height);
		resetInstraction.setSame(false);
		
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		inBitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
		byte[] screen = stream.toByteArray();
		try {
			stream.close();
		} catch (IOException e) {
			// close not needed
		}
		resetInstraction.setData(screen);
		
		setResetInstraction(resetInstraction);
	}
	
	/**
	 * Builds the JSON header by hand; the reset object is included only when set, and a null band
	 * entry appears as null in the array.
	 */
	private String makeJSON(ScreenDraw sd) {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		if (getResetInstraction() != null) {
			sb.append("\"resetInstraction\":{");
			sb.append("\"height\":");
			sb.append(getResetInstraction().getHeight());
			sb.append(",");
			sb.append("\"same\":");
			sb.append(getResetInstraction().isSame());
			sb.append(",");
			sb.append("\"size\":");
			sb.append(getResetInstraction().getSize());
			sb.append(",");
			sb.append("\"width\":");
			sb.append(getResetInstraction().getWidth());
			sb.append(",");
			sb.append("\"x\":");
			sb.append(getResetInstraction().getX());
			sb.append(",");
			sb.append("\"y\":");
			sb.append(getResetInstraction().getY());
			sb.append("},");
		}
		sb.append("\"instractions\":[");
		if (instractions != null) {
			boolean first = true;
			for (DrawInstraction ins : instractions) {
				StringBuilder insrb = null;
				
				if (first) {
					first = false;
				}
				else {
					sb.append(",");
				}

				insrb = makeInstractionJSON(ins);
				sb.append(insrb);
			}
		}
		
		sb.append("],");
		sb.append("\"index\":");
		sb.append(getIndex());
		sb.append(",");
		sb.append("\"orientation\":");
		sb.append(getOrientation());
		sb.append(",");
		
		// Each optional text field ends with its own comma, so the fixed width field always closes
		// the list without a trailing comma.
		if (currentApp != null) {
			sb.append("\"currentApp\":\"");
			sb.append(getCurrentApp());
			sb.append("\",");
		}
		
		if (activity != null) {
			sb.append("\"activity\":\"");
			sb.append(getActivity());
			sb.append("\",");
		}
		
		sb.append("\"bearsScreenShot\":\"");
		sb.append(doesBearsScreenShot());
		sb.append("\",");
		
		if (restrictActivity != null) {
			sb.append("\"restrictActivity\":\"");
			sb.append(getRestrictActivity());
			sb.append("\",");
		}
		
		if (restrictAction != null) {
			sb.append("\"restrictAction\":\"");
			sb.append(getRestrictAction());
			sb.append("\",");
		}
		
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
		
		// Monitor values are appended as a nested object after a leading comma, keyed by the map's
		// keys in iteration order.
		if (monitorData != null) {
			Map<String,Double> data = monitorData.getData();
			sb.append(",");
			sb.append("\"data\": {");
			
			boolean first = true;
			Iterator<Entry<String,Double>> it = data.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String,Double> pair = it.next();
				if (first) {
					first = false;
				}
				else {
					sb.append(",");
				}
				
				sb.append("\"" + pair.getKey() + "\":");
				double value = pair.getValue();
				sb.append(value);
			}
			
			sb.append("}");
		}

		sb.append("}");
		return sb.toString();
	}
	

	private StringBuilder makeInstractionJSON(DrawInstraction ins) {
		StringBuilder insrb = null;
		if(ins != null) {
			insrb = new StringBuilder();
			insrb.append("{");
			insrb.append("\"height\":");
			insrb.append(ins.getHeight());
			insrb.append(",");
			insrb.append("\"same\":");
			insrb.append(ins.isSame());
			insrb.append(",");
			insrb.append("\"size\":");
			insrb.append(ins.getSize());
			insrb.append(",");
			insrb.append("\"width\":");
			insrb.append(ins.getWidth());
			insrb.append(",");
			insrb.append("\"x\":");
			insrb.append(ins.getX());
			insrb.append(",");
			insrb.append("\"y\":");
			insrb.append(ins.getY());
			insrb.append("}");
		}
		return insrb;
	}
	
	/**
	 * Frame layout: a 4-byte big-endian JSON byte count, the JSON, then either the full JPEG
	 * (reset) or each changed band's JPEG in band order.
	 */
	public void write(OutputStream out) throws IOException {
		String message = "";
		try{
			message = makeJSON(this);
		}catch(Exception e){
			Log.i("Auto", "makeJSON exception :- "+e.getMessage());
		}
 		byte[] js = message.getBytes();
		// The prefix counts encoded bytes, not characters, so multi-byte text is measured
		// correctly.
		byte[] jsSize = ByteBuffer.allocate(4).putInt(js.length).array();
		out.write(jsSize);
		out.write(js);
		
		// Image bytes follow only when this draw carries a screenshot; otherwise the stream holds
		// just the header.
		if (doesBearsScreenShot() == true) {
			if (reset == true) {
				if (getResetInstraction() != null && getResetInstraction().getData() != null) {
					out.write(getResetInstraction().getData());
				} else {
					Log.w("Auto", "resetInstraction == null: " + this);
				}
			} else {
				if (instractions != null) {
					for (DrawInstraction di : instractions) {
						if (!di.isSame() && di.getData() != null) {
							out.write(di.getData());
						}
					}
				} else {
					Log.w("Auto", "instractions == null: " + this);
				}
			}
			out.flush();
		}
	}

}
