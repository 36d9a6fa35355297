/*
 * Declares an empty listener interface that has no methods to implement.
 */
package com.torlelin.uiautomator.test.executor;

public interface ResultListener {

}
