/*
 * Immutable case-insensitive key that keeps its text as given, plus a Locale.ROOT lower-cased copy
 * used for equality, hashing and prefix tests. key builds a new instance on every call, while
 * undefined returns one shared empty key. equals accepts any MiKey implementation, so key("Acme")
 * equals key("acme").
 */
package com.zalralix.util;

import java.util.Locale;

public final class McKey implements MiKey {

	private static final MiKey UNDEFINED = new McKey("");

	private final String text;
	private final String canonical;

	private McKey(String text) {
		this.text = text;
		this.canonical = text.toLowerCase(Locale.ROOT);
	}

	public static MiKey key(String text) {
		return new McKey(text);
	}

	public static MiKey undefined() {
		return UNDEFINED;
	}

	@Override
	public boolean isDefined() {
		return !text.isEmpty();
	}

	@Override
	public String asCanonical() {
		return canonical;
	}

	@Override
	public String asFilename() {
		return text;
	}

	@Override
	public boolean startsWith(MiKey prefix) {
		return canonical.startsWith(prefix.asCanonical());
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof MiKey && canonical.equals(((MiKey) other).asCanonical());
	}

	@Override
	public int hashCode() {
		return canonical.hashCode();
	}

}
