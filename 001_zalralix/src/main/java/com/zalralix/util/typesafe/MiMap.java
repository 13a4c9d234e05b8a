/*
 * Map extension whose TS methods narrow the key parameter to K, so a key of the wrong type fails
 * to compile; getOptTS turns both a missing key and a null value into none.
 */
package com.zalralix.util.typesafe;

import com.zalralix.util.McOpt;
import com.zalralix.util.MiOpt;

import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * A map whose TS methods take the key type instead of Object.
 */
public interface MiMap<K, V> extends Map<K, V> {

	default V getTS(K key) {
		return get(key);
	}

	default MiOpt<V> getOptTS(K key) {
		return McOpt.opt(get(key));
	}

	default V putTS(K key, V value) {
		return put(key, value);
	}

	default Set<Map.Entry<K, V>> entrySetTS() {
		return entrySet();
	}

	default V getElsePutTS(K key, Supplier<V> supplier) {
		// The value is stored only when the supplier returns non-null, because computeIfAbsent
		// skips null results.
		return computeIfAbsent(key, k -> supplier.get());
	}

	/**
	 * Puts the value and returns this map, so puts can be chained.
	 */
	default MiMap<K, V> assign(K key, V value) {
		put(key, value);
		return this;
	}

}
