package com.torlelin.uiautomator.test.screen;

import java.io.BufferedReader;
import java.io.OutputStream;

/**
 * Holds the stream that frames are written to, the client's reader and the stop flag.
 */
public abstract class ScreenProtocolImpl implements ScreenProtocol {
	private OutputStream out;
	private BufferedReader socketReader;
	protected volatile boolean stop = false;

	public OutputStream getOut() {
		return out;
	}

	@Override
	public void setOut(OutputStream out) {
		this.out = out;
	}

	public BufferedReader getSocketReader() {
		return socketReader;
	}

	@Override
	public void setSocketReader(BufferedReader r) {
		this.socketReader = r;
	}

	@Override
	public boolean isStop() {
		return stop;
	}

	@Override
	public void setStop(boolean stop) {
		this.stop = stop;
	}
}
