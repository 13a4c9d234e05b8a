/*
 * List type returned by the McTypeSafe factories; it adds nothing to List.
 */
package com.zalralix.util.typesafe;

import java.util.List;

public interface MiList<T> extends List<T> {
}
