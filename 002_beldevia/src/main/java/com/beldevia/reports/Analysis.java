/*
 * Computes reaction-time and error statistics for one block of a test session by walking a
 * sequence of Response objects against a TestPattern that says which positions are targets. The
 * static analyze methods cut the response list into quarters and halves according to
 * pattern.sections(), then store one Analysis per Group, plus a whole-test T entry, in a TreeMap.
 * Each block passes commission state to the next: put returns the pending-commission flag left at
 * the end of one block, and that flag seeds the next block's PostCommissionIterator, so blocks
 * must be built in order. The getDPrime and getBeta values are computed on request from the stored
 * counts.
 */
package com.beldevia.reports;

import com.beldevia.data.PostCommissionIterator;
import com.beldevia.data.Response;
import com.beldevia.data.TestInfo;
import com.beldevia.data.TestPattern;
import com.beldevia.util.FitExGaussian;
import com.beldevia.util.MeanVariance;
import com.beldevia.util.Mode;
import com.beldevia.util.ZTransform;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Analysis
{
	// correct response
	private final MeanVariance correctResponse;

	// post commission
	private final MeanVariance postCommission;

	// commission times
	private final MeanVariance commissionTimes;

	// exgaussian
	private final double[] exGaussianCorrect;

	// mode
	private final Mode mode;

	// RT & P(error)
	private final int correctNonresponse;
	private final int omission;
	private final int error;
	private final int target;
	private final int nontarget;
	private final int anticipatoryTarget;
	private final int anticipatoryNontarget;
	private final int multiple;
	private final int interrupt;

	/**
	 * Counts runs of consecutive target omissions that reach three. Only the step to exactly 3
	 * increments it, so a run of five omissions counts once.
	 */
	private final int omissionBlocks;

	/** was the last commission still pending when the block ended? */
	private final boolean commissionAtEnd;

	/** True if more than half of the pattern's trials were processed */
	private boolean usable = false;

	/** If the Analysis has totals matching the expected size of the test without errors */
	private final boolean valid;

	/**
	 * Makes a single pass over the responses. isi is the position in the pattern and advances for
	 * every response, errors and interrupts included, so responses are taken to line up one-to-one
	 * with pattern positions.
	 */
	Analysis(Iterator<Response> responses, TestPattern pattern, int anticipatoryTime,
			boolean lastCommission)
	{
		List<Double> correctResponse = new ArrayList<>();
		PostCommissionIterator pci = new PostCommissionIterator(responses, pattern, anticipatoryTime, lastCommission);
		List<Double> postCommission = new ArrayList<>();
		List<Double> commission = new ArrayList<>();

		int correctNonresponse = 0;
		int omission = 0;
		int error = 0;
		int target = 0;
		int nontarget = 0;
		int anticipatoryTarget = 0;
		int anticipatoryNontarget = 0;
		int multiple = 0;
		int interrupt = 0;
		int omissionBlocks = 0;
		int omissionRun = 0;
		int isi = 0;

		while(pci.hasNext())
		{
			Response r = pci.next();

			// Errors skip the correct, omission and commission classification. Anticipatory
			// responses skip it too, but they still reach the target and nontarget tallies below.
			if(r.isError())
				++error;
			else if(!r.isAnticipatory(anticipatoryTime))
			{
				if(pattern.isTarget(isi))
				{
					if(r.hasTimes())
					{
						correctResponse.add(r.getTimeMs());
						if(pci.isPostCommission())
							postCommission.add(r.getTimeMs());
					}
					else
					{
						// omissionRun is reset only by a response with times, an interrupt or an
						// error. A silent nontarget does not reset it, so omissions separated by
						// correct nonresponses still count as one run: O, nonresponse, O, O gives
						// a run of 3.
						++omission;
						// consecutive omission
						if(++omissionRun == 3)
							++omissionBlocks;
					}
				}
				else
				{
					if(r.hasTimes())
						commission.add(r.getTimeMs());
					else
						++correctNonresponse;
				}
			}
			// data send events with multiple responses
			if(r.getTimes().size() > 1)
				++multiple;
			// interrupts (does not exclude error & antic)
			if(r.isInterrupt())
				++interrupt;

			// consecutive omissions
			if(r.hasTimes() || r.isInterrupt() || r.isError())
				omissionRun = 0;

			// These tallies include anticipatory responses but exclude interrupts and errors. They
			// are the denominators for insufficientCorrect, excessiveAnticipatory and the hit and
			// false-alarm rates.
			if(!r.isInterrupt() && !r.isError())
			{
				if(pattern.isTarget(isi))
				{
					++target;
					if(r.isAnticipatory(anticipatoryTime))
						++anticipatoryTarget;
				}
				else
				{
					++nontarget;
					if(r.isAnticipatory(anticipatoryTime))
						++anticipatoryNontarget;
				}
			}
			++isi;
		}
		this.commissionAtEnd = pci.getCommission();

		this.correctResponse = new MeanVariance(correctResponse.iterator());
		this.postCommission = new MeanVariance(postCommission.iterator());
		this.commissionTimes = new MeanVariance(commission.iterator());
		// An empty correct list yields a zero-length array for the fit and for the mode below.
		double[] correct = new double[correctResponse.size()];
		int i = 0;
		for(double ms : correctResponse)
			correct[i++] = ms;

		this.exGaussianCorrect = FitExGaussian.DoExGaussianFit(correct);

		// mode (all responses)
		double[] all = new double[correctResponse.size() + commission.size()];
		// Correct times fill the front of the array. i then continues from correct.length, so
		// commission times fill the tail.
		for(i = 0; i < correct.length; ++i)
			all[i] = correct[i];
		for(double ms : commission)
			all[i++] = ms;
		this.mode = new Mode(all);

		this.correctNonresponse = correctNonresponse;
		this.omission = omission;
		this.error = error;
		this.target = target;
		this.nontarget = nontarget;
		this.anticipatoryTarget = anticipatoryTarget;
		this.anticipatoryNontarget = anticipatoryNontarget;
		this.multiple = multiple;
		this.interrupt = interrupt;

		this.omissionBlocks = omissionBlocks;

		// Integer division sets the bar: a 10-trial pattern needs isi of at least 6, and an
		// 11-trial pattern also needs 6, since 11 / 2 is 5.
		if(isi > pattern.size() / 2)
			this.usable = true;

		// The block is valid only if it covered the full pattern length with no errors and no
		// interrupts.
		this.valid = (isi == pattern.size()) && (error == 0) && (interrupt == 0);
	}

	public MeanVariance getCorrectResponse()
	{
		return correctResponse;
	}

	public MeanVariance getPostCommission()
	{
		return postCommission;
	}

	public MeanVariance getCommissionTimes()
	{
		return commissionTimes;
	}

	public int getCorrectNonresponse()
	{
		return correctNonresponse;
	}

	public int getOmission()
	{
		return omission;
	}

	public int getError()
	{
		return error;
	}

	public int getTarget()
	{
		return target;
	}

	public int getNontarget()
	{
		return nontarget;
	}

	public int getAnticipatoryTarget()
	{
		return anticipatoryTarget;
	}

	public int getAnticipatoryNontarget()
	{
		return anticipatoryNontarget;
	}

	public int getMultiple()
	{
		return multiple;
	}

	public int getInterrupt()
	{
		return interrupt;
	}

	public int getOmissionBlocks()
	{
		return omissionBlocks;
	}

	/**
	 * Long arithmetic keeps 100 * count from overflowing, and Math.max guards against zero
	 * targets. Example: 12 correct of 50 targets gives 1200 / 50 = 24, which is below 25, so it
	 * returns true.
	 */
	public boolean insufficientCorrect()
	{
		// insufficient correct responses (<25% of targets)
		long result = (long) 100 * (long) getCorrectResponse().getResponseCount()
				/ (long) Math.max(getTarget(), 1);
		if(result < 25)
			return true;
		return false;
	}

	/**
	 * The percentage is truncated before the comparison. 11 anticipatory of 100 gives 11 > 10,
	 * which is excessive, while 109 of 1000 truncates to 10 and is not.
	 */
	public boolean excessiveAnticipatory()
	{
		// excessive anticipatory responses (>10%)
		if((100 * (getAnticipatoryTarget() + getAnticipatoryNontarget()) / Math.max(
				getTarget() + getNontarget(), 1)) > 10)
			return true;
		return false;
	}

	public boolean isUsable()
	{
		return usable;
	}

	public boolean isValid()
	{
		return valid;
	}

	private static double clip(double v, double lo, double hi)
	{
		return Math.min(Math.max(v, lo), hi);
	}

	/**
	 * Clipping keeps the ratio strictly inside (0, 1), so ZTransform never receives exactly 0 or
	 * 1. The transform is applied to 1 - ratio.
	 */
	private static double getZ(double ratio)
	{
		return ZTransform.z(1.0 - clip(ratio, 0.00001, 0.99999));
	}

	/**
	 * The false-alarm rate is commission responses divided by nontargets. With zero nontargets it
	 * returns 0.0 instead of dividing.
	 */
	private double getZFalseAlarmRate()
	{
		if(nontarget == 0)
			return 0.0;
		return getZ((double) commissionTimes.getResponseCount() / nontarget);
	}

	private double getZHitRate()
	{
		if(target == 0)
			return 0.0;
		// The hit rate is 1 - omission / target. Example: 4 omissions of 40 targets gives 0.9, so
		// getZ evaluates z(0.1).
		return getZ(1.0 - ((double) omission / target));
	}

	public double getDPrime()
	{
		return getZFalseAlarmRate() - getZHitRate();
	}

	/**
	 * This omits the normalizing constant of the normal density, which cancels in the ratio taken
	 * by getBeta.
	 */
	private static double getY(double z)
	{
		return Math.exp(-(z * z) / 2.0);
	}

	private double getYH()
	{
		return getY(getZHitRate());
	}

	private double getYF()
	{
		return getY(getZFalseAlarmRate());
	}

	public double getBeta()
	{
		return getYH() / getYF();
	}

	public double[] getExGaussianCorrect()
	{
		return exGaussianCorrect;
	}

	// mode
	public double getMode()
	{
		return mode.mode();
	}

	public double getSkew()
	{
		return mode.skew();
	}

	/**
	 * hi is clamped to the responses available and lo to hi, so a short list gives a truncated or
	 * empty block instead of a subList exception. The pattern slice still spans next - offset.
	 * Example: with 100 responses, offset 80 and next 120, the block holds 20 responses against a
	 * 40-trial pattern, so it is neither usable (20 is not > 20) nor valid.
	 */
	private static boolean put(Group g, Map<Group, Analysis> map,
			List<Response> total, TestPattern pattern, int offset, int next, int anticipatoryTime,
			boolean lastCommission)
	{
		int hi = Math.min(total.size(), next);
		int lo = Math.min(hi, offset);
		List<Response> block = total.subList(lo, hi);
		TestPattern cur = new TestPattern(pattern, offset, next - offset);
		Analysis analysis = new Analysis(block.iterator(), cur, anticipatoryTime, lastCommission);
		map.put(g, analysis);
		// Feed exit commission state to next Analysis for post commission calculation
		return analysis.commissionAtEnd;
	}

	public static Map<Group, Analysis> analyze(TestInfo test, int anticipatoryTime)
	{
		TestPattern pattern = TestPattern.getForTest(test);
		List<Response> responses = test.getResponses();

		return analyze(pattern, responses, anticipatoryTime);
	}

	public static Map<Group, Analysis> analyze(TestPattern pattern, List<Response> responses,
		int anticipatoryTime)
	{
		Map<Group, Analysis> analysis = new TreeMap<>();

		int blockLength = pattern.sectionSize();
		int midpoint = pattern.size() / 2;

		// Four sections produce Q1 to Q4, H1, H2 and T. Two sections produce H1, H2 and T. Any
		// other count produces T alone.
		if(pattern.sections() == 4)
		{
			boolean lastCommission = put(Group.Q1, analysis, responses, pattern, 0, blockLength,
					anticipatoryTime, false);
			lastCommission = put(Group.Q2, analysis, responses, pattern, blockLength,
					(blockLength * 2), anticipatoryTime, lastCommission);
			lastCommission = put(Group.Q3, analysis, responses, pattern, (blockLength * 2),
					(blockLength * 3), anticipatoryTime, lastCommission);
			lastCommission = put(Group.Q4, analysis, responses, pattern, (blockLength * 3),
					(blockLength * 4), anticipatoryTime, lastCommission);
			// H1 starts from the beginning of the test, so it starts with no pending commission
			// rather than Q4's flag. H2 continues from H1.
			lastCommission = put(Group.H1, analysis, responses, pattern, 0, midpoint,
					anticipatoryTime, false);
			lastCommission = put(Group.H2, analysis, responses, pattern, midpoint,
					pattern.size(), anticipatoryTime, lastCommission);
			analysis.put(Group.T, new Analysis(responses.iterator(), pattern, anticipatoryTime,
					false));
		}
		else if(pattern.sections() == 2)
		{
			boolean lastCommission = put(Group.H1, analysis, responses, pattern, 0, midpoint,
					anticipatoryTime, false);
			lastCommission = put(Group.H2, analysis, responses, pattern, midpoint, pattern.size(),
					anticipatoryTime, lastCommission);
			analysis.put(Group.T, new Analysis(responses.iterator(), pattern, anticipatoryTime,
					false));
		}
		else
		{
			// handles non-partitioned sessions
			analysis.put(Group.T, new Analysis(responses.iterator(), pattern, anticipatoryTime,
					false));
		}

		return analysis;
	}
}
