/*
 * Analysis scores one run of test responses against a TestPattern: the constructor makes a single
 * pass through a PostCommissionIterator, tallying counts and collecting correct, post-commission
 * and commission times, then derives mean/variance, ex-Gaussian fits and mode from them. The
 * static analyze methods slice the responses into quarters, halves and the whole test, building
 * one Analysis per Group into a TreeMap. Blocks are built in order so that each put can hand its
 * ending commission state to the next block, and Q1, H1 and T start from false. The d′ and beta
 * getters turn omission and commission rates into signal-detection measures.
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

/**
 * Analysis is an analysis of a series of responses for
 * a Test series.
 */
public class Analysis {

	private final MeanVariance correctResponse;
	private final MeanVariance postCommission;
	private final MeanVariance commissionTimes;
	private final double[] exGaussianCorrect;
	private final double[] allTimes;
	/**
	 * Not final because it is filled lazily: null until getExGaussianAll first runs the fit over
	 * allTimes.
	 */
	private double[] exGaussianAll;
	private final Mode mode;
	private final int correctNonresponse;
	private final int omission;
	private final int error;
	private final int target;
	private final int nontarget;
	private final int anticipatoryTarget;
	private final int anticipatoryNontarget;
	private final int multiple;
	private final int interrupt;
	private final int omissionBlocks;
	private final boolean commissionAtEnd;
	private final boolean complete;
	private boolean usable = false;
	private boolean empty = true;
	
	/**
	 * Construct an Analysis from a given pattern and series of
	 * responses.
	 *
	 * @param responses responses to the ISI's of the pattern
	 * @param pattern the given TestPattern
	 * @param commissionAtEnd commission state carried over from
	 * the preceding block
	 * @param anticipatoryTime threshold used to decide whether a
	 * Response is "anticipatory"
	 */
	Analysis(Iterator<Response> responses, TestPattern pattern,
			 int anticipatoryTime, boolean commissionAtEnd)
	{
		List<Double> correctResponse = new ArrayList<Double>();
		// Responses are read through PostCommissionIterator, seeded with the previous block's
		// commission state, so pci can report whether each response follows a commission.
		PostCommissionIterator pci =
				new PostCommissionIterator(responses, pattern,
						anticipatoryTime, commissionAtEnd);
		List<Double> postCommission = new ArrayList<Double>();
		List<Double> commission = new ArrayList<Double>();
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
		// Length of the current run of consecutive target omissions; only a response with times,
		// an interrupt or an error resets it, so nontarget nonresponses between omissions keep the
		// run going.
		int omissionRun = 0;
		// Pattern position of the current response; it advances for every response, errors
		// included, so pattern.isTarget stays aligned.
		int isi = 0;
		while (pci.hasNext()) {
			Response r = pci.next();
			// Errors and anticipatory responses skip this classification, so they add no times and
			// no omission or nonresponse counts, but they still reach the tallies below.
			if (r.isError()) {
				error++;
			} else if (!r.isAnticipatory(anticipatoryTime)) { // not anticipatory
				if (pattern.isTarget(isi)) {
					if (r.hasTimes()) {
						correctResponse.add(r.getTimeMs());
						if (pci.isPostCommission())
							postCommission.add(r.getTimeMs());
					} else {
						omission++;
						omissionRun++;
						// count each run of three consecutive omissions once
						if (omissionRun == 3) omissionBlocks++;
					}
				} else {
					if (r.hasTimes())
						commission.add(r.getTimeMs());
					else
						correctNonresponse++;
				}
			}
			// Counted for every response, whatever its classification.
			if (r.getTimes().size() > 1)
				multiple++;
			if (r.isInterrupt())
				interrupt++;
			if (r.hasTimes() || r.isInterrupt() || r.isError())
				omissionRun = 0;
			// Target and nontarget totals leave out interrupts and errors but include anticipatory
			// responses; they are the denominators for the rate and percentage checks.
			if (!r.isInterrupt() && !r.isError()) {
				if (pattern.isTarget(isi)) {
					target++;
					if (r.isAnticipatory(anticipatoryTime))
						anticipatoryTarget++;
				} else {
					nontarget++;
					if (r.isAnticipatory(anticipatoryTime))
						anticipatoryNontarget++;
				}
			}
			isi++;
		}
		// Read after the loop so it reflects the last response, for chaining into the next block.
		this.commissionAtEnd = pci.getCommission();
		this.correctResponse = new MeanVariance(correctResponse.iterator());
		this.postCommission = new MeanVariance(postCommission.iterator());
		this.commissionTimes = new MeanVariance(commission.iterator());

		double[] correct = new double[correctResponse.size()];
		
		int i = 0;
		for (double ms: correctResponse)
			correct[i++] = ms;
		this.exGaussianCorrect = FitExGaussian.DoExGaussianFit(correct);
		
		// Correct times first, then commission times; after the copy loop i equals correct.length,
		// so the next loop appends from there.
		double[] all = new double[correctResponse.size() + commission.size()];
		for (i = 0; i < correct.length; i++) {
			all[i] = correct[i];
		}
		
		for (double ms: commission)
			all[i++] = ms;
		
		mode = new Mode(all);
		this.allTimes = all;
		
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
		// empty means no response was read; usable means more than half the pattern, e.g. 181 of a
		// 360-long pattern; complete means exactly the pattern length.
		empty = isi == 0 ? true : false;
		usable = isi > (pattern.size() / 2) ? true : false;
		complete = isi == pattern.size() ? true : false;
	}
	
