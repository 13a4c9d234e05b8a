/*
 * Contract for a value assigned after construction; null means unset, and the implementation
 * decides whether set may replace an existing value.
 */
package com.zalralix.util.lazy;

import java.util.function.Supplier;

/**
 * A value that is set later.
 */
public interface MiLazy<T> {

	/**
	 * @return the value, or null while unset
	 */
	T get();

	void set(T value);

	/**
	 * Sets the supplied value while unset; the supplier is not called once a value is set.
	 *
	 * @return this
	 */
	MiLazy<T> setOnce(Supplier<T> supplier);

}
