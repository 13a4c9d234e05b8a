/*
 * Parses time texts into a chosen TimeUnit and reports malformed input as none rather than
 * throwing.
 */
package com.zalralix.util;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class McStringUtil {

	/**
	 * An optional minus sign and digits, optional whitespace, then an optional unit. matches()
	 * requires the whole trimmed, lower-cased text to fit, so "2 H" parses but "2x" does not.
	 */
	private static final Pattern TIME_VALUE = Pattern.compile("(-?\\d+)\\s*(ms|s|m|h|d)?");

	private McStringUtil() {
	}

	/**
	 * Parses a whole number with an optional unit suffix (ms, s, m, h or d), e.g. "90", "500ms" or "2h".
	 *
	 * @param defaultUnit
	 *            unit of a number without suffix
	 * @param text
	 *            the text to parse
	 * @param resultUnit
	 *            unit of the result
	 * @return the time converted to resultUnit, or none when the text does not parse
	 */
	public static MiOpt<Long> parseTimeValue(TimeUnit defaultUnit, String text, TimeUnit resultUnit) {
		final Matcher matcher = TIME_VALUE.matcher(text.trim().toLowerCase(Locale.ROOT));
		if (!matcher.matches()) {
			return McOpt.none();
		}
		final long value;
		try {
			// Digit runs beyond the long range still match the pattern, so the overflow is caught
			// here and turned into none.
			value = Long.parseLong(matcher.group(1));
		}
		catch (NumberFormatException e) {
			return McOpt.none();
		}
		final String suffix = matcher.group(2);
		// The last arm is reached only by "d", since the pattern admits no other suffix.
		final TimeUnit unit = suffix == null ? defaultUnit
				: suffix.equals("ms") ? TimeUnit.MILLISECONDS
				: suffix.equals("s") ? TimeUnit.SECONDS
				: suffix.equals("m") ? TimeUnit.MINUTES
				: suffix.equals("h") ? TimeUnit.HOURS
				: TimeUnit.DAYS;
		// TimeUnit.convert truncates toward zero and saturates at the long limits, e.g. "90" with
		// default unit seconds and result unit minutes gives 1.
		return McOpt.opt(resultUnit.convert(value, unit));
	}

}
