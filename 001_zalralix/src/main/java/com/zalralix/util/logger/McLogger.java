/*
 * Adapts an slf4j Logger to MiLogger, with each method forwarding unchanged to the slf4j method of
 * the same name. getLogger(Class) resolves the logger through LoggerFactory, while
 * getLogger(Logger) wraps an existing one; each call builds a new wrapper. The level checks let
 * callers skip building costly arguments.
 */
package com.zalralix.util.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A logger that hands each call to slf4j; messages take {} placeholders.
 */
public final class McLogger implements MiLogger {

	private final Logger logger;

	private McLogger(Logger logger) {
		this.logger = logger;
	}

	public static MiLogger getLogger(Class<?> clazz) {
		return getLogger(LoggerFactory.getLogger(clazz));
	}

	public static MiLogger getLogger(Logger logger) {
		return new McLogger(logger);
	}

	@Override
	public boolean isTraceEnabled() {
		return logger.isTraceEnabled();
	}

	@Override
	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	@Override
	public boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}

	@Override
	public boolean isWarnEnabled() {
		return logger.isWarnEnabled();
	}

	@Override
	public boolean isErrorEnabled() {
		return logger.isErrorEnabled();
	}

	@Override
	public void trace(String message, Object... arguments) {
		// The varargs array goes to slf4j's (String, Object...) overload, which treats a trailing
		// Throwable as the exception to log with its stack trace.
		logger.trace(message, arguments);
	}

	@Override
	public void debug(String message, Object... arguments) {
		logger.debug(message, arguments);
	}

	@Override
	public void info(String message, Object... arguments) {
		logger.info(message, arguments);
	}

	@Override
	public void warn(String message, Object... arguments) {
		logger.warn(message, arguments);
	}

	@Override
	public void error(String message, Object... arguments) {
		logger.error(message, arguments);
	}

}