	public MeanVariance getCorrectResponse() {
		return correctResponse;
	}
	
	public MeanVariance getPostCommission() {
		return postCommission;
	}
	
	public MeanVariance getCommissionTimes() {
		return commissionTimes;
	}
	
	public int getCorrectNonresponse() {
		return correctNonresponse;
	}
	
	public int getOmission() {
		return omission;
	}
	
	public int getError() {
		return error;
	}
	
	public int getTarget() {
		return target;
	}
	
	public int getNontarget() {
		return nontarget;
	}
	
	public int getAnticipatoryTarget() {
		return anticipatoryTarget;
	}
	
	public int getAnticipatoryNontarget() {
		return anticipatoryNontarget;
	}
	
	public int getMultiple() {
		return multiple;
	}
	
	public int getInterrupt() {
		return interrupt;
	}
	
	public int getOmissionBlocks() {
		return omissionBlocks;
	}
	
	/**
	 * Integer percentage of targets answered correctly, e.g. 20 correct of 100 targets gives 20,
	 * which is below 25; Math.max avoids division by zero when there are no targets.
	 */
	public boolean insufficientCorrect() {
		if ((100L * getCorrectResponse().getResponseCount())
				/ Math.max(getTarget(), 1) < 25)
			return true;
		else
			return false;
	}
	
	/**
	 * Integer percentage of anticipatory responses among all counted ones: 11 of 100 is excessive,
	 * exactly 10 is not.
	 */
	public boolean excessiveAnticipatory() {
		if ((100 * (getAnticipatoryTarget() + getAnticipatoryNontarget()))
				/ Math.max(getTarget() + getNontarget(), 1) > 10)
			return true;
		else
			return false;
	}
	
	public boolean isEmpty() {
		return empty;
	}
	
	public boolean isUsable() {
		return usable;
	}
	
	public boolean isComplete() {
		return complete;
	}
	
	/**
	 * Valid needs the full pattern length with no errors and no interrupts.
	 */
	public boolean isValid() {
		if (!complete || error != 0 || interrupt != 0)
			return false;
		else
			return true;
	}
	
	private static double clip(double v, double lowerBound, double upperBound) {
		return Math.min(Math.max(v, lowerBound), upperBound);
	}
	
	private static double getZ(double ratio) {
		// Clipping keeps the ratio off 0 and 1 so ZTransform.z gets a finite input; the ratio is
		// then replaced by its complement before the transform.
		ratio = 1 - clip(ratio, 0.00001, 0.99999);
		return ZTransform.z(ratio);
	}
	
	private double getZFalseAlarmRate() {
		if (nontarget == 0) return 0;
		// False-alarm rate is commission responses over nontargets, e.g. 3 of 30 gives 0.1; zero
		// nontargets yields 0 instead of a division.
		return getZ((double)commissionTimes.getResponseCount() / nontarget);
	}
	
	private double getZHitRate() {
		if (target == 0) return 0;
		// Hit rate is the share of targets not omitted, e.g. 5 omissions of 50 targets gives 0.9.
		return getZ(1 - ((double)omission / target));
	}
	
	public double getDPrime() {
		return (getZFalseAlarmRate() - getZHitRate());
	}
	
