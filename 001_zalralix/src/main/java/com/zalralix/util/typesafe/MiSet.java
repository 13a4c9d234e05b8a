/*
 * Set extension whose TS methods narrow parameters to the element type; sort copies the set into a
 * new ArrayList and sorts the copy, leaving the set unchanged.
 */
package com.zalralix.util.typesafe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * A set whose TS methods take the element type instead of Object.
 */
public interface MiSet<T> extends Set<T> {

	default boolean containsTS(T element) {
		return contains(element);
	}

	default boolean removeAllTS(Collection<T> elements) {
		return removeAll(elements);
	}

	default boolean retainAllTS(Collection<T> elements) {
		return retainAll(elements);
	}

	/**
	 * @return a sorted list copy of this set
	 */
	default List<T> sort(Comparator<? super T> comparator) {
		final List<T> list = new ArrayList<>(this);
		// As with List.sort, a null comparator sorts by natural order.
		list.sort(comparator);
		return list;
	}

}
