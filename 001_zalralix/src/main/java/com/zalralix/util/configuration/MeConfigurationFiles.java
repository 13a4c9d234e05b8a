/*
 * Enumerates the configuration files, each with a name used for lookup and the relative paths it
 * is read from. forFile matches only on the file's last name element, so both paths of SYSTEM map
 * back to SYSTEM.
 */
package com.zalralix.util.configuration;

import com.zalralix.util.McOpt;
import com.zalralix.util.MiOpt;
import com.zalralix.util.typesafe.McTypeSafe;
import com.zalralix.util.typesafe.MiSet;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The configuration files, each with the paths it is read from, relative to the configuration folder.
 */
public enum MeConfigurationFiles {

	/**
	 * The first argument is the name that forFile compares; the remaining arguments are the paths.
	 */
	SYSTEM("system.ini", "system.ini", "settings/system.ini");

	private final String name;
	private final List<String> paths;

	MeConfigurationFiles(String name, String... paths) {
		this.name = name;
		// Arrays.asList gives a fixed-size list backed by the varargs array, so callers of
		// getPaths cannot add or remove paths.
		this.paths = Arrays.asList(paths);
	}

	public static List<MeConfigurationFiles> getAll() {
		return Arrays.asList(values());
	}

	/**
	 * @return the files whose settings are allowed in no other file
	 */
	public static MiSet<MeConfigurationFiles> getExclusive() {
		// Returns a new empty set on every call, so no file is treated as exclusive.
		return McTypeSafe.emptySet();
	}

	/**
	 * @return the configuration file with the file's name
	 */
	public static MiOpt<MeConfigurationFiles> forFile(File file) {
		for (MeConfigurationFiles configurationFile : values()) {
			if (configurationFile.name.equals(file.getName())) {
				return McOpt.opt(configurationFile);
			}
		}
		return McOpt.none();
	}

	public String getName() {
		return name;
	}

	public List<String> getPaths() {
		return paths;
	}

}
