/*
 * Holds an optional non-null value; opt maps null to the single shared NONE, so an empty option is
 * always NONE and a defined McOpt never holds null.
 */
package com.zalralix.util;

import java.util.NoSuchElementException;

public final class McOpt<T> implements MiOpt<T> {

	private static final McOpt<Object> NONE = new McOpt<>(null);

	private final T value;

	private McOpt(T value) {
		this.value = value;
	}

	/**
	 * @return the value as an option; null gives none.
	 */
	public static <T> MiOpt<T> opt(T value) {
		return value == null ? none() : new McOpt<>(value);
	}

	@SuppressWarnings("unchecked")
	public static <T> MiOpt<T> none() {
		// One value-less instance serves every T, because NONE holds no element that the cast
		// could misrepresent.
		return (MiOpt<T>) NONE;
	}

	@Override
	public boolean isDefined() {
		return value != null;
	}

	@Override
	public T get() {
		if (value == null) {
			throw new NoSuchElementException("No value present");
		}
		return value;
	}

}
