package com.vallazo.chessbuddy;

/**
 * Integer math utility class.
 */
public final class IntMath {

	/**
	 * Private constructor prevents instantiation.
	 */
	private IntMath() {

	}

	/**
	 * Exponentiates integer base with given exponent's value until it is equal
	 * to the exponent. No negative numbers allowed.
	 * 
	 * @param base
	 *            The base.
	 * @param exponent
	 *            The exponent.
	 * @return An integer, base^exponent, if this number fits into an int.
	 *         Otherwise, the result is unspecified.
	 */
	public static final int power(final int base, final int exponent) {
		// Any base to the power 0 gives 1. Otherwise the loop multiplies exponent - 1 more times,
		// so power(3, 4) = 81. Overflow wraps silently.
		if (exponent == 0) {
			return 1;
		} else {
			/* perform exponentiation */
			int result = base;
			for (int i = 1; i < exponent; ++i) {
				result *= base;
			}
			return result;
		}
	}

	/**
	 * Indicates whether the given integer is non-negative or not.
	 * 
	 * @param i
	 *            Integer to indicate.
	 * @return <code>true</code> if the number is greater than or equal to
	 *         zero; otherwise <code>false</code>.
	 */
	public static final boolean isNonNegative(final int i) {
		return i >= 0;
	}
}
