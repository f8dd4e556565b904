/*
 * Estimates the mode by repeatedly keeping the denser half of the value range. It also reports the
 * mean, and their difference as skew. An empty sample leaves all three at zero.
 */
package com.beldevia.util;

import java.util.Arrays;

public class Mode {
    private static double average(double[] samples, int from, int to) {
        double sum = 0;
        int count = to-from;
        if(count <= 0) return sum;
        for(;from < to; from++) sum += samples[from];
        return sum/count;
    }

    // recursively narrows to the more densely populated half of the value range
    private static double estimateMode(double[] sorted, int low, int high) {
        if(high - low < 4) return average(sorted, low, high);

        // all values in the range are equal
        if(sorted[low] == sorted[high-1]) return sorted[low];

        // For example, [1,2,2,3,9] splits at 5 and keeps [1,2,2,3], then splits at 2 and keeps
        // [2,2,3], which averages to 2.33. The mean is 3.4, so skew is about 1.07. Because low and
        // high differ, smid lies strictly between them, so both halves are non-empty and the
        // recursion ends.
        double smid = (sorted[low] + sorted[high-1]) / 2;
        int mid = low;
        while(sorted[mid] < smid) mid++;
        if(mid - low >= high - mid)
            return estimateMode(sorted, low, mid);
        return estimateMode(sorted, mid, high);
    }

    private double mode = 0;
    private double mean = 0;
    public Mode(double[] samples) {
        if(samples.length == 0) return;

        double[] sorted = samples.clone();
        Arrays.sort(sorted);
        mode = estimateMode(sorted, 0, sorted.length);
        mean = average(samples, 0, sorted.length);
    }

    public double mode() { return mode; }
    public double mean() { return mean; }
    public double skew() { return mean - mode; }
}
