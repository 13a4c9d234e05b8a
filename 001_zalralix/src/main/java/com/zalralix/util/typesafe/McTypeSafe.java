/*
 * Factories that return JDK collections typed as MiSet, MiMap or MiList, through private
 * subclasses that add those interfaces and nothing else. Every factory builds a new mutable
 * collection. emptySet, convertSet, hashMap and arrayList delegate to the other factories, so
 * emptySet is empty but still modifiable. TsLinkedHashSet is package-visible so that McCollectors
 * can construct it.
 */
package com.zalralix.util.typesafe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class McTypeSafe {

	private McTypeSafe() {
	}

	private static final class TsHashSet<T> extends HashSet<T> implements MiSet<T> {
		private static final long serialVersionUID = 1L;

		TsHashSet(Collection<? extends T> elements) {
			super(elements);
		}
	}

	/**
	 * Has only the implicit no-argument constructor, which McCollectors references as
	 * TsLinkedHashSet::new.
	 */
	static final class TsLinkedHashSet<T> extends LinkedHashSet<T> implements MiSet<T> {
		private static final long serialVersionUID = 1L;
	}

	private static final class TsHashMap<K, V> extends HashMap<K, V> implements MiMap<K, V> {
		private static final long serialVersionUID = 1L;
	}

	private static final class TsLinkedHashMap<K, V> extends LinkedHashMap<K, V> implements MiMap<K, V> {
		private static final long serialVersionUID = 1L;
	}

	private static final class TsConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V> implements MiMap<K, V> {
		private static final long serialVersionUID = 1L;
	}

	private static final class TsArrayList<T> extends ArrayList<T> implements MiList<T> {
		private static final long serialVersionUID = 1L;

		TsArrayList(Collection<? extends T> elements) {
			super(elements);
		}
	}

	public static <T> MiSet<T> createHashSet() {
		// Copying from an empty list leaves the HashSet at its default capacity of 16.
		return new TsHashSet<>(new ArrayList<T>());
	}

	public static <T> MiSet<T> createHashSet(Collection<? extends T> elements) {
		return new TsHashSet<>(elements);
	}

	public static <T> MiSet<T> emptySet() {
		return createHashSet();
	}

	public static <T> MiSet<T> convertSet(Set<T> set) {
		// The HashSet copy constructor is used, so later changes to either set do not affect the
		// other.
		return createHashSet(set);
	}

	public static <K, V> MiMap<K, V> createHashMap() {
		return new TsHashMap<>();
	}

	public static <K, V> MiMap<K, V> hashMap() {
		return createHashMap();
	}

	public static <K, V> MiMap<K, V> createConcurrentHashMap() {
		// Unlike the other maps here, ConcurrentHashMap rejects null keys and null values.
		return new TsConcurrentHashMap<>();
	}

	public static <K, V> MiMap<K, V> createLinkedHashMap() {
		return new TsLinkedHashMap<>();
	}

	public static <T> MiList<T> createArrayList(Collection<? extends T> elements) {
		return new TsArrayList<>(elements);
	}

	public static <T> MiList<T> arrayList() {
		return createArrayList(new ArrayList<T>());
	}

}
