/*
 * Resolves a configuration path against the configuration folder and returns the file's absolute
 * URI in a new mutable list. The list is empty only when existence is required and the file is
 * absent. The class keeps no state and is reached through get().
 */
package com.zalralix.eclipse.core.file;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds configuration files in the configuration folder: the system property "com.zalralix.config.folder", else the
 * working directory.
 */
public final class McConfigurationFileUtil {

	private static final String CONFIG_FOLDER = "com.zalralix.config.folder";
	private static final McConfigurationFileUtil INSTANCE = new McConfigurationFileUtil();

	private McConfigurationFileUtil() {
	}

	public static McConfigurationFileUtil get() {
		return INSTANCE;
	}

	/**
	 * @param path
	 *            path of the file relative to the configuration folder
	 * @param mustExist
	 *            when false, an absent file is listed too
	 * @return a mutable list of the file's URIs, most important first
	 */
	public List<URI> getUrisToConfigurationFile(String path, boolean mustExist) {
		// Both system properties are read on every call, so setting the folder property later
		// affects the next lookup; a relative folder is made absolute against the working
		// directory.
		final File file = new File(System.getProperty(CONFIG_FOLDER, System.getProperty("user.dir")), path).getAbsoluteFile();
		final List<URI> uris = new ArrayList<>();
		// With mustExist false the file system is never consulted, so a caller may get the
		// location of a file it has yet to create.
		if (!mustExist || file.exists()) {
			uris.add(file.toURI());
		}
		return uris;
	}

}
