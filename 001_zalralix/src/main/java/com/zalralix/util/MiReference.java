/*
 * Single-method contract for reading a referenced value; MiOpt builds on it.
 */
package com.zalralix.util;

/**
 * Gives access to a referenced value.
 */
public interface MiReference<T> {

	T get();

}
