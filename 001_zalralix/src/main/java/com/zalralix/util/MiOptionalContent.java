/*
 * Single-method contract that reports whether a value is present.
 */
package com.zalralix.util;

/**
 * Something that may or may not hold a value.
 */
public interface MiOptionalContent {

	boolean isDefined();

}
