/*
 * Sample types a device monitor can report, each with a short value, a key name and a flag saying
 * whether it concerns battery use. fromValue finds a type by its value through a map built once,
 * when the nested holder class is first used.
 */
package com.torlelin.uiautomator.test.monitor;

import java.util.HashMap;
import java.util.Map;

public enum DeviceMonitorSampleType {

    CPU("cpu", "CPU", false),
    MEMORY("mem", "memory", false),

    BATTERY_WIFI("wifi", "wifi_power_use"),
    BATTERY_SCREEN("screen_power_use", "screen_power_use"),
    BATTERY_REST("rest_power_use", "rest_power_use"),
    BATTERY_CPU("cpu_power_use", "cpu_power_use"),
    BATTERY_GPU("gpu_power_use", "gpu_power_use"),
    BATTERY_TOTAL("total_power_use", "total_power_use");


    private final String val;

    private final String keyName;

    private final boolean batteryRelated;

    /** Creates a battery related sample type. */
    DeviceMonitorSampleType(String val,String keyName) {
        // The six BATTERY_ constants use this constructor and so are battery related, while CPU
        // and MEMORY pass false.
        this(val, keyName, true);
    }

    DeviceMonitorSampleType(String val, String keyName, boolean batteryRelated) {
        this.val=val;
        this.keyName = keyName;
        this.batteryRelated = batteryRelated;
    }

    public String value() {
        return val;
    }

    public String keyName() {
        return keyName;
    }

    public boolean isBatteryRelated() {
        return batteryRelated;
    }
	/** A utility class for fromValue() */
	private static class DeviceMonitorSampleTypeFromValueMap {
		static final Map<String, DeviceMonitorSampleType> map;

		static {
			Map<String, DeviceMonitorSampleType> m = new HashMap<String, DeviceMonitorSampleType>();
			for (DeviceMonitorSampleType e : DeviceMonitorSampleType.values()) {
				// Values are keys, so a duplicate value would let the later constant replace the
				// earlier one in the map.
				m.put(e.value(), e);
			}
			map = m;
		}
	}

    public static DeviceMonitorSampleType fromValue(String value) {
        // Returns null for a value no constant has, e.g. "cpu" gives CPU but the key name
        // "wifi_power_use" gives null.
        return DeviceMonitorSampleTypeFromValueMap.map.get(value);
    }
}
