/*
 * Stream collectors into MiSet: toHashSet builds through McTypeSafe.createHashSet, and
 * toLinkedHashSet builds a TsLinkedHashSet, which keeps encounter order.
 */
package com.zalralix.util.typesafe;

import java.util.stream.Collector;
import java.util.stream.Collectors;

public final class McCollectors {

	private McCollectors() {
	}

	public static <T> Collector<T, ?, MiSet<T>> toHashSet() {
		return Collectors.toCollection(McTypeSafe::createHashSet);
	}

	public static <T> Collector<T, ?, MiSet<T>> toLinkedHashSet() {
		return Collectors.toCollection(McTypeSafe.TsLinkedHashSet::new);
	}

}
