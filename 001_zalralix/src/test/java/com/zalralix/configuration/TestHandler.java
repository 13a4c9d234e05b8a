/*
 * Test helper that writes configuration files into a folder and loads them through
 * McServerPropertyHandler, installing each loaded handler as the global instance with
 * setPropertyHandler. Files must be written before read, because read builds the handler right
 * after pointing com.zalralix.config.folder at the folder. clearSystemProperties removes every
 * com.zalralix.* property between tests but keeps any ending in .validation.enabled.
 */
package com.zalralix.configuration;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * A caller's subclass of McServerPropertyHandler; install makes it the global instance.
 */
class TestHandler extends McServerPropertyHandler {

	TestHandler() {
		super();
	}

	TestHandler(URI fileUri) {
		super(fileUri);
	}

	TestHandler(Map<String, String> configuration) {
		super(configuration);
	}

	static TestHandler install(TestHandler handler) {
		setPropertyHandler(handler);
		return handler;
	}

	/**
	 * Reads the configuration folder as the global instance.
	 */
	static TestHandler read(Path folder) {
		// Must precede the no-argument constructor on the next line; the property stays set for
		// the rest of the JVM until clearSystemProperties removes it.
		System.setProperty("com.zalralix.config.folder", folder.toString());
		return install(new TestHandler());
	}

	static void write(Path folder, String path, String... lines) throws IOException {
		final Path file = folder.resolve(path);
		Files.createDirectories(file.getParent());
		// Lines are joined with \n and no trailing newline, and getBytes uses the platform default
		// charset.
		Files.write(file, String.join("\n", lines).getBytes());
	}

	/**
	 * Removes the com.zalralix.* system properties a test set or a handler exported.
	 */
	static void clearSystemProperties() {
		System.getProperties().stringPropertyNames().stream()
				.filter(name -> name.startsWith("com.zalralix.") && !name.endsWith(".validation.enabled"))
				.forEach(System::clearProperty);
	}

}
