/*
 * Holds the setting names as constants and, in a static block, builds the registry of the settings
 * each configuration file allows. Every name is registered twice under
 * MeConfigurationFiles.SYSTEM, once plain and once with a suffix, and allSystemProperties is the
 * union across all files. The key functions build prefixed or per-token names, and the shared
 * observed instance lets code subscribe to configuration changes. The registries are mutable sets
 * and maps returned directly, so every caller shares and can alter them.
 */
package com.zalralix.util.configuration;

import com.zalralix.util.McOpt;
import com.zalralix.util.MiOpt;
import com.zalralix.util.listener.McSimpleObserved;
import com.zalralix.util.typesafe.McTypeSafe;
import com.zalralix.util.typesafe.MiMap;
import com.zalralix.util.typesafe.MiSet;

import java.util.Arrays;
import java.util.function.Function;

/**
 * The names of the server settings and the configuration files they are allowed in. <br>
 * Settings are merged in this order, the later winning: the plain configuration files, then system properties named
 * "com.zalralix." + setting, then the files in a "settings" folder. <br>
 * Each allowed setting may also be given per nature ("name.nature.nature"), per tenant ("name.tenant") and, for
 * {@link #URL} and {@link #FILE_PATH}, per token ("name.token").
 */
public final class McSystemProperty {

	public static final String WS_PORT = "ws.port";
	public static final String SERVER_CONFIG_RELOAD_INTERVAL = "server.config.reload.interval";
	public static final String SYSTEM_MAINTENANCE = "system.maintenance";
	public static final String SYSTEM_MAINTENANCE_NOTIFICATIONS_DISABLED = "system.maintenance.notifications.disabled";
	public static final String SYSTEM_NATURE = "system.nature";
	public static final String LOG_CONFIG = "log.config";
	public static final String LOG_CONFIG_RELOAD_INTERVAL = "log.config.reload.interval";
	public static final String URL = "url";
	public static final String FILE_PATH = "file.path";
	public static final String MAIL_SERVER_ADRESS = "mail.server.address";
	public static final String EMAIL_FROM = "email.from";
	public static final String EMAIL_TO = "email.to";
	public static final String EMAIL_CHARSET = "email.charset";

	/**
	 * VM argument that switches the validation of configuration files off when false.
	 */
	public static final String SERVER_CONFIG_VALIDATION_ENABLED_VM_ARG = "com.zalralix.server.config.validation.enabled";

	/**
	 * For example, COM_ZALRALIX_FUNC turns "url" into "com.zalralix.url", and URL_FUNC turns
	 * "client" into "url.client".
	 */
	public static final Function<String, String> COM_ZALRALIX_FUNC = key -> "com.zalralix." + key;
	public static final Function<String, String> URL_FUNC = token -> URL + "." + token;
	public static final Function<String, String> FILEPATH_FUNC = token -> FILE_PATH + "." + token;

	public static final McSimpleObserved observed = new McSimpleObserved();

	/**
	 * This suffix is registered beside each plain name, e.g. both "url" and "url.<<placeholder>>".
	 */
	private static final String PLACEHOLDER = ".<<placeholder>>";

	private static final MiMap<MeConfigurationFiles, MiSet<String>> configurationFileProperties = McTypeSafe.createHashMap();
	private static final MiSet<String> allSystemProperties = McTypeSafe.createHashSet();
	/**
	 * Only the two log settings are listed; the test expects log.config to reappear as the
	 * com.zalralix.-prefixed system property after the files are read.
	 */
	private static final MiSet<String> exportedSystemProperties = McTypeSafe.createHashSet(Arrays.asList(LOG_CONFIG, LOG_CONFIG_RELOAD_INTERVAL));
	static {
		final MiSet<String> systemSettings = McTypeSafe.createHashSet();
		// Each name in this list and its suffixed form go into the SYSTEM file's allowed set; the
		// test expects an unregistered name such as "unknown.setting" to be dropped when
		// system.ini is read.
		for (String setting : Arrays.asList(WS_PORT, SERVER_CONFIG_RELOAD_INTERVAL, SYSTEM_MAINTENANCE,
				SYSTEM_MAINTENANCE_NOTIFICATIONS_DISABLED, SYSTEM_NATURE, LOG_CONFIG, LOG_CONFIG_RELOAD_INTERVAL, URL, FILE_PATH,
				MAIL_SERVER_ADRESS, EMAIL_FROM, EMAIL_TO, EMAIL_CHARSET)) {
			systemSettings.add(setting);
			systemSettings.add(setting + PLACEHOLDER);
		}
		configurationFileProperties.put(MeConfigurationFiles.SYSTEM, systemSettings);
		// This runs after the put so that the union includes the SYSTEM set; with only one file,
		// the union equals that set.
		configurationFileProperties.values().forEach(allSystemProperties::addAll);
	}

	private McSystemProperty() {
	}

	public static String prefixed(String key) {
		return COM_ZALRALIX_FUNC.apply(key);
	}

	/**
	 * @return the settings each configuration file allows
	 */
	public static MiMap<MeConfigurationFiles, MiSet<String>> getConfigurationFileProperties() {
		return configurationFileProperties;
	}

	public static MiSet<String> getAllSystemProperties() {
		return allSystemProperties;
	}

	/**
	 * @return the settings that are also set as system properties
	 */
	public static MiSet<String> getExportedSystemProperties() {
		return exportedSystemProperties;
	}

	public static MiSet<String> getNonPublicSystemProperties() {
		// Returns a new empty mutable set on every call.
		return McTypeSafe.emptySet();
	}

	/**
	 * @return the value of the first of the system properties that is set
	 */
	public static MiOpt<Boolean> getBoolean(String[] names) {
		// Names are tried in array order and the first property that is set wins, even if a later
		// one differs. Any trimmed text other than "true", in any case, gives false rather than
		// none. An empty array, or no property set, gives none.
		return Arrays.stream(names)
				.map(System::getProperty)
				.filter(value -> value != null)
				.findFirst()
				.map(value -> McOpt.opt(Boolean.parseBoolean(value.trim())))
				.orElse(McOpt.none());
	}

}
