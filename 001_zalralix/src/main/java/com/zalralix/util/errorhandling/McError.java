/*
 * Unchecked framework error, built only through the static factories because the constructor is
 * private. create(Throwable) uses the cause's toString as the message, e.g. an IOException with
 * message "x" gives "java.io.IOException: x".
 */
package com.zalralix.util.errorhandling;

/**
 * The unchecked error of the framework.
 */
public class McError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private McError(String message, Throwable cause) {
		super(message, cause);
	}

	public static McError create(String message) {
		return new McError(message, null);
	}

	/**
	 * The cause's text becomes the message.
	 */
	public static McError create(Throwable cause) {
		return new McError(cause.toString(), cause);
	}

	public static McError create(String message, Throwable cause) {
		return new McError(message, cause);
	}

	/**
	 * @return an error for a place the code should never reach
	 */
	public static McError createUnreachableCode(String message) {
		// Prefixes the message and attaches no cause, e.g. "bad state" becomes "Unreachable code:
		// bad state".
		return create("Unreachable code: " + message);
	}

}
