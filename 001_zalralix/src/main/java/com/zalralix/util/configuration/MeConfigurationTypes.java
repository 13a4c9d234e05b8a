/*
 * Names the folders whose files count as settings contributions; SETTINGS lists only the folder
 * "settings".
 */
package com.zalralix.util.configuration;

import java.util.Arrays;
import java.util.List;

public enum MeConfigurationTypes {

	/**
	 * A file in a folder of one of these names is a dynamic contribution, overriding system properties.
	 */
	SETTINGS("settings");

	private final List<String> folders;

	MeConfigurationTypes(String... folders) {
		this.folders = Arrays.asList(folders);
	}

	/**
	 * The list is fixed-size and backed by the constructor's varargs array.
	 */
	public List<String> getFolders() {
		return folders;
	}

}
