package com.torlelin.uiautomator.test.scr;

import android.graphics.Bitmap;

/**
 * One rectangle of a frame: where it lies, whether it is the same as in the previous frame, and
 * its JPEG bytes.
 */
public class DrawInstraction {
	private Bitmap bitmap;
	private int x;
	private int y;
	private int width;
	private int height;
	private boolean same;
	private byte[] data;

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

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

	public boolean isSame() {
		return same;
	}

	public void setSame(boolean same) {
		this.same = same;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * The number of JPEG bytes that follow the frame header for this rectangle, 0 with none.
	 */
	public int getSize() {
		return data == null ? 0 : data.length;
	}
}
