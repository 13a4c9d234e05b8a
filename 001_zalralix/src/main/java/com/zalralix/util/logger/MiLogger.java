/*
 * Logging contract with five levels, each having an enabled check and a message method that takes
 * varargs arguments for the message placeholders.
 */
package com.zalralix.util.logger;

public interface MiLogger {

	boolean isTraceEnabled();

	boolean isDebugEnabled();

	boolean isInfoEnabled();

	boolean isWarnEnabled();

	boolean isErrorEnabled();

	void trace(String message, Object... arguments);

	void debug(String message, Object... arguments);

	void info(String message, Object... arguments);

	void warn(String message, Object... arguments);

	void error(String message, Object... arguments);

}
