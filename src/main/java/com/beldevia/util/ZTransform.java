package com.beldevia.util;

import pal.statistics.NormalDistribution;

/**
 * The z transform of signal detection theory: the inverse of the standard normal cumulative
 * distribution (probit). z(0.5) = 0, z(0.975) = 1.96.
 */
public final class ZTransform {
    private ZTransform() {}

    /** p must lie strictly between 0 and 1. */
    public static double z(double p) {
        return NormalDistribution.quantile(p, 0d, 1d);
    }
}
