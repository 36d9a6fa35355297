package com.torlelin.uiautomator.test.monitor;

/**
 * % or mAh
 */
@StaUiAutomatorCommonIdentical
public enum DrainUnit {
    /** Measure drain by % of charge */
    PERCENT,
    /** Measure drain by mAh */
    MAH
}
