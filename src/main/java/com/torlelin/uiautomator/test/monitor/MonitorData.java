package com.torlelin.uiautomator.test.monitor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named samples of one monitoring pass, in the order they were added.
 */
public class MonitorData {
	private final Map<String, Double> data = new LinkedHashMap<String, Double>();

	public synchronized void addData(String key, double value) {
		data.put(key, value);
	}

	public synchronized boolean containsKey(String key) {
		return data.containsKey(key);
	}

	public Map<String, Double> getData() {
		return data;
	}

	public synchronized void clear() {
		data.clear();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MonitorData && data.equals(((MonitorData) o).data);
	}

	@Override
	public int hashCode() {
		return data.hashCode();
	}

	@Override
	public String toString() {
		return data.toString();
	}
}
