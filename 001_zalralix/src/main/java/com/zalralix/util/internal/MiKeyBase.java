/*
 * Base key contract holding only the defined check that MiKey extends.
 */
package com.zalralix.util.internal;

public interface MiKeyBase {

	/**
	 * @return false for the undefined key and for a key with empty text.
	 */
	boolean isDefined();

}
