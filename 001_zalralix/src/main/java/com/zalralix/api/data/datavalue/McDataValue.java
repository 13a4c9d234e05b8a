package com.zalralix.api.data.datavalue;

/**
 * A data value of any type.
 */
public abstract class McDataValue {
}
