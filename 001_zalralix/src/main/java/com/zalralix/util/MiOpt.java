/*
 * Option combinators built only on isDefined and get, so an implementation supplies just those two
 * methods. map rewraps its result through McOpt.opt, so a mapper that returns null gives none.
 * filter and orElse return this same instance rather than a copy.
 */
package com.zalralix.util;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * An optional value: either defined (holding a non-null value) or none. get() on none throws.
 */
public interface MiOpt<T> extends MiOptionalContent, MiReference<T> {

	default boolean isNone() {
		return !isDefined();
	}

	default T getElse(T other) {
		return isDefined() ? get() : other;
	}

	default T getElseSupply(Supplier<? extends T> other) {
		// The supplier is called only when the option is empty.
		return isDefined() ? get() : other.get();
	}

	default <R> MiOpt<R> map(Function<? super T, ? extends R> mapper) {
		return isDefined() ? McOpt.opt(mapper.apply(get())) : McOpt.none();
	}

	default <R> MiOpt<R> flatMap(Function<? super T, MiOpt<R>> mapper) {
		// Unlike map, the mapper's own option is returned as it stands, with no rewrapping.
		return isDefined() ? mapper.apply(get()) : McOpt.none();
	}

	default MiOpt<T> filter(Predicate<? super T> predicate) {
		return isDefined() && predicate.test(get()) ? this : McOpt.none();
	}

	/**
	 * @return this when defined, else the other.
	 */
	default MiOpt<T> orElse(MiOpt<T> other) {
		return isDefined() ? this : other;
	}

	default void ifDefined(Consumer<? super T> consumer) {
		if (isDefined()) {
			consumer.accept(get());
		}
	}

	default void ifNone(Runnable runnable) {
		if (isNone()) {
			runnable.run();
		}
	}

	default void forEach(Consumer<? super T> consumer) {
		ifDefined(consumer);
	}

}
