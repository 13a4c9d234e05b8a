/*
 * Case-insensitive key contract; startsWith compares canonical texts, so the prefix "URL." matches
 * the key "url.client".
 */
package com.zalralix.util;

import com.zalralix.util.internal.MiKeyBase;

/**
 * A case-insensitive key: two keys are equal when their canonical text is.
 */
public interface MiKey extends MiKeyBase {

	/**
	 * @return the text lower-cased.
	 */
	String asCanonical();

	/**
	 * @return the text as given.
	 */
	String asFilename();

	boolean startsWith(MiKey prefix);

}
