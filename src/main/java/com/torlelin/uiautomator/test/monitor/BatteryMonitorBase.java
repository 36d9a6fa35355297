package com.torlelin.uiautomator.test.monitor;

import com.torlelin.uiautomator.test.recycle.RecycledStringLinkedList;
import com.torlelin.uiautomator.test.utils.UiaFunction;
import com.torlelin.uiautomator.test.utils.UiaLogger;
import com.torlelin.uiautomator.test.utils.assertor.AssertorDefaultImplementation;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@StaUiAutomatorCommonIdentical
abstract class BatteryMonitorBase extends AssertorDefaultImplementation implements IBatteryMonitor {

    /**
     * Null until a subclass calls setFullCapacity. AtomicReference makes the value visible across
     * threads.
     */
    private AtomicReference<Double> mFullCapacity = new AtomicReference<>();

    @Override
    public double getFullBatteryCapacity() throws Exception {
        if (mFullCapacity.get() == null) {
            throw new Exception("No battery sample has been taken yet");
        }

        return mFullCapacity.get();
    }

    protected void setFullCapacity(double fullCapacity) {
        mFullCapacity.set(fullCapacity);
    }

    /**
     * @param lines Lines to list.
     * @param substring Case insensitive substring.
     * @param outputToLowerCase Whether the filtered lines will be converted to lowercase.
     * @return A recycled list which contains only the lines which contain a case insensitive copy of substring. The substring may be an empty string, in which case the list will contain each line.
     *          Must call purge when done using.
     */
    protected static RecycledStringLinkedList grepIgnoreCase(Iterable<String> lines, String substring, boolean outputToLowerCase) {
        // The caller owns the recycled list and must purge it. Both the line and the substring are
        // lowercased with the default locale before matching.
        RecycledStringLinkedList filtered = RecycledStringLinkedList.recycle();
        String s = substring.toLowerCase();

        for (String l : lines) {
            String lLower = l.toLowerCase();
            if (lLower.contains(s)) {
                // For example, with substring "Level:" and outputToLowerCase true, the line "
                // Level: 85" is added as "  level: 85".
                filtered.get().add(outputToLowerCase ? lLower : l);
            }
        }

        return filtered;

    }

    protected static interface IBatteryStateRestorer {
        /**
         * @return true for success, false for failure
         */
        boolean restore(String batteryServiceName, Object iDevice);
    }

    /**
     * Restores one battery property by running dumpsys <service> set <property> <value>. The value
     * is the text previously captured from dumpsys.
     */
    protected static class BatteryStateSetter implements IBatteryStateRestorer {

        /**
         * @param pattern Pattern expected to appear exactly once in the dumpsys battery results. Thus contains a correctly-cased expected boolean property.
         * @return
         *   null:              Failed to extract the state from dumpsys battery.
         *   BatteryStateSetter Ready to restore battery state. The dumpsys battery state does not have to be parsed again.
         */
        static BatteryStateSetter extractBoolFromDumpsys(List<String> dumpsysResult, final String pattern, final String property) {
            UiaFunction<String, BatteryStateSetter> factory = new UiaFunction<String, BatteryStateSetter>() {
                @Override
                public BatteryStateSetter apply(final String line) {
                    BatteryStateSetter setter = null;

                    // The line is already lowercased, so "True" matches here too. Booleans are
                    // sent to dumpsys as 1 or 0.
                    if ("true".equals(line)) {
                        setter = new BatteryStateSetter(property, "1");
                    } else if ("false".equals(line)) {
                        setter = new BatteryStateSetter(property, "0");
                    } else {
                        UiaLogger.w("dumpsys battery contains a line with substring '" + pattern + "' whose value '" + line + "' cannot be parsed as a Boolean value");
                    }

                    return setter;

                }
            };

            return extractValueFromDumpsys(dumpsysResult, pattern, factory);
        }

        /**
         * @param pattern Pattern expected to appear exactly once in the dumpsys battery results. Thus contains a correctly-cased expected integer property.
         * @return
         *   null:              Failed to extract the state from dumpsys battery.
         *   BatteryStateSetter Ready to restore battery state. The dumpsys battery state does not have to be parsed again.
         */
        static BatteryStateSetter extractIntFromDumpsys(List<String> dumpsysResult, final String pattern, final String property) {

            UiaFunction<String, BatteryStateSetter> factory = new UiaFunction<String, BatteryStateSetter>() {
                @Override
                public BatteryStateSetter apply(final String line) {
                    BatteryStateSetter setter = null;

                    try {
                        // Parsed only to validate the text; the original string, such as "85", is
                        // passed on unchanged.
                        Integer.parseInt(line);
                        setter = new BatteryStateSetter(property, line);
                    } catch (NumberFormatException e) {
                        UiaLogger.w("dumpsys battery contains a line with substring '" + pattern + "' whose value '" + line + "' cannot be parsed as an integer value");
                    }

                    return setter;

                }
            };

            return extractValueFromDumpsys(dumpsysResult, pattern, factory);
        }

        private static BatteryStateSetter extractValueFromDumpsys(List<String> dumpsysResult,
                                                                  String pattern,
                                                                  UiaFunction<String, BatteryStateSetter> factory) {
            BatteryStateSetter setter = null;

            // The lines come back lowercased, so the pattern is also lowercased below before it is
            // stripped.
            RecycledStringLinkedList filteredR = grepIgnoreCase(dumpsysResult, pattern, true /*outputToLowerCase*/);
            try {
                List<String> filtered = filteredR.get();

                // Exactly one matching line is required. Zero or several matches return null with
                // a warning.
                if (filtered.isEmpty()) {
                    UiaLogger.w("dumpsys battery does not contain a line with substring '" + pattern + "'");
                } else if (filtered.size() > 1) {
                    UiaLogger.w("dumpsys battery contains " + filtered.size() + " lines with substring '" + pattern + "'");
                } else {
                    String s = pattern.toLowerCase();
                    // replace removes every occurrence of the pattern, not only a prefix. For
                    // example, "level: 85" with pattern "Level:" gives " 85", which is trimmed to
                    // "85".
                    String line = filtered.get(0).replace(s, "");
                    line = line.trim();

                    setter = factory.apply(line);
                }
            } finally {
                // Runs even if the factory throws, so the recycled list is always returned.
                filteredR.purge();
            }

            return setter;
        }

        private final String mProperty;
        private final String mValue;

        BatteryStateSetter(String property, String value) {
            mProperty = property;
            mValue = value;
        }

        @Override
        public boolean restore(String batteryServiceName, Object iDevice) {

            boolean restored = true;
            // A null service name counts as a failure and runs no command. An IOException is
            // logged and also returns false.
            if (batteryServiceName != null) {
                try {
                    ImplReg.getShellExecutorBattery().executeAdbCommandInDefaultLocation(iDevice, "dumpsys", batteryServiceName, "set", mProperty, mValue);
                } catch (IOException e) {
                    UiaLogger.e("Failed to dumpsys battery set " + mProperty + " " + mValue);
                    restored = false;
                }
            } else {
                restored = false;
            }

            return restored;
        }
    }
}
