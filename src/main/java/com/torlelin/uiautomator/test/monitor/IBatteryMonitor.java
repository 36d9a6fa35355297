package com.torlelin.uiautomator.test.monitor;

/**
 * Shared battery monitor contract. In BatteryMonitorBase, getFullBatteryCapacity throws until a
 * subclass has stored a capacity.
 */
@StaUiAutomatorCommonIdentical
public interface IBatteryMonitor {

    String SUMMARIZED = "_summarized_";

    /**
     * Start gathering battery samples.
     */
    void startBatteryMonitor();

    /**
     * Stop gathering battery samples.
     */
    void stopBatteryMonitor();

    /**
     * Set the unit in which power consumption will be reported.
     */
    void setDesiredDrainUnit(DrainUnit unit);

    void setBatteryStatusWhileMonitoring(int status);

    void probe(MonitorData result);

    /**
     * @return the full capacity of the battery on this machine.
     * @throws Exception if unable to retrieve this value from the machine.
     */
    double getFullBatteryCapacity() throws Exception;

    /**
     * @return true if battery monitoring is supported by this machine.
     */
    boolean isBatteryMonitored();

    /**
     * @return The reason monitoring is not enabled or null if monitoring is enabled.
     */
    String getNonMonitoringReason();
}
