package com.beldevia.util;

import java.util.Iterator;

/**
 * Incremental mean and variance calculation.
 * This is Welford's method.
 */
public class MeanVariance {
    private final long responseCount;
    private final double mean;
    private final double variance;
    private final double stddev;

    public long getResponseCount() { return responseCount; }
    public double getMean() { return mean; }
    public double getVariance() { return variance; }
    public double getStddev() { return stddev; }

    /**
     * Calculate mean and variance from a list of numbers.
     * @param responses Individual numbers of which the statistics will be found. 
     */
    public MeanVariance(Iterator<? extends Number> responses) {
        long n = 0;
        double mean = 0, variance = 0;

        while(responses.hasNext()) {
            double x = responses.next().doubleValue();
            n++;
            double delta = x - mean;
            mean += delta / n;
            variance += delta * (x-mean);
        }

        responseCount = n;
        this.mean = mean;

        // population variance (divide by n)
        this.variance = n < 1? variance : variance / n;
        this.stddev = Math.sqrt(this.variance);
    }

    /**
     * 
     * @param n sample count
     * @param mean sample mean
     * @param stddev sample standard deviation
     */
    public MeanVariance(long n, double mean, double stddev) {
        this.responseCount = n;
        this.mean = mean;
        this.stddev = stddev;
        this.variance = stddev * stddev;
    }

    @Override
    public String toString() {
        return "N=" + responseCount + ", mean=" + mean + ", SD=" + Math.sqrt(variance);
    }
}
