package com.torlelin.uiautomator.test;

import java.lang.reflect.Field;

public class ReflectionUtils {

	/**
	 * Reads a field declared by the given class, accessible or not.
	 * @throws NoSuchFieldException when the class declares no such field
	 */
	public static Object getField(Class<?> clazz, String fieldName, Object target) throws Exception {
		Field field = clazz.getDeclaredField(fieldName);
		field.setAccessible(true);
		return field.get(target);
	}
}
