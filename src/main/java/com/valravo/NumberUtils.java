package com.valravo;

public class NumberUtils {
	/** Removes one trailing "0", if present. */
	public static String stripTrailingZero(String value) {
		// Only one zero is removed: "1.50" gives "1.5", and "1.00" gives "1.0".
		return value.endsWith("0") ? value.substring(0, value.length() - 1) : value;
	}

	/** Parses a float, accepting a comma as decimal separator.  Returns 0 for empty or unparsable input. */
	public static float parseFloatOrZero(String value) {
		// The input must not be null. For example, "1,5" parses to 1.5, and "abc" or "  " give 0.
		float amount = 0f;

		if (value.trim().length() > 0) {
			try {
				amount = Float.parseFloat(value.trim().replace(",", "."));
			} catch (NumberFormatException e) {
				// Not a number; fall back to zero.
			}
		}
		return amount;
	}
	
	public static float roundToHundredths(float value) {
		return roundToDecimals(value, 100);
	}
	
	public static float roundToDecimals(float value, int factor) {
		// factor is a power of ten, not a digit count. For example, value 1.236 with factor 100 gives
		// 123.6, which rounds to 124 and returns 1.24.
		return Math.round((double) (value * factor)) / (float) factor;
	}
}
