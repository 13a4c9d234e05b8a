/*
 * Holds a value assigned after construction, with every access synchronized on the instance; the
 * mutable flag affects only set.
 */
package com.zalralix.util.lazy;

import java.util.function.Supplier;

public final class McLazy<T> implements MiLazy<T> {

	private final boolean mutable;
	private T value;

	private McLazy(boolean mutable) {
		this.mutable = mutable;
	}

	/**
	 * @return a lazy whose value may be set again
	 */
	public static <T> MiLazy<T> mutable() {
		return new McLazy<>(true);
	}

	/**
	 * @return a lazy whose value is set once
	 */
	public static <T> MiLazy<T> immutable() {
		return new McLazy<>(false);
	}

	@Override
	public synchronized T get() {
		return value;
	}

	@Override
	public synchronized void set(T newValue) {
		// Null counts as unset, so setting an immutable lazy to null leaves it open to another
		// set, while a non-null value blocks every later set, even a set to null.
		if (!mutable && value != null) {
			throw new IllegalStateException("Value is already set");
		}
		value = newValue;
	}

	@Override
	public synchronized MiLazy<T> setOnce(Supplier<T> supplier) {
		// The supplier runs under the lock, so concurrent callers never run two suppliers at once;
		// a supplier that returns null leaves the value unset for the next call.
		if (value == null) {
			value = supplier.get();
		}
		return this;
	}

}
