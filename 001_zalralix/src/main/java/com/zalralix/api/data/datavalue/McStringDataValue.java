/*
 * Wraps one string as a data value; stringValue hands back exactly what the constructor received,
 * null included.
 */
package com.zalralix.api.data.datavalue;

public class McStringDataValue extends McDataValue {

	private final String value;

	public McStringDataValue(String value) {
		this.value = value;
	}

	public String stringValue() {
		return value;
	}

}
