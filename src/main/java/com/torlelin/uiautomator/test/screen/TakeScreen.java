package com.torlelin.uiautomator.test.screen;

/**
 * Has no fields or methods; it declares only the type.
 */
public class TakeScreen
{
}
