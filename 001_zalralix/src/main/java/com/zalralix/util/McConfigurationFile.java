/*
 * Loads Properties text into a scratch Properties object, then copies each entry into this object
 * under its Locale.ROOT lower-cased key. The key as written in the file is recorded under a
 * case-insensitive MiKey.
 */
package com.zalralix.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Settings read in Properties syntax, each key lower-cased. The spelling of each key in the file is kept.
 */
public class McConfigurationFile extends Properties {

	private static final long serialVersionUID = 1L;

	private final Map<MiKey, String> originalKeySpellings = new HashMap<>();

	/**
	 * Reads the stream and closes it.
	 */
	public McConfigurationFile(InputStream inputStream) throws IOException {
		final Properties read = new Properties();
		// The try-with-resources closes the caller's stream even when load throws.
		try (InputStream in = inputStream) {
			read.load(in);
		}
		// Keys that differ only in case collapse into one lower-case entry and one spelling
		// record, because McKey equality ignores case; which spelling survives follows the
		// iteration order of the names.
		for (String key : read.stringPropertyNames()) {
			setProperty(key.toLowerCase(Locale.ROOT), read.getProperty(key));
			originalKeySpellings.put(McKey.key(key), key);
		}
	}

	/**
	 * @return each key mapped to its spelling in the file
	 */
	public Map<MiKey, String> getOriginalKeySpellings() {
		return originalKeySpellings;
	}

}
