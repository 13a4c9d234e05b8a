package com.zalralix.configuration;

import com.zalralix.eclipse.core.file.McConfigurationFileUtil;
import com.zalralix.util.McConfigurationFile;
import com.zalralix.util.McConfigurationReloader;
import com.zalralix.util.McFileUtil;
import com.zalralix.util.McKey;
import com.zalralix.util.McOpt;
import com.zalralix.util.McStringUtil;
import com.zalralix.util.MiKey;
import com.zalralix.util.MiOpt;
import com.zalralix.util.configuration.McSystemProperty;
import com.zalralix.util.configuration.MeConfigurationFiles;
import com.zalralix.util.configuration.MeConfigurationTypes;
import com.zalralix.util.errorhandling.McError;
import com.zalralix.util.internal.MiKeyBase;
import com.zalralix.util.lazy.McLazy;
import com.zalralix.util.lazy.MiLazy;
import com.zalralix.util.listener.McSimpleObserved;
import com.zalralix.util.logger.McLogger;
import com.zalralix.util.logger.MiLogger;
import com.zalralix.util.typesafe.McCollectors;
import com.zalralix.util.typesafe.McTypeSafe;
import com.zalralix.util.typesafe.MiMap;
import com.zalralix.util.typesafe.MiSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang.text.StrLookup;
import org.apache.commons.lang.text.StrSubstitutor;
import org.slf4j.LoggerFactory;

/**
 * McServerPropertyHandler is the basic class handling the Zalralix server properties. It handles the reading of the configuration files. <br>
 * The global instance should be set at application startup by calling
 * {@link #setPropertyHandler(McServerPropertyHandler)}; {@link #get()} fails if no instance has been set. <br>
 * For overrule rules, please refer to {@link McSystemProperty}. <br>
 * Properties are exposed through getter methods, which take a number of arguments (e.g. natureName and shortName). The overwrule mechanism is
 * handled by the framework. <br>
 * McServerPropertyHandler extends {@link McSimpleObserved} - this means that if settings changes due to a configuration contribution, which
 * allows dynamic addition, the listeners of this McServerPropertyHandler will be informed. <br>
 */
public abstract class McServerPropertyHandler extends McSimpleObserved {

	/**
	 * Values that both start and end with this text are treated as undefined by getOpt.
	 */
	private static final String MCONFIG_UNDEFINED = "None";

	private static final MiLogger logger = McLogger
			.getLogger(LoggerFactory.getLogger(McServerPropertyHandler.class));

	private static final String NONE = "none";
	private static final String EMPTY = "";
	private static final char DOT_CHAR = '.';
	private static final String REGEX_DOT = "\\.";
	protected static final String DOT = String.valueOf(DOT_CHAR);

	private static McServerPropertyHandler serverPropertyHandler = null;

	private final Properties zalralixSystemProperties;

	// Properties contains a map of all configuration settings, used to get the settings.
	private Properties configuration;
	// Initialized indicates when all configuration contributions have been read, config settings be be accessed if this is true
	private boolean initialized = false;
	private final ConfigurationReloader reloaders = new ConfigurationReloader();
	private final MiSet<String> exportedSettings = McTypeSafe.createHashSet();
	/**
	 * Accumulates across reloads and is not pruned. getOriginalKeySpelling falls back to the key
	 * itself.
	 */
	private final MiMap<MiKey, String> originalKeySpellings = McTypeSafe.createHashMap();
	private final MiMap<MiKey, MiKey> natureMap = McTypeSafe.createConcurrentHashMap();
	// configurationContributions contains a set of maps for the various configuration contributions,
	// which is used to re-create the configuration if contents are updated (e.g. on reloading of file settings).
	private final MiMap<MiKey, Properties> configurationContributions = McTypeSafe.createLinkedHashMap();

	private final class ConfigurationReloader {
		private final List<McConfigurationReloader> reloaders = new ArrayList<>();

		void read(
				URI fileUri,
				long delay,
				TimeUnit unit,
				McConfigurationReloader.Callback callback) {
			final McConfigurationReloader reloader = McConfigurationReloader.start(fileUri, delay, unit, callback);
			// The reloader is added before run() so that a reload-interval change detected during
			// this first run also restarts it.
			reloaders.add(reloader);
			reloader.run();
		}

		void reconfigure(long delay, TimeUnit unit) {
			reloaders.forEach(r -> r.start(delay, unit));
		}
	}

	private final McConfigurationReloader.Callback reloadCallback = new McConfigurationReloader.Callback() {
		@Override
		public void reconfigure(File file) throws IOException {
			// The interval is read before and after the merge. All reloaders are restarted only
			// when it actually changes, so an unchanged interval keeps the existing schedules.
			final long oldReloadInterval = getServerConfigReloadInterval();
			if (file.exists()) {
				McServerPropertyHandler.this.readConfiguration(file);
			}
			else {
				// A deleted file's contribution is emptied rather than removed. If the file
				// reappears, it keeps its original position in the override order.
				McServerPropertyHandler.this.removeConfiguration(file);
			}
			McServerPropertyHandler.this.updateConfiguration();
			final long newReloadInterval = getServerConfigReloadInterval();
			if (oldReloadInterval != newReloadInterval) {
				McServerPropertyHandler.this.reloaders.reconfigure(newReloadInterval, TimeUnit.SECONDS);
			}
		}
	};

	private static final String MACONOMYCONFIG_PREFIX = "maconomyconfig";
	/**
	 * Filled once at class load from McSystemProperty. Only these keys are copied into system
	 * properties.
	 */
	private static final MiSet<String> exportSettingsAsSystemProperties = McTypeSafe.createHashSet();
	static {
		exportSettingsAsSystemProperties.addAll(McSystemProperty.getExportedSystemProperties());
	}

	public static boolean isDefined() {
		if (serverPropertyHandler != null) {
			return true;
		}
		return false;
	}

	/**
	 * Throws when no instance has been set. isDefined can be checked first.
	 */
	public static synchronized McServerPropertyHandler get() {
		if (serverPropertyHandler == null) {
			throw new NullPointerException("Global server configuration instance not set");
		}

		return serverPropertyHandler;
	}

