/*
 * Exercises McServerPropertyHandler through TestHandler, either by writing ini files into a
 * temporary folder and reading them, or by installing handlers built from maps. The tests pin down
 * the merge order of plain file, system properties and settings folder; reloading on change and on
 * deletion; the typed getters' handling of blank, "None" and unparsable values; the base, nature
 * and tenant layers; the server and mail settings; and the key listings and dump. Reload checks
 * poll with waitFor, and system properties are cleared after each test.
 */
package com.zalralix.configuration;

import static com.zalralix.configuration.TestHandler.install;
import static com.zalralix.configuration.TestHandler.read;
import static com.zalralix.configuration.TestHandler.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalralix.util.McKey;
import com.zalralix.util.McOpt;
import com.zalralix.util.MiKey;
import com.zalralix.util.configuration.McSystemProperty;
import com.zalralix.util.errorhandling.McError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class McServerPropertyHandlerTest {

	/**
	 * NO_TENANT is the shared undefined key; ACME is written in mixed case while the map keys use
	 * "acme", so tenant lookups must ignore case.
	 */
	private static final MiKey NO_TENANT = McKey.undefined();
	private static final MiKey ACME = McKey.key("Acme");

	@TempDir
	Path folder;

	/**
	 * Tests set system properties that the reading step merges as a layer, so leftovers would leak
	 * into the next test's results.
	 */
	@AfterEach
	void clearSystemProperties() {
		TestHandler.clearSystemProperties();
	}

	/**
	 * Polls every 50 ms for up to 5 s and fails on timeout, because reloads complete
	 * asynchronously.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		final long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(50);
		}
	}

	@Test
	void readsTheConfigurationFilesAsTheGlobalInstance() throws Exception {
		// The mixed-case "WS.Port" must still be found, the unregistered key must be dropped, and
		// log.config must also be set as a prefixed system property.
		write(folder, "system.ini", "WS.Port=1234", "log.config=log.xml", "unknown.setting=dropped");
		final TestHandler handler = read(folder);
		assertTrue(McServerPropertyHandler.isDefined());
		assertSame(handler, McServerPropertyHandler.get());
		assertEquals(1234, handler.getWebServicesPort());
		assertNull(handler.getProperty("unknown.setting", null));
		assertEquals("log.xml", System.getProperty(McSystemProperty.prefixed("log.config")));
	}

	@Test
	void mergesPlainFilesThenSystemPropertiesThenSettingsFolder() throws Exception {
		// url is set in all three layers, so the settings folder wins; file.path is set in the
		// plain file and a system property, so the property wins; email.from is set only in the
		// plain file.
		write(folder, "system.ini", "url=plain", "file.path=plain", "email.from=plain");
		write(folder, "settings/system.ini", "url=settings");
		System.setProperty("com.zalralix.url", "system");
		System.setProperty("com.zalralix.file.path", "system");
		final TestHandler handler = read(folder);
		assertEquals("settings", handler.getProperty("url", null));
		assertEquals("system", handler.getProperty("file.path", null));
		assertEquals("plain", handler.getProperty("email.from", null));
	}

	@Test
	void readsOneFileOrAMap() throws Exception {
		write(folder, "custom.ini", "Custom.Key=kept");
		// A handler over one named file keeps even an unregistered key, lower-cased, and remembers
		// how it was spelled.
		final TestHandler fileHandler = new TestHandler(folder.resolve("custom.ini").toUri());
		assertEquals("kept", fileHandler.getProperty("custom.key", null));
		assertEquals("Custom.Key", fileHandler.getOriginalKeySpelling("custom.key"));
		assertEquals("value", new TestHandler(Map.of("key", "value")).getProperty("key", null));
	}

	@Test
	void reloadsAChangedFileAndTellsTheListeners() throws Exception {
		write(folder, "system.ini", "server.config.reload.interval=1", "url=one");
		final TestHandler handler = read(folder);
		final AtomicInteger heard = new AtomicInteger();
		final AtomicInteger heardBySystemProperty = new AtomicInteger();
		handler.addListener(heard::incrementAndGet);
		McSystemProperty.observed.addListener(heardBySystemProperty::incrementAndGet);
		// picked up within a second: the reloader started at the default 10 s was rescheduled
		write(folder, "system.ini", "server.config.reload.interval=1", "url=two");
		waitFor(() -> "two".equals(handler.getProperty("url", null)));
		// A reload must notify both the handler's own listeners and McSystemProperty.observed.
		assertTrue(heard.get() > 0);
		assertTrue(heardBySystemProperty.get() > 0);
	}

	@Test
	void dropsTheSettingsOfADeletedFileOnReload() throws Exception {
		// The settings file appears only after the first read, so it must be picked up; once it is
		// deleted, its layer must go and the plain value return.
		write(folder, "system.ini", "server.config.reload.interval=1", "url=plain");
		final TestHandler handler = read(folder);
		write(folder, "settings/system.ini", "url=settings");
		waitFor(() -> "settings".equals(handler.getProperty("url", null)));
		Files.delete(folder.resolve("settings/system.ini"));
		waitFor(() -> "plain".equals(handler.getProperty("url", null)));
	}

	@Test
	void answersTypedLookups() {
		System.setProperty("test.variable", "substituted");
		// The values cover "Yes" read as true, padding trimmed, a number beyond int range, a comma
		// list with spaces, a time with a unit, and a variable reference.
		final TestHandler handler = install(new TestHandler(Map.of("flag", "Yes", "count", " 42 ", "big", "9000000000",
				"ratio", "1.5", "list", "a , b,c", "wait", "2m", "text", "${test.variable}/x")));
		assertTrue(handler.getBoolean("flag", false));
		assertTrue(handler.getBooleanSafe("flag", false));
		assertEquals(42, handler.getInt("count", 0));
		assertEquals(42, handler.getOptInt("count", McOpt.none()).get());
		assertEquals(9000000000L, handler.getLong("big", 0L));
		assertEquals(9000000000L, handler.getOptLong("big", McOpt.none()).get());
		assertEquals(1.5f, handler.getFloat("ratio", 0f));
		assertEquals(Arrays.asList("a", "b", "c"), handler.getList("list", null));
		// "2m" read as seconds: 2 minutes × 60 = 120.
		assertEquals(120L, handler.getSeconds("wait", 0L));
		assertEquals(42, handler.getAndParse("count", value -> McOpt.opt(Integer.valueOf(value)), () -> 0));
		assertEquals("substituted/x", handler.getProperty("text", null));
		assertEquals("substituted", McServerPropertyHandler.substituteVariables("name", "${test.variable}"));
		System.clearProperty("test.variable");
	}

	@Test
	void treatsEmptyAndNoneValuesAsUndefined() {
		// Blank text and "None" count as unset, so the plain getters and getSeconds fall back to
		// their defaults.
		final TestHandler handler = install(new TestHandler(Map.of("empty", "  ", "undefined", "None", "lower", "none")));
		assertEquals("default", handler.getProperty("empty", "default"));
		assertEquals(5, handler.getInt("undefined", 5));
		assertEquals(5, handler.getOptInt("undefined", McOpt.opt(5)).get());
		assertTrue(handler.getOptLong("lower", McOpt.opt(5L)).isNone());
		assertEquals(7L, handler.getSeconds("empty", 7L));
	}

	@Test
	void raisesTheValueErrorForABadValue() {
		// The strict getters raise McError naming the setting and the raw value, while
		// getBooleanSafe, getSeconds and getAndParse fall back to their defaults for the same kind
		// of input.
		final TestHandler handler = install(new TestHandler(Map.of("word", "many", "wait", "soon")));
		assertEquals("Invalid integer value for configuration setting 'word': 'many'",
				assertThrows(McError.class, () -> handler.getInt("word", 0)).getMessage());
		assertThrows(McError.class, () -> handler.getOptInt("word", McOpt.none()));
		assertThrows(McError.class, () -> handler.getLong("word", 0L));
		assertThrows(McError.class, () -> handler.getFloat("word", 0f));
		assertThrows(McError.class, () -> handler.getBoolean("word", false));
		assertTrue(handler.getBooleanSafe("word", true));
		assertEquals("fallback", handler.getProperty("missing", "fallback"));
		assertEquals(7L, handler.getSeconds("wait", 7L));
		assertEquals(3, handler.getAndParse("word", value -> McOpt.none(), () -> 3));
	}

	@Test
	void layersNatureAndTenantSettings() {
		// The tenant acme switches the nature to onprem, so its url comes from url.nature.onprem.
		// getUrl prefers url.client.acme, matching "Client" regardless of case, and for an unknown
		// token falls back to the nature layer.
		final TestHandler handler = install(new TestHandler(Map.of("system.nature", "cloud", "system.nature.acme", "onprem",
				"url", "base", "url.nature.onprem", "onprem", "url.client.acme", "acme-client", "file.path.docs", "a/b")));
		assertEquals(McKey.key("onprem"), handler.getServerNature(ACME));
		assertEquals(McKey.key("cloud"), handler.getServerNature(McKey.key("other")));
		assertEquals("base", handler.getStrProperty("url", McKey.key("other")).get());
		assertEquals("onprem", handler.getStrProperty("url", ACME).get());
		assertEquals("acme-client", handler.getUrl(ACME, McKey.key("Client"), "default"));
		assertEquals("onprem", handler.getUrl(ACME, McKey.key("web"), "default"));
		assertEquals("a" + File.separator + "b", handler.getFilePath(ACME, McKey.key("docs"), "default"));
		assertEquals("default", handler.getFilePath(ACME, McKey.key("other"), "default"));
	}

	@Test
	void overridesBaseByNatureByTenantInTheTypedLayers() {
		final TestHandler handler = install(new TestHandler(Map.of("system.nature", "cloud", "ws.port", "1",
				"ws.port.nature.cloud", "2", "ws.port.acme", "3", "system.maintenance.nature.cloud", "on",
				"system.maintenance.acme", "off", "log.config.acme", "bad")));
		// Base 1, nature cloud 2, tenant acme 3: without a tenant the nature value wins, and with
		// acme the tenant value wins, for the int, long and float getters alike.
		assertEquals(2, handler.getIntPropertySafe("ws.port", NO_TENANT, 0, 0));
		assertEquals(3, handler.getIntPropertySafe("ws.port", ACME, 0, 0));
		assertEquals(3, handler.getOptIntProperty("ws.port", ACME).get());
		assertEquals(3L, handler.getLongPropertySafe("ws.port", ACME, 0, 0));
		assertEquals(3L, handler.getOptLongProperty("ws.port", ACME).get());
		assertEquals(3f, handler.getFloatPropertySafe("ws.port", ACME, 0, 0));
		// Booleans layer the same way: the nature's "on" reads as true and the tenant's "off" as
		// false.
		assertTrue(handler.getBoolProperty("system.maintenance", NO_TENANT, false));
		assertFalse(handler.getBoolPropertySafe("system.maintenance", ACME, true, true));
		// a value that does not parse gives the current value
		assertEquals(9, handler.getIntPropertySafe("log.config", ACME, 9, 0));
		assertTrue(handler.getBoolPropertySafe("log.config", ACME, true, false));
		// email.to is unset in every layer, so the passed default of 5 comes back.
		assertEquals(5, handler.getOptIntProperty("email.to", ACME, 5).get());
	}

	@Test
	void answersTheServerSettings() {
		// The first handler shows the built-in defaults; the second shows each key overriding its
		// default, with "yes" read as true.
		TestHandler handler = install(new TestHandler(Map.of()));
		assertEquals(8080, handler.getWebServicesPort());
		assertEquals(10, handler.getServerConfigReloadInterval());
		assertFalse(handler.inMaintenance(false));
		assertFalse(handler.isUserMaintenanceNotificationDisabled());
		assertEquals("settings/logback.xml", handler.getLogConfig());
		assertEquals(5, handler.getLogConfigReloadInterval(5));
		handler = install(new TestHandler(Map.of("ws.port", "81", "server.config.reload.interval", "2",
				"system.maintenance", "true", "system.maintenance.notifications.disabled", "yes",
				"log.config", "log.xml", "log.config.reload.interval", "3")));
		assertEquals(81, handler.getWebServicesPort());
		assertEquals(2, handler.getServerConfigReloadInterval());
		assertTrue(handler.inMaintenance(false));
		assertTrue(handler.isUserMaintenanceNotificationDisabled());
		assertEquals("log.xml", handler.getLogConfig());
		assertEquals(3, handler.getLogConfigReloadInterval(5));
	}

	@Test
	void answersTheMailSettings() {
		// The server value is split at the colon into address and port, and the ';' separators in
		// the recipient list come back as ','.
		final TestHandler handler = install(new TestHandler(Map.of("mail.server.address", "smtp.local:25",
				"email.from", "from@x", "email.to", "a@x;b@y", "email.charset", "ISO-8859-1")));
		assertEquals("smtp.local:25", handler.getMailServer(NO_TENANT));
		assertEquals("smtp.local", handler.getMailServerAddress(NO_TENANT));
		assertEquals(25, handler.getMailServerPort(NO_TENANT));
		assertEquals("from@x", handler.getOutputEmailFrom(NO_TENANT, "default"));
		assertEquals("a@x,b@y", handler.getOutputEmailTo(NO_TENANT, "default"));
		assertEquals("ISO-8859-1", handler.getEmailCharset(NO_TENANT, "UTF-8"));
	}

	@Test
	void rejectsAMailServerThatIsNotAddressColonPort() {
		// Without a colon both parts fail, and angle brackets are rejected. A non-numeric port
		// raises the integer error naming the setting and the port text only. When unset, the
		// address is empty and the port is 0.
		TestHandler handler = install(new TestHandler(Map.of("mail.server.address", "smtp.local")));
		assertThrows(McError.class, () -> handler.getMailServerAddress(NO_TENANT));
		assertThrows(McError.class, () -> handler.getMailServerPort(NO_TENANT));
		final TestHandler badPort = install(new TestHandler(Map.of("mail.server.address", "smtp.local:x25")));
		assertEquals("Invalid integer value for configuration setting 'mail.server.address': 'x25'",
				assertThrows(McError.class, () -> badPort.getMailServerPort(NO_TENANT)).getMessage());
		final TestHandler brackets = install(new TestHandler(Map.of("mail.server.address", "<smtp>:25")));
		assertThrows(McError.class, () -> brackets.getMailServerAddress(NO_TENANT));
		final TestHandler unset = install(new TestHandler(Map.of()));
		assertEquals("", unset.getMailServerAddress(NO_TENANT));
		assertEquals(0, unset.getMailServerPort(NO_TENANT));
	}

	@Test
	void answersHostAndProcess() throws Exception {
		// Expected values come straight from InetAddress and ProcessHandle, so the test holds on
		// any machine.
		final TestHandler handler = new TestHandler(Map.of());
		final InetAddress localHost = InetAddress.getLocalHost();
		assertEquals(localHost.getCanonicalHostName(), handler.getCanonicalHostName());
		assertEquals(localHost.getHostName(), handler.getHostName());
		assertEquals(localHost.getHostAddress(), handler.getHostAddress());
		assertEquals(String.valueOf(ProcessHandle.current().pid()), handler.getPID());
	}

	@Test
	void listsKeysByPrefix() {
		// The url tokens drop the tenant part of url.web.acme and ignore the bare url; prefix
		// values are lower-cased into keys, skipping the empty email.to; the prefix "URL." matches
		// regardless of case and yields the stored names.
		final TestHandler handler = install(new TestHandler(Map.of("url.client", "c", "url.web.acme", "w",
				"email.from", "Sender", "email.to", "", "url", "u")));
		assertEquals(Set.of(McKey.key("client"), McKey.key("web")), handler.getTokensForProperty("url"));
		assertEquals(Set.of(McKey.key("sender")), handler.getValuesFromPrefixKeys(McKey.key("email.")));
		assertEquals(Set.of("url.client", "url.web.acme"), handler.getSettingsWithPrefix(McKey.key("URL.")));
	}

	@Test
	void dumpsTheConfiguration() throws Exception {
		// The mixed-case "URL" must appear lower-cased in the dump, before ws.port, while the way
		// it was spelled in the file is kept.
		write(folder, "system.ini", "URL=u", "ws.port=1");
		final TestHandler handler = read(folder);
		assertTrue(handler.toString().startsWith("Server configuration settings:"));
		assertTrue(handler.toString().contains("\n  url = u\n  ws.port = 1"));
		assertEquals("u", handler.getProperties().getProperty("url"));
		assertEquals("URL", handler.getOriginalKeySpelling("url"));
		final PrintStream err = System.err;
		final ByteArrayOutputStream logged = new ByteArrayOutputStream();
		// The log output is captured from System.err, so these checks depend on the logging setup
		// writing there; finally restores the stream for the tests that follow.
		System.setErr(new PrintStream(logged, true));
		try {
			handler.logConfiguration();
			handler.logInfo("a message");
		}
		finally {
			System.setErr(err);
		}
		assertTrue(logged.toString().contains("ws.port = 1"));
		assertTrue(logged.toString().contains("a message"));
	}

}
