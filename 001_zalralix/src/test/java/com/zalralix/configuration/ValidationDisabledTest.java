/*
 * Writes a system.ini holding a setting the configuration does not declare, and checks that
 * reading the folder keeps the setting and returns its value.
 */
package com.zalralix.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs in a JVM of its own with the validation VM argument set to false (see the pom).
 */
class ValidationDisabledTest {

	@Test
	void keepsSettingsTheFileDoesNotAllow(@TempDir Path folder) throws Exception {
		TestHandler.write(folder, "system.ini", "unknown.setting=kept");
		assertEquals("kept", TestHandler.read(folder).getProperty("unknown.setting", null));
	}

}
