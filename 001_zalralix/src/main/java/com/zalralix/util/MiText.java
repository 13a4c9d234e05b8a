/*
 * Supplies a text on demand through asString.
 */
package com.zalralix.util;

/**
 * A text; its one method lets a caller pass a lambda.
 */
public interface MiText {

	String asString();

}
