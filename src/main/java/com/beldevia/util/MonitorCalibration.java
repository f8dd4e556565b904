package com.beldevia.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The statistics and the verdict of one monitor calibration: the display delays measured by the
 * microswitch photodiode, one sample per calibration flash, in seconds (e.g. 0.016683). A sample of
 * zero means the flash was not seen.
 * <p>
 * The calibration routine feeds the growing sample list to a new instance after each sample and
 * keeps sampling while the result is {@link Result#MORE_DATA}: it stops at the first GOOD result
 * once {@link #MIN_SAMPLES} samples are in, and judges the data after {@link #MAX_SAMPLES}
 * samples. A stored calibration (from the prefs, the PTE or a test) is judged the same way.
 */
public class MonitorCalibration {

	/** The outcome of a calibration. */
	public enum Result {
		/** the calibration is usable */
		GOOD,
		/** not enough samples yet to decide */
		MORE_DATA,
		/** the delay drifts over the calibration */
		BAD_SLOPE,
		/** the samples are too variable */
		BAD_VAR,
		/** too many samples are far off the others, so no delay can be found */
		BAD_TIME,
		/** the photodiode missed too many flashes */
		BAD_ZEROS
	}

	/** Samples needed before any verdict. */
	public static final int MIN_SAMPLES = 20;
	/** After this many samples the data is judged even if it is not good. */
	public static final int MAX_SAMPLES = 60;
	/** Part of all samples that may be zeros. */
	public static final double MAX_ZERO_FRACTION = 0.1;
	/** A non-zero sample this far from the median (seconds) is an outlier. */
	public static final double OUTLIER_SECONDS = 0.005;
	/** Part of the non-zero samples that may be outliers. */
	public static final double MAX_OUTLIER_FRACTION = 0.1;
	/** Largest standard deviation of the good samples (seconds). */
	public static final double MAX_STANDARD_DEVIATION = 0.002;
	/** Largest change of the delay over the whole calibration, following the slope (seconds). */
	public static final double MAX_DRIFT = 0.002;

	private final List<Double> samples;
	private final int nZeros;
	private final int nOutliers;
	private final int nGood;
	private final double mean;
	private final double standardDeviation;
	private final double slope;
	private final double minimum;
	private final double maximum;
	private final Result result;

	/**
	 * @param seconds the calibration samples in seconds, in the order measured.
	 */
	public MonitorCalibration(List<Double> seconds) {
		samples = new ArrayList<Double>(seconds);

		List<Double> nonZero = new ArrayList<Double>();
		for (double s : samples)
			if (s > 0)
				nonZero.add(s);
		nZeros = samples.size() - nonZero.size();

		double median = 0;
		if (!nonZero.isEmpty()) {
			List<Double> sorted = new ArrayList<Double>(nonZero);
			Collections.sort(sorted);
			int half = sorted.size() / 2;
			median = sorted.size() % 2 == 1 ? sorted.get(half)
					: (sorted.get(half - 1) + sorted.get(half)) / 2;
		}

		// good samples with their position in the calibration, for the slope
		List<Double> good = new ArrayList<Double>();
		List<Integer> index = new ArrayList<Integer>();
		for (int i = 0; i < samples.size(); ++i) {
			double s = samples.get(i);
			if (s > 0 && Math.abs(s - median) <= OUTLIER_SECONDS) {
				good.add(s);
				index.add(i);
			}
		}
		nGood = good.size();
		nOutliers = nonZero.size() - nGood;

		MeanVariance mv = new MeanVariance(good.iterator());
		mean = mv.getMean();
		standardDeviation = nGood > 0 ? mv.getStddev() : 0;
		minimum = nGood > 0 ? Collections.min(good) : 0;
		maximum = nGood > 0 ? Collections.max(good) : 0;

		// least squares slope of the delay against the sample number
		double meanIndex = 0;
		for (int i : index)
			meanIndex += i;
		meanIndex = nGood > 0 ? meanIndex / nGood : 0;
		double sxy = 0, sxx = 0;
		for (int k = 0; k < nGood; ++k) {
			double dx = index.get(k) - meanIndex;
			sxy += dx * (good.get(k) - mean);
			sxx += dx * dx;
		}
		slope = sxx > 0 ? sxy / sxx : 0;

		Result verdict = judge();
		if (verdict != Result.GOOD && samples.size() < MAX_SAMPLES)
			verdict = Result.MORE_DATA;
		result = samples.size() < MIN_SAMPLES ? Result.MORE_DATA : verdict;
	}

	/** The verdict on the samples so far, taken as final. */
	private Result judge() {
		if (nZeros > MAX_ZERO_FRACTION * samples.size())
			return Result.BAD_ZEROS;
		if (nGood < MIN_SAMPLES || nOutliers > MAX_OUTLIER_FRACTION * (nGood + nOutliers))
			return Result.BAD_TIME;
		if (standardDeviation > MAX_STANDARD_DEVIATION)
			return Result.BAD_VAR;
		if (Math.abs(slope) * (samples.size() - 1) > MAX_DRIFT)
			return Result.BAD_SLOPE;
		return Result.GOOD;
	}

	public Result getCurrentResult() {
		return result;
	}

	/** @return all samples in seconds, zeros and outliers included. */
	public List<Double> getCalibrationSeconds() {
		return new ArrayList<Double>(samples);
	}

	/** @return the mean of the good samples (seconds), or 0 when there are none. */
	public double getMeanDelay() {
		return mean;
	}

	/** @return the half width of the 95% confidence interval of the mean (seconds). */
	public double getMeanConfidenceInterval() {
		return nGood > 0 ? 1.96 * standardDeviation / Math.sqrt(nGood) : 0;
	}

	/** @return the standard deviation of the good samples (seconds). */
	public double getStandardDeviation() {
		return standardDeviation;
	}

	/** @return the change of the delay per sample (seconds). */
	public double getSlope() {
		return slope;
	}

	public double getMinimumSample() {
		return minimum;
	}

	public double getMaximumSample() {
		return maximum;
	}

	public int getNGoodSamples() {
		return nGood;
	}

	public int getNOutliers() {
		return nOutliers;
	}

	public int getNZeros() {
		return nZeros;
	}
}
