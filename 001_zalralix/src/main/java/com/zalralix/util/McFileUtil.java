/*
 * Stateless file-name helpers: a content-type guess from the name, wrapped so that an unknown type
 * becomes none, and separator normalisation.
 */
package com.zalralix.util;

import java.io.File;
import java.net.URLConnection;

public final class McFileUtil {

	private McFileUtil() {
	}

	/**
	 * @return the content type guessed from the file name, or none when it is unknown
	 */
	public static MiOpt<String> guessContentTypeOpt(String fileName) {
		return McOpt.opt(URLConnection.guessContentTypeFromName(fileName));
	}

	/**
	 * @return the path with '/' and '\' replaced by the platform's separator
	 */
	public static String normalizePathSeparators(String path) {
		// Both separator kinds are replaced, so "a/b\c" becomes "a/b/c" on Unix-like systems and
		// "a\b\c" on Windows.
		return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
	}

}
