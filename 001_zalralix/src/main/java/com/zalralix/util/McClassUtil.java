/*
 * Casts objects to a runtime class: classCast throws a ClassCastException that names both classes,
 * castOpt returns an empty option instead, and classCastOpt simply calls castOpt.
 */
package com.zalralix.util;

public final class McClassUtil {

	private McClassUtil() {
	}

	/**
	 * @return the object as T
	 * @throws ClassCastException
	 *             naming both classes when the object is not a T
	 */
	public static <T> T classCast(Class<T> clazz, Object object) {
		if (clazz.isInstance(object)) {
			return clazz.cast(object);
		}
		// A null object is never an instance, so it arrives here and is reported as "null" rather
		// than failing on getClass.
		final String actual = object == null ? "null" : object.getClass().getName();
		throw new ClassCastException("Cannot cast " + actual + " to " + clazz.getName());
	}

	/**
	 * @return the object as T, or none when it is not a T
	 */
	public static <T> MiOpt<T> castOpt(Class<T> clazz, Object object) {
		return clazz.isInstance(object) ? McOpt.opt(clazz.cast(object)) : McOpt.none();
	}

	public static <T> MiOpt<T> classCastOpt(Class<T> clazz, Object object) {
		return castOpt(clazz, object);
	}

}