	protected static synchronized void setPropertyHandler(McServerPropertyHandler propertyHandler) {
		serverPropertyHandler = propertyHandler;
	}

	private static Properties getZalralixSystemProperties() {
		// Environment variables are applied first so that they are included in the copy taken
		// below.
		readEnvironmentProperties();
		Properties zalralixSystemProperties = new Properties();
		Properties systemProperties = System.getProperties();
		String comZalralixDot = McSystemProperty.COM_ZALRALIX_FUNC.apply(EMPTY);
		for (String key : systemProperties.stringPropertyNames()) {
			// Only keys under the com.zalralix. prefix are copied, with that prefix stripped.
			if (key.startsWith(comZalralixDot)) {
				/**
				 * Remove system property configuration prefix from key. For example:
				 * com.zalralix.system.logging.errorstack=true becomes system.logging.errorstack=true
				 */
				String settingKey = key.substring(comZalralixDot.length());
				zalralixSystemProperties.setProperty(settingKey, systemProperties.getProperty(key));
			}
		}
		return zalralixSystemProperties;
	}

	/**
	 * Read environmental variables that start with <em>maconomyconfig</em>.
	 * Parse their values as a list of
	 * key-value properties as <em>key1=value1;key2=value2</em>.
	 * These key-value pairs are set as system properties.
	 * For example:
	 *
	 * <pre>
	 * 	env:
	 * 	maconomyconfig_1=mt.debug=true;csl.enabled=true
	 * 	maconomyconfig_2=multitenant.debug=xa
	 *
	 * 	Becomes equivalent to the collection of system properties:
	 * 	-Dcom.zalralix.mt.debug=true
	 * 	-Dcom.zalralix.csl.enabled=true
	 * 	-Dcom.zalralix.multitenant.debug=xa
	 * </pre>
	 *
	 * Already defined system properties are overwritten; the previous value is logged.
	 */
	private static void readEnvironmentProperties() {
		// The variable name is lower-cased only for the prefix test, so "MACONFIG"-style casing
		// such as ZalralixConfig_1 also matches. Values are split on ';' and then on the first '='
		// only, so a value may itself contain '='.
		for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
			String key = entry.getKey().toLowerCase(Locale.US);
			if (key.startsWith(MACONOMYCONFIG_PREFIX)) {
				logger.trace("Environment system property candidate: {}", key);
				for (String keyValuePair : entry.getValue().split(";")) {
					String[] keyAndValue = keyValuePair.split("=", 2);
					if (keyAndValue.length == 2) {
						String propertyKey = keyAndValue[0].trim();
						String propertyValue = keyAndValue[1].trim();
						if (logger.isDebugEnabled()) {
							logger.debug("Setting system property '{}' from environment variable: {}='{}'", keyValuePair, entry.getKey(),
									entry.getValue());
						}
						// Environment entries override -D definitions of the same key. Because
						// getZalralixSystemProperties calls this first, these values are then
						// picked up with the prefix stripped.
						String oldValue = System.setProperty(McSystemProperty.COM_ZALRALIX_FUNC.apply(propertyKey), propertyValue);
						if (oldValue != null) {
							logger.info("System property definition: {} = {} (was: {})", propertyKey, propertyValue, oldValue);
						}
					}
					else {
						logger.warn("Missing '=' in system property assignment '{}' from environment variable: {}='{}'", keyAndValue[0],
								entry.getKey(), entry.getValue());
					}
				}
			}
		}
	}

	protected McServerPropertyHandler() {
		zalralixSystemProperties = getZalralixSystemProperties();
		final McConfigurationFileUtil configurationFileUtil = McConfigurationFileUtil.get();
		for (MeConfigurationFiles file : MeConfigurationFiles.getAll()) {
			for (String path : file.getPaths()) {
				final List<URI> fileUris = configurationFileUtil.getUrisToConfigurationFile(path, false);
				// A later contribution overrides an earlier one. Reading the list in reverse
				// therefore makes the first URI returned take precedence.
				Collections.reverse(fileUris); // first entry to read must be last
				for (URI fileUri : fileUris) {
					read(fileUri);
				}
			}
		}
		initialized = true;
	}

	protected McServerPropertyHandler(URI fileUri) {
		zalralixSystemProperties = getZalralixSystemProperties();
		read(fileUri);
	}

	protected <K, V> McServerPropertyHandler(Map<K, V> configuration) {
		zalralixSystemProperties = getZalralixSystemProperties();
		// Stored under the undefined key as the only contribution. initialized stays false, so the
		// merge does not notify listeners.
		configurationContributions.put(McKey.undefined(), getProperties(configuration));
		updateConfiguration();
	}

	private void read(URI fileUri) {
		logger.debug("Reading configuration file: {}", fileUri);
		// The interval comes from the configuration read so far. Before the first merge,
		// configuration is null and the default of 10 seconds applies.
		reloaders.read(fileUri, getServerConfigReloadInterval(), TimeUnit.SECONDS, reloadCallback);
	}

	private void readConfiguration(File file) throws IOException {
		McConfigurationFile newConfiguration = new McConfigurationFile(new FileInputStream(file));
		Properties properties = getProperties(newConfiguration);
		// Validation runs before the contribution is stored, so dropped properties never reach the
		// merged configuration.
		validateProperties(properties, file);
		configurationContributions.put(McKey.key(file.toString()), properties);
		originalKeySpellings.putAll(newConfiguration.getOriginalKeySpellings());
	}

	private void removeConfiguration(File file) {
		// Nothing happens when no contribution exists for the file.
		configurationContributions.getOptTS(McKey.key(file.toString())).ifDefined(Hashtable::clear);
	}

	private <K, V> Properties getProperties(Map<K, V> newConfiguration) {
		Properties properties = new Properties();
		properties.putAll(newConfiguration);
		return properties;
	}

	private String getFileListLog(String property) {
		StringBuffer sb = new StringBuffer();
		boolean first = true;
		for (MeConfigurationFiles cf : MeConfigurationFiles.getAll()) {
			MiOpt<MiSet<String>> fpOpt = McSystemProperty.getConfigurationFileProperties().getOptTS(cf);
			if (fpOpt.isDefined() && fpOpt.get().containsTS(property)) {
				if (!first) {
					sb.append(", ");
				}
				sb.append(cf.getName());
				first = false;
			}
		}
		return sb.toString();
	}

	private String getConfigPropertyLog(String property) {
		boolean nonPublic = McSystemProperty.getNonPublicSystemProperties().containsTS(property);
		boolean exported = McSystemProperty.getExportedSystemProperties().contains(property);
		if (!nonPublic && !exported) {
			return EMPTY;
		}

		StringBuilder sb = new StringBuilder();
		sb.append(nonPublic ? "NonPublic" : EMPTY);
		sb.append(nonPublic && exported ? ", " : EMPTY);
		sb.append(exported ? "Exported" : EMPTY);
		return new StringBuilder("[").append(sb).append("] ").toString();
	}

	private static boolean traceLogDone = false;

	private void logLegalFileContent(MiLogger aLogger, MeConfigurationFiles configurationFile, MiSet<String> fileProperties) {
		if (aLogger.isTraceEnabled()) {
			// The full trace dump of allowed settings is written once per JVM, since traceLogDone
			// is static. The debug summary is written for every file.
			if (traceLogDone) return;
			for (MeConfigurationFiles cf : MeConfigurationFiles.getAll()) {
				MiOpt<MiSet<String>> fpOpt = McSystemProperty.getConfigurationFileProperties().getOptTS(cf);
				String text = MeConfigurationFiles.getExclusive().containsTS(cf) ? " - Exclusive property file" : EMPTY;
				StringBuilder sb = new StringBuilder("All allowed settings in file '{}'{}");
				fpOpt.forEach(fp -> fp.sort((p1, p2) -> p1.compareTo(p2)).forEach(
						p -> sb.append("\n  " + p + " ").append(getConfigPropertyLog(p)).append(" --- in files: " + getFileListLog(p))));
				aLogger.trace(sb.toString(), cf, text);
			}
			traceLogDone = true;
		}
		else if (aLogger.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder("All allowed settings in file '{}':");
			fileProperties.sort((p1, p2) -> p1.compareTo(p2)).forEach(p -> sb.append("\n  " + p));
			aLogger.debug(sb.toString(), configurationFile);
		}
	}

	// Validation of property files can be disabled by a VM argument (the validation may be too restrictive during development)
	private final static boolean validationEnabled = McSystemProperty.getBoolean(new String[] { McSystemProperty.SERVER_CONFIG_VALIDATION_ENABLED_VM_ARG })
			.getElse(true);

	/**
	 * If the properties are read from a legal configuration file the properties and values are compared and validated:
	 * If the property is out of place or unknown it is logged and the property is removed - but only if the validationEnabled flag is set
	 * true.
	 * If the file is not configured as a legal configuration file, a warning is issued.
	 */
	private final void validateProperties(Properties properties, File file) {
		MiOpt<MeConfigurationFiles> configurationFileOpt = MeConfigurationFiles.forFile(file);
		if (configurationFileOpt.isDefined()) {
			MeConfigurationFiles configurationFile = configurationFileOpt.get();
			MiSet<String> fileProperties = McOpt.opt(McSystemProperty.getConfigurationFileProperties().getTS(configurationFile))
					.getElseSupply(McTypeSafe::emptySet);

			if (logger.isDebugEnabled()) {
				logLegalFileContent(logger, configurationFileOpt.get(), fileProperties);
			}

			// stringPropertyNames returns a separate set, so removing from properties inside this
			// loop does not disturb the iteration. Only String keys with String values are listed,
			// so get below is non-null.
			for (String property : properties.stringPropertyNames()) {
				String val = properties.get(property).toString();
				final boolean inSetFile = isInSet(property, fileProperties);
				if (logger.isWarnEnabled()) {
					logProperty(file, configurationFile, property, val, inSetFile);
				}
				// Properties missing from the file's allowed set, whether unknown or out of place,
				// are dropped only while validationEnabled is true. Otherwise they are kept.
				if (!inSetFile && validationEnabled) {
					properties.remove(property);
				}
			}
		}
		else {
			if (logger.isWarnEnabled()) logger.warn("Reading properties from unrecognized configuration file ({}):\n\t{}", file, properties);
		}
	}

	private void logProperty(File file, MeConfigurationFiles configurationFile, String property, String val, final boolean inSetFile) {
		final boolean inSetAll = isInSet(property, McSystemProperty.getAllSystemProperties());
		if (inSetFile) {
			if (logger.isTraceEnabled()) {
				logger.trace("Valid property. Property '{} = {}' defined in configuration file {} ({})", property, val, configurationFile, file);
			}
		}
		else {
			if (!inSetAll) {
				if (logger.isErrorEnabled()) {
					logger.error("Unknown property. "
							+ "Property '{} = {}' is NOT taken into consideration as it is unknown (in configuration file {} ({}))", property, val,
							configurationFile, file);
				}
			}
			else {
				if (validationEnabled) {
					if (logger.isErrorEnabled()) {
						logger.error("Out-of-place property. "
								+ "Property '{} = {}' is NOT taken into consideration as it is out-of-place in configuration file {} ({})", property,
								val, configurationFile, file);
					}
				}
				else {
					if (logger.isWarnEnabled()) {
						logger.warn("Out-of-place property (but used during development). "
								+ "Property '{} = {}' is taken into consideration during development but is out-of-place in configuration file {} ({})",
								property, val, configurationFile, file);
					}
				}
			}
		}
	}

	/**
	 * Determine if property is in collection / set. The collection may contain wildcard entries indicated by the token <i>placeholder</i>.
	 *
	 * @param property
	 * @param properties
	 * @return true if property is in set (possibly using wide-card expression), otherwise false
	 */
	private final static boolean isInSet(String property, Set<String> properties) {
		// An exact match is checked first so the regex pass runs only for keys that need it.
		if (properties.contains(property)) return true;

		// Each wildcard entry becomes a regex: dots are escaped and <<placeholder>> becomes ".+".
		// For example, "a.<<placeholder>>.b" matches "a.x.b" and also "a.x.y.b", because ".+"
		// spans dots.
		return properties.stream()
				.filter(p -> p.contains("<<placeholder>>"))
				.map(p -> p.replace(".", "\\."))
				.map(p -> p.replace("<<placeholder>>", ".+"))
				.filter(p -> property.matches(p))
				.findFirst()
				.isPresent();
	}

	private static boolean isDynamicContribution(MiKey pathKey) {
		File file = new File(pathKey.asFilename());
		final MiOpt<String> opt = McOpt.opt(file.getParentFile()).map(File::getName);
		final List<String> folders = MeConfigurationTypes.SETTINGS.getFolders();
		// A contribution is dynamic when the immediate parent folder's name is one of the SETTINGS
		// folders. A key with no parent folder is never dynamic.
		return opt.map(folders::contains).getElse(false);
	}

	private void updateConfiguration() {
		Properties defaultConfiguration = new Properties();
		Properties dynamicConfiguration = new Properties();
		for (Map.Entry<MiKey, Properties> entry : configurationContributions.entrySetTS()) {
			if (isDynamicContribution(entry.getKey())) {
				dynamicConfiguration.putAll(entry.getValue());
			}
			else {
				defaultConfiguration.putAll(entry.getValue());
			}
		}
		// The merged file contributions become the Properties defaults, so they are the lowest
		// layer. getProperty and stringPropertyNames still see them, but setProperty, putAll and
		// remove act only on the top layer. The resulting precedence is default files, then
		// com.zalralix.* system properties, then dynamic contributions. Within each group, the
		// contribution inserted later into configurationContributions wins.
		configuration = new Properties(defaultConfiguration);
		for (String key : zalralixSystemProperties.stringPropertyNames()) {
			configuration.setProperty(key, zalralixSystemProperties.getProperty(key));
		}
		configuration.putAll(dynamicConfiguration);

		// remove exported settings from previous configuration, which are not exported by the new one
		exportedSettings.removeAllTS(configuration.stringPropertyNames());

		Properties systemProperties = System.getProperties();
		for (String key : exportedSettings) {
			systemProperties.remove(McSystemProperty.prefixed(key));
		}
		exportedSettings.clear();

		// export new or changed settings that are in the exported-list
		MiSet<String> settingsToExport = McTypeSafe.createHashSet(configuration.stringPropertyNames());
		settingsToExport.retainAllTS(exportSettingsAsSystemProperties);
		for (String key : settingsToExport) {
			exportedSettings.add(key);
			systemProperties.setProperty(McSystemProperty.prefixed(key), configuration.getProperty(key));
		}

		// initialized is set only by the no-argument constructor, after every file has been read.
		// Until then, contributions are merged without logging and without notifying listeners.
		if (initialized) {
			logConfiguration();
			fireChanged();
		}
	}

	/**
	 * This writes only into the current merged configuration. The next updateConfiguration
	 * rebuilds from the contributions and does not keep the value, and no listeners are notified.
	 */
	protected void set(String key, Object value) {
		String stringValue = null;
		if (value != null) {
			stringValue = value.toString();
			configuration.setProperty(key, stringValue);
		}
		else {
			configuration.remove(key);
			// remove only clears the top layer, so this reads whatever value is still in effect,
			// which may come from a default file. That value, rather than nothing, is then
			// exported below.
			stringValue = configuration.getProperty(key);
		}
		if (exportSettingsAsSystemProperties.containsTS(key)) {
			if (stringValue != null) {
				System.getProperties().setProperty(McSystemProperty.COM_ZALRALIX_FUNC.apply(key), stringValue);
			}
			else {
				System.getProperties().remove(McSystemProperty.COM_ZALRALIX_FUNC.apply(key));
			}
		}
	}

	private static StrLookup variableResolver = new StrLookup() {
		private final Properties props = System.getProperties();
		private final Map<String, String> env = System.getenv();

		@Override
		public String lookup(final String key) {
			// System properties are consulted before environment variables. The properties object
			// captured at class initialisation still sees later System.setProperty calls on it.
			return McOpt.opt(props.getProperty(key)).getElseSupply(() -> env.get(key));
		}
	};

	private static StrSubstitutor variableReplacement = new StrSubstitutor(variableResolver);

	/**
	 * Perform variable substitution in a property value.
	 *
	 * @param name
	 *            the name of the property (used for logging)
	 * @param string
	 *            the value to perform variable substitution, e.g. <em>abc ${MY_ENV_VAR} ${test.value}</em>
	 * @return the string with substitutions, e.g. <em>abc definedByVar valueForTest</em>
	 */
	public static String substituteVariables(String name, String string) {
		final String res = variableReplacement.replace(string);
		if (logger.isDebugEnabled()) {
			// replace returns the same instance when nothing was substituted, so an identity
			// comparison tells the two cases apart.
			if (res != string) {
				logger.debug("Variable substitution on {}: '{}' -> '{}'", name, string, res);
			}
			else {
				logger.trace("No variable substitution on {}: '{}'", name, string);
			}
		}
		return res;
	}

	public Properties getProperties() {
		return configuration;
	}

	public String getOriginalKeySpelling(String key) {
		return originalKeySpellings.getOptTS(McKey.key(key)).getElse(key);
	}

	/**
	 * @return port number to use for Web service
	 */
	public int getWebServicesPort() {
		return getInt(McSystemProperty.WS_PORT, 8080);
	}

	/*
	 * OVERRIDABLE PROPERTY GETTERS with inheritance from default-values and nature/base-application name resolution
	 */

	/**
	 * Gets the time interval in seconds for how often to check for updated server configuration on local file system.
	 *
	 * @return an integer number of seconds.
	 */
	public int getServerConfigReloadInterval() {
		return getInt(McSystemProperty.SERVER_CONFIG_RELOAD_INTERVAL, 10);
	}

	/**
	 * @return <code>true</code> if system is in maintenance mode, otherwise <code>false</code>
	 */
	public boolean inMaintenance(boolean defaultValue) {
		// Any failure, including no global instance, falls back to defaultValue.
		try {
			final McServerPropertyHandler serverConfiguration = McServerPropertyHandler.get();
			return serverConfiguration.getBoolean(McSystemProperty.SYSTEM_MAINTENANCE, defaultValue);
		}
		catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("Unable to resolve system.ini property: {}. Using last known good value: {}", e.getMessage(), defaultValue);
			}
			return defaultValue;
		}
	}

	/**
	 * @return <code>true</code> if notifications in maintenance mode should be disabled, otherwise <code>false</code>
	 */
	public boolean isUserMaintenanceNotificationDisabled() {
		final McServerPropertyHandler serverConfiguration = McServerPropertyHandler.get();
		return serverConfiguration.getBooleanSafe(McSystemProperty.SYSTEM_MAINTENANCE_NOTIFICATIONS_DISABLED, false);
	}

	private static String getNaturePropertyName(String propertyKey, MiKey natureName) {
		return propertyKey + ".nature." + natureName.asCanonical();
	}

	private static String getShortnamePropertyName(String propertyName, MiKey shortName) {
		return propertyName + DOT + shortName.asCanonical();
	}

	public String getProperty(String key, String defaultValue) {
		try {
			return get(key, defaultValue);
		}
		catch (McError e) {}
		return defaultValue;
	}

	public boolean getBoolean(String key, Boolean defaultValue) {
		final String value = get(key, defaultValue);
		return parseBoolean(key, value);
	}

	public boolean getBooleanSafe(String key, Boolean defaultValue) {
		// Only the parse is guarded. Failures inside get still propagate.
		final String value = get(key, defaultValue);
		try {
			return parseBoolean(key, value);
		}
		catch (McError e) {}
		return defaultValue;
	}

	protected boolean parseBoolean(String key, final String value) {
		// Accepts true, yes or on and false, no or off in any case. Anything else raises a value
		// error.
		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("on")) {
			return true;
		}

		if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no") || value.equalsIgnoreCase("off")) {
			return false;
		}
		throw createValueError("boolean", key, value);
	}

	public MiKey getServerNature(MiKey shortName) {
		Supplier<MiKey> natureSupplier = () -> getSystemNatureProperty(shortName);
		// The nature is cached per shortName for the handler's lifetime. Later changes to the
		// nature setting do not affect shortNames already looked up.
		return natureMap.getElsePutTS(shortName, natureSupplier);
	}

	private MiKey getSystemNatureProperty(MiKey shortName) {
		// The nature is passed as none so that resolving the nature setting does not call
		// getServerNature again. An unset nature gives the key "none".
		return McKey.key(getStrProperty(McSystemProperty.SYSTEM_NATURE, McOpt.none(), shortName).getElse(NONE));

	}

	protected boolean getBoolPropertySafe(
			String propertyName,
			MiKey shortName,
			boolean currentValue,
			boolean defaultValue) {
		final boolean value;
		try {
			// defaultValue covers an undefined setting. currentValue covers any failure to resolve
			// or parse it.
			value = getBoolProperty(propertyName, shortName, defaultValue);
		}
		catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("Unable to resolve system.ini property: {}. Using last known good value: {}", e.getMessage(), currentValue);
			}
			return currentValue;
		}
		return value;
	}

	protected int getIntPropertySafe(
			String propertyName,
			MiKey shortName,
			int currentValue,
			int defaultValue) {
		int value;
		try {
			// Same layering as getStrProperty, but each numeric default is the value from the
			// previous layer. Any failure, including no global instance or a bad number, returns
			// currentValue.
			final MiKey natureName = getServerNature(shortName);
			final McServerPropertyHandler serverConfiguration = McServerPropertyHandler.get();
			value = serverConfiguration.getInt(propertyName, defaultValue);
			if (natureName.isDefined()) {
				value = serverConfiguration.getInt(getNaturePropertyName(propertyName, natureName), value);
			}
			// Without a shortName, the nature-level value is final.
			if (!shortName.isDefined()) return value;

			value = serverConfiguration.getInt(getShortnamePropertyName(propertyName, shortName), value);
		}
		catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("Unable to resolve system.ini property: {}. Using last known good value: {}", e.getMessage(), currentValue);
			}
			return currentValue;
		}
		return value;
	}

	private MiOpt<Integer> getOptIntProperty(
			String propertyName,
			MiKey shortName,
			MiOpt<Integer> defaultValue) {
		final MiKey natureName = getServerNature(shortName);
		final McServerPropertyHandler serverConfiguration = McServerPropertyHandler.get();
		MiOpt<Integer> value = serverConfiguration.getOptInt(propertyName, defaultValue);
		if (natureName.isDefined()) {
			value = serverConfiguration.getOptInt(getNaturePropertyName(propertyName, natureName), value);
		}
		if (shortName.isDefined()) {
			return serverConfiguration.getOptInt(getShortnamePropertyName(propertyName, shortName), value);
		}

		return value;
	}

	protected MiOpt<Integer> getOptIntProperty(
			String propertyName,
			MiKey shortName) {
		return getOptIntProperty(propertyName, shortName, McOpt.none());
	}

	protected MiOpt<Integer> getOptIntProperty(
			String propertyName,
			MiKey shortName,
			int defaultValue) {
		return getOptIntProperty(propertyName, shortName, McOpt.opt(defaultValue));
	}

	protected long getLongPropertySafe(
			String propertyName,
			MiKey shortName,
			long currentValue,
			long defaultValue) {
		long value;
		try {
			final MiKey natureName = getServerNature(shortName);
			final McServerPropertyHandler serverConfiguration = McServerPropertyHandler.get();
			value = serverConfiguration.getLong(propertyName, defaultValue);
			if (natureName.isDefined()) {
				value = serverConfiguration.getLong(getNaturePropertyName(propertyName, natureName), value);
			}
			if (!shortName.isDefined()) return value;

			value = serverConfiguration.getLong(getShortnamePropertyName(propertyName, shortName), value);
		}
		catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("Unable to resolve system.ini property: {}. Using last known good value: {}", e.getMessage(), currentValue);
			}
			return currentValue;
		}
		return value;
	}

	protected MiOpt<Long> getOptLongProperty(
			String propertyName,
			MiKey shortName) {
		final MiKey natureName = getServerNature(shortName);
		final McServerPropertyHandler serverConfiguration = McServerPropertyHandler.get();
		MiOpt<Long> value = serverConfiguration.getOptLong(propertyName, McOpt.none());
		if (natureName.isDefined()) {
			value = serverConfiguration.getOptLong(getNaturePropertyName(propertyName, natureName), value);
		}
		if (shortName.isDefined()) return serverConfiguration.getOptLong(getShortnamePropertyName(propertyName, shortName), value);
		return value;
	}

	protected Float getFloatPropertySafe(
			String propertyName,
			MiKey shortName,
			float currentValue,
			float defaultValue) {
		float value;
		try {
			final MiKey natureName = getServerNature(shortName);
			final McServerPropertyHandler serverConfiguration = McServerPropertyHandler.get();
			value = serverConfiguration.getFloat(propertyName, defaultValue);
			if (natureName.isDefined()) {
				value = serverConfiguration.getFloat(getNaturePropertyName(propertyName, natureName), value);
			}
			if (!shortName.isDefined()) return value;

			value = serverConfiguration.getFloat(getShortnamePropertyName(propertyName, shortName), value);
		}
		catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("Unable to resolve system.ini property: {}. Using last known good value: {}", e.getMessage(), currentValue);
			}
			return currentValue;
		}
		return value;
	}

	public MiOpt<String> getStrProperty(String propertyName, MiKey shortName) {
		final MiKey natureName = getServerNature(shortName);
		return getStrProperty(propertyName, McOpt.opt(natureName), shortName);
	}

	/**
	 * Lookup order is the base key, then "<name>.nature.<nature>", then "<name>.<shortName>", with
	 * the later defined value winning. Values are read from the global instance, not from this
	 * one.
	 */
	protected static MiOpt<String> getStrProperty(String propertyName, MiOpt<MiKey> natureNameOpt, MiKey shortName) {
		final McServerPropertyHandler serverConfiguration = McServerPropertyHandler.get();
		MiOpt<String> str = serverConfiguration.getOpt(propertyName);
		if (natureNameOpt.isDefined() && natureNameOpt.get().isDefined()) {
			str = serverConfiguration.getOpt(getNaturePropertyName(propertyName, natureNameOpt.get())) //
					.orElse(str);
		}
		if (shortName.isDefined()) {
			str = serverConfiguration.getOpt(getShortnamePropertyName(propertyName, shortName)) //
					.orElse(str);
		}
		return str;
	}

	protected boolean getBoolProperty(
			String propertyName,
			MiKey shortName,
			boolean defaultValue) {
		final MiKey natureName = getServerNature(shortName);
		final McServerPropertyHandler serverConfiguration = McServerPropertyHandler.get();
		boolean value = serverConfiguration.getBoolean(propertyName, defaultValue);
		if (natureName.isDefined()) {
			value = serverConfiguration.getBoolean(getNaturePropertyName(propertyName, natureName), value);
		}
		if (!shortName.isDefined()) return value;

		return serverConfiguration.getBoolean(getShortnamePropertyName(propertyName, shortName), value);
	}

	public int getInt(String key, int defaultValue) {
		// An empty string default marks an undefined setting, in which case the numeric default is used
		final String value = get(key, EMPTY);
		// An unset setting and one whose value is undefined both give defaultValue. Any other text
		// must parse as an int.
		if (value.isEmpty()) return defaultValue;
		return parseInt(key, value);
	}

	public MiOpt<Integer> getOptInt(String key, MiOpt<Integer> defaultValueOpt) {
		final MiOpt<String> stringValueOpt = getOpt(key);
		// "None" is removed by getOpt and falls back to defaultValueOpt. "none" or "NONE" reaches
		// this filter instead and gives none even when a default is given. Any other non-numeric
		// text raises a value error.
		return stringValueOpt.isNone() ? defaultValueOpt
				: stringValueOpt
						.filter(value -> !NONE.equalsIgnoreCase(value.trim()))
						.map(value -> parseInt(key, value));
	}

	public long getLong(String key, Long defaultValue) {
		final String value = get(key, defaultValue);
		return parseLong(key, value);
	}

	public MiOpt<Long> getOptLong(String key, MiOpt<Long> defaultValueOpt) {
		final MiOpt<String> stringValueOpt = getOpt(key);
		return stringValueOpt.isNone() ? defaultValueOpt
				: stringValueOpt
						.filter(value -> !NONE.equalsIgnoreCase(value.trim()))
						.map(value -> parseLong(key, value));
	}

	public float getFloat(String key, Float defaultValue) {
		final String value = get(key, defaultValue);
		return parseFloat(key, value);
	}

	public List<String> getList(String key, Supplier<List<String>> defaultList) {
		// The value is split on commas together with any surrounding whitespace, so "a , b,c"
		// gives [a, b, c]. The result is a fixed-size list.
		return getOpt(key).map(v -> Arrays.asList(v.split("\\s*,\\s*"))).getElseSupply(defaultList);
	}

	protected int parseInt(String key, final String value) {
		try {
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e) {}
		throw createValueError("integer", key, value);
	}

	protected long parseLong(String key, final String value) {
		try {
			return Long.parseLong(value);
		}
		catch (NumberFormatException e) {}
		throw createValueError("long", key, value);
	}

	protected float parseFloat(String key, final String value) {
		try {
			return Float.parseFloat(value);
		}
		catch (NumberFormatException e) {}
		throw createValueError("float", key, value);
	}

	protected long getSeconds(String key, Long defaultValue) {
		// An undefined or unparsable value gives defaultValue.
		return getOpt(key) //
				.flatMap(str -> McStringUtil.parseTimeValue(TimeUnit.SECONDS, str, TimeUnit.SECONDS)) //
				.getElse(defaultValue);
	}

	/**
	 * Simple property get - using explicitly <i>default value</i>.
	 *
	 * @param key
	 *            property key to get
	 * @param defaultValue
	 *            default value to return if the property isn't defined
	 * @return given string or (if not defined) default value
	 */
	protected <T> String get(String key, T defaultValue) {
		// A configured value always wins. A string default is substituted and trimmed like
		// configured values, while other defaults use toString. If both are absent, the result is
		// null.
		MiOpt<String> value = getOpt(key);

		String str = null;
		if (value.isDefined()) {
			str = value.get();
		}
		else if (defaultValue != null) {
			if (defaultValue instanceof CharSequence) {
				str = substituteVariables("default value for " + key, defaultValue.toString()).trim();
			}
			else {
				str = defaultValue.toString();
			}
		}
		return str;
	}

	/**
	 * Simple property get - using explicitly <i>parser</i> and <i>default value supplier</i>.
	 *
	 * @param key
	 *            property key to get
	 * @param parser
	 *            parser to use to parse string based on definition
	 * @param defaultValueSupplier
	 *            default value supplier for when the property isn't defined or cannot be parsed
	 * @return parsed property value or (if not defined or cannot be parsed) default value
	 */
	protected <T> T getAndParse(String key, Function<String, MiOpt<T>> parser, Supplier<T> defaultValueSupplier) {
		// Only a value that is present but unparsable is logged. An undefined key goes straight to
		// the default supplier.
		return getOpt(key).flatMap(valueString -> {
			MiOpt<T> valueOpt = parser.apply(valueString);
			valueOpt.ifNone(() -> logger.error(
					"Unable to resolve value assigned to property {}: {}. Using its default value instead.",
					key,
					valueString));
			return valueOpt;
		}).getElseSupply(defaultValueSupplier);
	}

	/**
	 * @return the path to the logging configuration file.
	 */
	public String getLogConfig() {
		return get(McSystemProperty.LOG_CONFIG, "settings/logback.xml");
	}

	/**
	 * Gets the time interval in seconds for how often to check for logging configuration file changes and if changed, how often it will be
	 * reloaded.
	 *
	 * @param defaultValue
	 *            the default value if the property is not found
	 *
	 * @return an integer number of seconds.
	 */
	public int getLogConfigReloadInterval(int defaultValue) {
		return getInt(McSystemProperty.LOG_CONFIG_RELOAD_INTERVAL, defaultValue);
	}

	/**
	 * Retrieve the url for a given tenant and servlet (like client or web)
	 *
	 * @param shortName
	 *            short name for tenant
	 * @param token
	 *            application token (client or web)
	 * @param defaultUrl
	 *            the default url (typically not empty)
	 * @return the specific url (overriding the default url) - which is not normalized or canonical
	 */
	public String getUrl(
			MiKey shortName,
			MiKey token,
			String defaultUrl) {
		String url = getStrProperty(McSystemProperty.URL, shortName).getElse(defaultUrl);
		// The token-specific URL overrides the general one. Both are resolved through the nature
		// and shortName layers.
		url = getStrProperty(McSystemProperty.URL_FUNC.apply(token.asCanonical()), shortName).getElse(url);
		return url;
	}

	/**
	 * Get file path for given Zalralix tenant and custom resource given through a token.
	 * Tenant specific path is returned first if defined; otherwise default is returned.
	 * Note the path separators of the result are normalized.
	 *
	 * @param shortName
	 *            short name for tenant
	 * @param token
	 *            the specific resource token
	 * @param defaultPath
	 *            default path to return if no tenant spesific path is present
	 *
	 * @return resolved resource path for given tenant
	 */
	public String getFilePath(
			MiKey shortName,
			MiKey token,
			String defaultPath) {
		String filepath = getStrProperty(McSystemProperty.FILE_PATH, shortName).getElse(defaultPath);
		// The token-specific path overrides the general one, and separators are normalized only at
		// the end.
		filepath = getStrProperty(McSystemProperty.FILEPATH_FUNC.apply(token.asCanonical()), shortName).getElse(filepath);

		return McFileUtil.normalizePathSeparators(filepath);
	}

	public String getCanonicalHostName() {
		return LONG_HOST_NAME.setOnce(() -> getLocalHostProperty(InetAddress::getCanonicalHostName)).get();
	}

	public String getHostName() {
		return HOST_NAME.setOnce(() -> getLocalHostProperty(InetAddress::getHostName)).get();
	}

	public String getHostAddress() {
		return HOST_ADDR.setOnce(() -> getLocalHostProperty(InetAddress::getHostAddress)).get();
	}

	/**
	 * A lookup failure gives "<Unknown host>". Because the lazies are static and set once, that
	 * text is kept for the rest of the JVM's life.
	 */
	private String getLocalHostProperty(Function<InetAddress, String> propertyFunc) {
		try {
			final InetAddress localHost = InetAddress.getLocalHost();
			return propertyFunc.apply(localHost);
		}
		catch (UnknownHostException e) {
			return "<Unknown host>";
		}
	}

	private static final MiLazy<String> HOST_ADDR = McLazy.immutable();

	private static final MiLazy<String> PID = McLazy.immutable();

	private static final MiLazy<String> LONG_HOST_NAME = McLazy.immutable();

	private static final MiLazy<String> HOST_NAME = McLazy.immutable();

	/**
	 * Obtain the Process ID (PID) from the name of the runtime MXBean.
	 * If PID already retrieved then the value will be obtained from cache.
	 *
	 * @return String value of PID
	 */
	public String getPID() {
		// Takes the text before '@' in the runtime name. For example, "1234@host" gives "1234".
		return PID.setOnce(() -> ManagementFactory.getRuntimeMXBean().getName().split("@")[0]).get();
	}

	/*
	 * To be moved to separate class
	 * Mail Server and Email properties
	 */

	public String getMailServer(MiKey shortName) {
		return getStrProperty(McSystemProperty.MAIL_SERVER_ADRESS, shortName).getElse(EMPTY);
	}

	public String getMailServerAddress(MiKey shortName) {
		final String addressStr = getMailServer(shortName);
		if (!addressStr.isEmpty()) {
			final String[] parts = addressStr.split(":");
			// Exactly one colon is accepted, and the host part may not contain angle brackets. For
			// example, "smtp.local:25" gives "smtp.local". An unset value gives an empty string.
			if ((parts.length != 2) || parts[0].contains("<") || parts[0].contains(">")) throw createValueError("'address:port'", McSystemProperty.MAIL_SERVER_ADRESS,
					addressStr);
			return parts[0];
		}
		return addressStr;
	}

	public int getMailServerPort(MiKey shortName) {
		final String portStr = getMailServer(shortName);
		if (!portStr.isEmpty()) {
			final String[] portSplit = portStr.split(":");
			if (portSplit.length == 2) {
				final String port = portSplit[1];
				try {
					return Integer.parseInt(port);
				}
				catch (NumberFormatException e) {}
				throw createValueError("integer", McSystemProperty.MAIL_SERVER_ADRESS, port);
			}
			throw createValueError("'address:port'", McSystemProperty.MAIL_SERVER_ADRESS, portStr);
		}
		// An unset mail server gives port 0. A value such as "host:x25" raises an integer value
		// error.
		return 0;
	}

	/*
	 * TODO: The call to the methods below should have a specified checked default value defined in a property file
	 *
	 * Make the defaulted string empty and do handling of empty string to be client side or camel specific
	 */

	public String getOutputEmailFrom(MiKey shortName, String defaultValue) {
		return getEmailSender(McSystemProperty.EMAIL_FROM, shortName, defaultValue);

	}

	public String getOutputEmailTo(MiKey shortName, String defaultValue) {
		return getEmailReceiver(McSystemProperty.EMAIL_TO, shortName, defaultValue);
	}

	public String getEmailCharset(MiKey shortName, String defaultValue) {
		return getStrProperty(McSystemProperty.EMAIL_CHARSET, shortName).getElse(defaultValue);
	}

	protected String getEmailSender(String propertyName, MiKey shortName, String defaultVal) {
		return getStrProperty(propertyName, shortName).getElse(defaultVal);
	}

	private String getEmailReceiver(String propertyName, MiKey shortName, String defaultVal) {
		final String addresses = getStrProperty(propertyName, shortName).getElse(defaultVal);
		// Semicolon-separated lists become comma-separated, so "a@x;b@y" gives "a@x,b@y".
		return addresses.replace(';', ',');

	}

	protected String getEmailReceiver(String propertyName, MiKey shortName) {
		return getEmailReceiver(propertyName, shortName, EMPTY);
	}

	public MiSet<MiKey> getTokensForProperty(String tokenProperty) {
		final String prefixStr = tokenProperty + DOT;
		// The segment index equals the number of dots in the prefix. For example, with
		// tokenProperty "a.b" the prefix "a.b." has 2 dots, so "a.b.client.x" yields segment 2,
		// which is "client".
		int sections = (int) prefixStr.chars().filter(c -> c == DOT_CHAR).count();
		return McTypeSafe.convertSet(configuration.stringPropertyNames().stream() //
				.filter(property -> property.startsWith(prefixStr)) //
				.map(property -> property.split(REGEX_DOT)[sections]) //
				.map(property -> McKey.key(property)) //
				.collect(Collectors.toSet()));

	}

	public MiSet<MiKey> getValuesFromPrefixKeys(MiKey prefix) {
		final String prefixStr = prefix.asCanonical();
		// Returns the values of matching settings, not their names. The match is on the plain
		// string prefix, so a prefix without a trailing dot also matches longer names. Empty or
		// undefined values are left out.
		return configuration.stringPropertyNames().stream() //
				.filter(property -> property.startsWith(prefixStr)) //
				.map(property -> McKey.key(get(property, EMPTY))) //
				.filter(MiKeyBase::isDefined) //
				.collect(McCollectors.toHashSet()); //
	}

	public MiSet<String> getSettingsWithPrefix(MiKey prefix) {
		return configuration.stringPropertyNames().stream() //
				.filter(property -> McKey.key(property).startsWith(prefix)) //
				.collect(McCollectors.toLinkedHashSet());
	}

	/**
	 * Returns the error without throwing it, so callers can write "throw createValueError(...)".
	 * The message is logged when created.
	 */
	protected McError createValueError(String type, String key, String value) {
		final String message = "Invalid " + type + " value for configuration setting '" + key + "': '" + value + "'";
		McError error = McError.create(message);
		if (logger.isErrorEnabled()) {
			logger.error(message);
		}
		return error;
	}

	/**
	 * Get property value with variables substituted and surrounding whitespace removed.
	 * Empty and undefined values give none.
	 */
	protected MiOpt<String> getOpt(String key) {
		if (configuration != null) {
			String value = configuration.getProperty(key);
			if (value == null) {
				// Falls back to the lower-cased key, using the default locale, when the exact
				// spelling is not found.
				value = configuration.getProperty(key.toLowerCase());
			}

			if (value != null) {
				// do variable substitution with leading/trailing whitespace removed
				value = substituteVariables(key, value).trim();

				// cfg-value is empty or none
				if (value.isEmpty() || (value.startsWith(MCONFIG_UNDEFINED) && value.endsWith(MCONFIG_UNDEFINED))) {
					// A value counts as undefined when it is empty after trimming or when it both
					// starts and ends with "None", for example "None". The check is
					// case-sensitive, so "none" and "NONE" stay defined here.
					value = null;
				}
			}
			return McOpt.opt(value);
		}
		return McOpt.none();
	}

	public void logConfiguration() {
		if (logger.isInfoEnabled()) {
			logger.info(toString());
		}
	}

	public void logInfo(String message) {
		if (logger.isInfoEnabled()) {
			logger.info(message);
		}
	}

	@Override
	public void fireChanged() {
		super.fireChanged();
		// Listeners of McSystemProperty are notified together with this object's own listeners.
		McSystemProperty.observed.fireChanged();
	}

	@Override
	public String toString() {
		return new StringBuilder() //
				.append("Server configuration settings:") //
				.append(propertiesToString(configuration, "  ")) //
				.toString();
	}

	private static String propertiesToString(Properties props, String indent) {
		final StringBuilder sb = new StringBuilder();
		if (props != null) {
			// stringPropertyNames includes the default layer, so the dump shows every effective
			// setting in sorted order.
			final List<String> keys = McTypeSafe.createArrayList(props.stringPropertyNames());
			Collections.sort(keys);
			keys.forEach(key -> sb.append("\n") //
					.append(indent) //
					.append(key) //
					.append(" = ") //
					.append(props.getProperty(key, "undefined")));
		}
		return sb.toString();
	}

}
