package com.beldevia.util;

import static org.junit.Assert.assertEquals;

import com.beldevia.ui.CalibrationResultsFrame;
import com.beldevia.ui.EditSubjectTest;
import com.beldevia.util.MonitorCalibration.Result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The statistics and verdicts the calibration dialogs show and the calibration loop stops on. */
public class MonitorCalibrationTest {

	/** n samples in seconds: the delay of sample i is base + step * i, plus alternating jitter. */
	private static List<Double> samples(int n, double base, double step, double jitter) {
		List<Double> s = new ArrayList<Double>();
		for (int i = 0; i < n; i++)
			s.add(base + step * i + (i % 2 == 0 ? jitter : -jitter));
		return s;
	}

	private static Result verdict(List<Double> s) {
		return new MonitorCalibration(s).getCurrentResult();
	}

	@Test
	public void statistics() {
		List<Double> s = samples(20, 0.0167, 0, 0.0001);
		s.set(3, 0d);        // a flash not seen
		s.set(4, 0.040);     // far off the others
		MonitorCalibration mc = new MonitorCalibration(s);
		assertEquals(1, mc.getNZeros());
		assertEquals(1, mc.getNOutliers());
		assertEquals(18, mc.getNGoodSamples());
		assertEquals(0.0167, mc.getMeanDelay(), 1e-5);
		assertEquals(0.0166, mc.getMinimumSample(), 1e-9);
		assertEquals(0.0168, mc.getMaximumSample(), 1e-9);
		assertEquals(0.0001, mc.getStandardDeviation(), 1e-6);
		assertEquals(1.96 * 0.0001 / Math.sqrt(18), mc.getMeanConfidenceInterval(), 1e-6);
		assertEquals(s, mc.getCalibrationSeconds());
		assertEquals(0.0001, new MonitorCalibration(samples(30, 0.015, 0.0001, 0)).getSlope(), 1e-9);
	}

	@Test
	public void verdicts() {
		assertEquals(Result.MORE_DATA, verdict(Collections.<Double>emptyList()));
		assertEquals(Result.MORE_DATA, verdict(samples(MonitorCalibration.MIN_SAMPLES - 1, 0.0167, 0, 0.0001)));
		assertEquals(Result.GOOD, verdict(samples(MonitorCalibration.MIN_SAMPLES, 0.0167, 0, 0.0001)));

		// bad data keeps the calibration sampling until MAX_SAMPLES, then gets its verdict
		List<Double> zeros = samples(MonitorCalibration.MAX_SAMPLES, 0.0167, 0, 0.0001);
		for (int i = 0; i < 10; i++)
			zeros.set(i * 6, 0d);
		assertEquals(Result.MORE_DATA, verdict(zeros.subList(0, MonitorCalibration.MAX_SAMPLES - 1)));
		assertEquals(Result.BAD_ZEROS, verdict(zeros));

		List<Double> outliers = samples(60, 0.0167, 0, 0.0001);
		for (int i = 0; i < 10; i++)
			outliers.set(i * 6, 0.050);
		assertEquals(Result.BAD_TIME, verdict(outliers));

		assertEquals(Result.BAD_VAR, verdict(samples(60, 0.0167, 0, 0.003)));
		assertEquals(Result.BAD_SLOPE, verdict(samples(60, 0.015, 0.0001, 0)));
	}

	/** Results out of range offer Re-calibrate, whose action is set after the window is made (needs a display). */
	@Test
	public void outOfRangeResultsOfferRecalibrate() throws Exception {
		final CalibrationResultsFrame[] frame = new CalibrationResultsFrame[1];
		SwingUtilities.invokeAndWait(() -> frame[0] = new CalibrationResultsFrame(null,
				new MonitorCalibration(samples(MonitorCalibration.MIN_SAMPLES - 1, 0.0167, 0, 0.0001)), "PTE"));
		try {
			EditSubjectTest.find(frame[0], JButton.class, "Re-calibrate");
		} finally {
			SwingUtilities.invokeAndWait(frame[0]::dispose);
		}
	}
}