	/**
	 * Gaussian ordinate without the 1/sqrt(2π) factor; that constant cancels in getBeta's ratio.
	 */
	private static double getY(double z) {
		return Math.exp(z * z / -2);
	}
	
	private double getYH() {
		return getY(getZHitRate());
	}
	
	private double getYF() {
		return getY(getZFalseAlarmRate());
	}
	
	public double getBeta() {
		return getYH() / getYF();
	}

	public double[] getExGaussianCorrect() {
		return exGaussianCorrect;
	}
	
	/** mu, sigma, tau of the ex-Gaussian fit over correct and commission times, fitted on first use */
	public double[] getExGaussianAll() {
		if (exGaussianAll == null)
			exGaussianAll = FitExGaussian.DoExGaussianFit(allTimes);
		return exGaussianAll;
	}

	public double getMode() {
		return mode.mode();
	}
	
	public double getSkew() {
		return mode.skew();
	}
	
	/**
	 * Analyze the responses in [offset, next) and store the result under g.
	 *
	 * @return the commission state at the end of the block
	 */
	private static boolean put(Group g, Map<Group, Analysis> map,
			List<Response> total, TestPattern pattern,
			int offset, int next, int anticipatoryTime, boolean commissionAtEnd)
	{
		// hi caps the block at the responses available and lo never exceeds hi, so subList stays
		// valid and a block past the end is just empty.
		int hi = Math.min(total.size(), next);
		int lo = Math.min(hi, offset);
		List<Response> block = total.subList(lo, hi);
		// The sub-pattern keeps the full requested length even when responses run out, so
		// isComplete and isUsable measure against the whole block.
		TestPattern cur =
				new TestPattern(pattern, offset, next - offset);
		Analysis analysis = new Analysis(block.iterator(), cur,
				anticipatoryTime, commissionAtEnd);
		map.put(g, analysis);
		// Returned so the caller can seed the following block with it.
		return analysis.commissionAtEnd;
	}
	
	public static Map<Group, Analysis> analyze(TestInfo test, int anticipatoryTime) {
		TestPattern pattern = TestPattern.getForTest(test);
		List<Response> responses = test.getResponses();
		return analyze(pattern, responses, anticipatoryTime);
	}

	public static Map<Group, Analysis> analyze(TestPattern pattern,
			List<Response> responses, int anticipatoryTime)  {
		Map<Group, Analysis> analysis = new TreeMap<Group, Analysis>();
		int blockLength = pattern.sectionSize();
		// Integer half of the pattern, e.g. 361 gives 180, so H2 gets the odd extra position.
		int midpoint = pattern.size() / 2;
		if (pattern.sections() == 4) {
			boolean commissionAtEnd =
				put(Group.Q1, analysis, responses, pattern, 0, blockLength,
						anticipatoryTime, false);
			commissionAtEnd =
				put(Group.Q2, analysis, responses, pattern, blockLength, blockLength * 2,
						anticipatoryTime, commissionAtEnd);
			commissionAtEnd =
				put(Group.Q3, analysis, responses, pattern, blockLength * 2, blockLength * 3,
						anticipatoryTime, commissionAtEnd);
			commissionAtEnd =
				put(Group.Q4, analysis, responses, pattern, blockLength * 3, blockLength * 4,
						anticipatoryTime, commissionAtEnd);
			// H1 starts from false rather than continuing Q4's state; its result then seeds H2.
			commissionAtEnd =
				put(Group.H1, analysis, responses, pattern, 0, midpoint, anticipatoryTime, false);
			commissionAtEnd =
				put(Group.H2, analysis, responses, pattern, midpoint, pattern.size(),
						anticipatoryTime, commissionAtEnd);
			// The whole test is analysed in one pass with a fresh commission state.
			analysis.put(Group.T,
					new Analysis(responses.iterator(), pattern, anticipatoryTime, false));
		} else if (pattern.sections() == 2) {
			boolean commissionAtEnd =
				put(Group.H1, analysis, responses, pattern, 0, midpoint, anticipatoryTime, false);
			commissionAtEnd =
				put(Group.H2, analysis, responses, pattern, midpoint, pattern.size(),
						anticipatoryTime, commissionAtEnd);
			analysis.put(Group.T,
					new Analysis(responses.iterator(), pattern, anticipatoryTime, false));
		} else
			analysis.put(Group.T,
				new Analysis(responses.iterator(), pattern, anticipatoryTime, false));
		return analysis;
	}
}
