/*
 * Contract for values that produce a new instance by combining themselves with a previous value
 * scaled by a coefficient.
 */
package com.torlelin.uiautomator.test.recycle;

import com.torlelin.uiautomator.test.monitor.StaUiAutomatorCommonIdentical;

@StaUiAutomatorCommonIdentical
public interface RecycledSummarizable<T> {
    T recycleSumWith(T prevValue, double coefficient);
}
