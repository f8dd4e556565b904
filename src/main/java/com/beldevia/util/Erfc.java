package com.beldevia.util;

import pal.math.ErrorFunction;

/**
 * The complementary error function, and the standard normal percentile built on it.
 */
public final class Erfc {
    private Erfc() {}

    public static double erfc(double x) {
        return ErrorFunction.erfc(x);
    }

    /** Fraction (0..1) of a standard normal population below z. */
    public static double percentile(double z) {
        return 0.5 * erfc(-z / Math.sqrt(2.0));
    }
}
