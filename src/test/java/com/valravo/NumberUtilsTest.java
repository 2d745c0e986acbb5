/*
 * Checks NumberUtils' parsing of typed numbers, its rounding to a fixed number of decimals and its
 * trimming of one trailing zero, each compared with a zero delta so the float must match exactly.
 */
package com.valravo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The number rules behind the amount, price and deposit fields and the price texts.
 */
public class NumberUtilsTest {

	@Test
	public void parsesCommaOrPointAndFallsBackToZero() {
		assertEquals(1.5f, NumberUtils.parseFloatOrZero("1,5"), 0f);
		assertEquals(2.25f, NumberUtils.parseFloatOrZero(" 2.25 "), 0f);
		assertEquals(-3f, NumberUtils.parseFloatOrZero("-3"), 0f);
		assertEquals(0f, NumberUtils.parseFloatOrZero("abc"), 0f);
		// Mixing comma and point, as in 1,2.3, counts as unreadable and falls back to 0 rather
		// than throwing.
		assertEquals(0f, NumberUtils.parseFloatOrZero("1,2.3"), 0f);
		assertEquals(0f, NumberUtils.parseFloatOrZero("  "), 0f);
	}

	@Test
	public void roundsToTheNearestStepInBothDirections() {
		assertEquals(1.24f, NumberUtils.roundToHundredths(1.236f), 0f);
		assertEquals(1.23f, NumberUtils.roundToHundredths(1.234f), 0f);
		assertEquals(-1.24f, NumberUtils.roundToHundredths(-1.236f), 0f);
		// 1.99f times 3 carries float error around 5.97, and rounding must land on exactly the
		// float 5.97f.
		assertEquals(5.97f, NumberUtils.roundToHundredths(1.99f * 3), 0f);
		assertEquals(0.123f, NumberUtils.roundToDecimals(0.12345f, 1000), 0f);
	}

	@Test
	public void stripsOneTrailingZeroOnly() {
		assertEquals("1.5", NumberUtils.stripTrailingZero("1.50"));
		assertEquals("1.0", NumberUtils.stripTrailingZero("1.00"));
		assertEquals("1.25", NumberUtils.stripTrailingZero("1.25"));
	}
}
