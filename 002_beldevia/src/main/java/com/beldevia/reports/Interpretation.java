/*
 * Turns per-block test analyses and normative mean/variance tables into validity ratings,
 * normality ratings and report text. The constructor first runs checkValidity over the test
 * settings and per-block counts. Only if that result is not INVALID and norms were given does it
 * run checkNorms, which z-scores each group against each norm and fills the normality map and the
 * norm and pattern note lists. Those results are computed once and then read by the getters, while
 * the API, symptom exaggeration and summary methods recompute z-scores on each call from the same
 * analysis map and norms. The static tables at the end supply the localized text each step
 * formats.
 */
package com.beldevia.reports;

import static com.beldevia.util.I18N.__;

import com.beldevia.data.Norms;
import com.beldevia.data.TestInfo;
import com.beldevia.data.TestPattern;
import com.beldevia.util.MeanVariance;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Interprets normative analysis.
 * 
 */
public class Interpretation {
	/** Overall test interpretations. */
	public static enum Normality {
		/**
		 * getNormality() keeps the worst rating by ordinal, so this order must stay NORMAL,
		 * BORDERLINE, ABNORMAL.
		 */
		NORMAL(__("NORMAL")), BORDERLINE(__("BORDERLINE")), ABNORMAL(__("NWNL"));
		public final String name;
		private Normality(String name) { this.name = name; }
		@Override public String toString() { return name; }
	}

	/** The API has four possible interpretations. */
	public static enum APIState {
		/** API indicates no attention problem present. */
		NORMAL,
		/** API indicates attention problem present. */
		NWNL,
		/** API cannot be interpreted due to non-Visual test. */
		NA_TYPE,
		/** API cannot be interpreted due to invalid data. */
		NA_DATA;
		/**
		 * Prints the constant with underscores turned into hyphens, e.g. NA_DATA becomes NA-DATA.
		 */
		@Override public String toString() { return name().replace('_', '-'); }
	}

	/** The general level of interpretation validity. */
	public static enum Validity {
		/**
		 * Ordered from least to most severe; getValidity(List) keeps the highest ordinal, so
		 * reordering changes which note decides the overall validity. The lead is a prefix for
		 * note text and is empty for VALID and INVALID.
		 */
		VALID(__("OK"), ""), NOTE(__("NOTE"), __("NOTE: ")),
		CAUTION(__("CAUTION"), __("CAUTION: ")), INVALID(__("SCORED_DATA_ONLY"), "");
		public final String name, lead;
		private Validity(String name, String lead) { this.name = name; this.lead = lead; }
		@Override public String toString() { return name; }
	}
	/** A validity notice. */
	public static class ValidityNote {
		public final Validity validity;
		public final String note;
		public ValidityNote(Validity validity, String note) { this.validity = validity; this.note = note; }
	}

	/**
	 * Appended as the last note whenever checkValidity reaches INVALID, after the specific
	 * reasons.
	 */
	static final String NOTE_INVALID = __("Only raw data summary pages are available, such as the "
			+ "Tabulated Data, Raw Data, and Response Time Histogram pages. For more information, please see the "
			+ "T.O.V.A. Clinical Manual and the T.O.V.A. User's Manual.");
	/**
	 * Added only when checkValidity produced no other note of any level.
	 */
	static final String NOTE_VALID = __("The test was completed with no interruptions or excessive errors " +
			"and administered at the appropriate time of day (6:00am - 1:00pm), matching the conditions of the " +
			"T.O.V.A. normative studies.");

	private final TestInfo test;
	/**
	 * Analyses keyed by group; the block groups and Group.T must be present for checkNorms, the
	 * API and the symptom methods, because they call methods on the looked-up value directly.
	 */
	private final Map<Group, Analysis> analysisMap;
	/**
	 * Per-norm tables of group mean and variance; may be null, in which case checkNorms is
	 * skipped, getAPI returns 0 and isUsable is false.
	 */
	private final Map<Norms, Map<Group, MeanVariance>> norms;
	/**
	 * Built once in the constructor and wrapped unmodifiable.
	 */
	private final List<ValidityNote> validityNotes;
	/**
	 * Filled only by checkNorms and ordered by Group's enum order; empty when validity is INVALID
	 * or norms are null.
	 */
	private final Map<Group, Normality> normality = new TreeMap<Group, Normality>();
	/**
	 * Both note lists are filled only by checkNorms and stay empty when it does not run.
	 */
	private final List<String> normNotes = new ArrayList<String>();
	private final List<String> patternNotes = new ArrayList<String>();

	public Interpretation(TestInfo test, Map<Norms, Map<Group, MeanVariance>> norms,
			Map<Group, Analysis> analysisMap) {
		this.test = test;
		this.norms = norms;
		this.analysisMap = analysisMap;
		this.validityNotes = Collections.unmodifiableList(checkValidity(test, analysisMap));
		// We don't have test norm data if the test is not usable
		if (getValidity(validityNotes) != Validity.INVALID && norms != null)
			checkNorms();
	}

	/**
	 * Returns null for a group absent from the map.
	 */
	public Analysis analysis(Group g) { return analysisMap.get(g); }

	/**
	 * Folds the notes to the most severe level; an empty list gives VALID, and notes at NOTE and
	 * CAUTION give CAUTION.
	 */
	static Validity getValidity(List<ValidityNote> validityNotes) {
		Validity validity = Validity.VALID;
		for (ValidityNote note : validityNotes) {
			if (validity.ordinal() < note.validity.ordinal())
				validity = note.validity;
		}
		return validity;
	}

	private static void addValidityNote(List<ValidityNote> validityNotes, Validity v, String note) {
		validityNotes.add(new ValidityNote(v, note));
	}

	static final String NOTE_INVALID_FORMAT = __("Test format {0} was used, which currently has no matching normative study.");
	static final String NOTE_INVALID_ISI = __("An inter-stimulus interval of {0} ms was used, which currently has no matching normative study.");
	static final String NOTE_INVALID_ONTIME = __("A stimulus on time of {0} ms was used, which currently has no matching normative study.");
	static final String NOTE_INVALID_OFFTIME = __("A stimulus off time of {0} ms was used, which currently has no matching normative study.");
	static final String NOTE_INVALID_FORMAT_YOUNG = __("There is currently no matching normative study using Test Format 1 (standard 21.6 minute test format) on subjects less than 5.5 years old.");
	static final String NOTE_INVALID_FORMAT_OLD = __("There is currently no matching normative study using Test Format 6 (11-minute test format) on subjects aged 5.5 years or older.");
	static final String NOTE_INVALID_FORMAT_AUDIO = __("There is currently no matching normative study using Test Format 6 (11-minute test format) with the Auditory T.O.V.A. test.");
	static final String NOTE_INVALID_NONE_USABLE = __("There was a lack of usable test data (only {0} usable trials out of {1}).");
	static final String REASON_INTERRUPT = __("a user interrupt");
	static final String REASON_ERROR = __("a hardware error");
	static final String NOTE_CAUTION_STOPPED = __("This test was stopped in quarter {0} " +
			"because of {1}. Although the data prior to the interruption are valid, the partial data in " +
			"{0} must be interpreted with caution.");
	/**
	 * The choice pattern gives "quarter" for a count of 1 and "quarters" for 2 or more; {1} is the
	 * comma-joined block list.
	 */
	static final String NOTE_CAUTION_INTERRUPTED = __("This test was interrupted in " +
			"quarter{0,choice,1#|2#s} {1} because of {2}. Although the data prior to the interruption are valid, all data " +
			"after the interruption in {1} must be interpreted with caution.");
	/**
	 * The {0,time,short} element prints only the time of the test date, in the default locale's
	 * short style.
	 */
	static final String NOTE_CAUTION_TIME = __("This T.O.V.A. was administered at {0,time,short}, " +
			"which does not conform to the conditions of the T.O.V.A. normative studies. Given the sensitivity of the " +
			"T.O.V.A., diurnal effects may have impacted performance. Since the T.O.V.A. normative studies were " +
			"conducted between 6:00am and 1:00pm, we recommend re-administering the T.O.V.A. during these hours. If " +
			"this is not feasible, future T.O.V.A. administrations for this subject should be performed during the same " +
			"general time period as this test.");
	static final String NOTE_CAUTION_AUDITORY_AGE = __("Since the analysis of this protocol " +
			"utilizes the norms for 29-year-olds, these results must be interpreted cautiously. Preliminary data " +
			"indicate that auditory T.O.V.A. performance does not significantly vary between the ages of 29 and 60.");
	static final String NOTE_WARN_FORMAT_OLD = __("This subject's age is outside the recommended " +
			"range for Test Format 6 (11-minute test format) T.O.V.A. sessions.");
	static final String NOTE_WARN_CORRECT = __("There are less than 25% correct responses in " +
			"quarter{0,choice,1#|2#s} {1}. This is an unusual pattern of performance, which will unpredictably " +
			"affect the calculation of the standard scores.");
	static final String NOTE_WARN_ANTICIPATORY = __("There are more than 10% anticipatory errors " +
			"in quarter{0,choice,1#|2#s} {1}. This unusually high number of anticipatory errors will impact the " +
			"standard scores for omissions and commissions.");
	static final String NOTE_PATTERNS = __(" For more information, please see the Response Patterns page.");

	/** Compute the validity and notes of a test.
	 * @param test The test to check, with associated session and user info.
	 * @param analysisMap The test analysis 
	 * @return A list of validity notices.
	 */
	static List<ValidityNote> checkValidity(TestInfo test, Map<Group,Analysis> analysisMap) {
		// Notes accumulate in the order of the checks below.
		List<ValidityNote> validityNotes = new ArrayList<ValidityNote>();
		// No reference to the response patterns for screening tests
		final String notePatterns = test.isScreening() ? "" : NOTE_PATTERNS;

		// No matching norms
		if (test.getFormat() != 1 && test.getFormat() != 6)
			addValidityNote(validityNotes, Validity.INVALID, MessageFormat.format(NOTE_INVALID_FORMAT, test.getFormat()));
		// Each mismatched timing setting adds its own INVALID note, so a test with several wrong
		// settings lists each one.
		if (test.getIsi() != 2000)
			addValidityNote(validityNotes, Validity.INVALID, MessageFormat.format(NOTE_INVALID_ISI, test.getIsi()));
		if (test.getOnTime() != 200)
			addValidityNote(validityNotes, Validity.INVALID, MessageFormat.format(NOTE_INVALID_ONTIME, test.getOnTime()));
		if (test.getOffTime() != 300)
			addValidityNote(validityNotes, Validity.INVALID, MessageFormat.format(NOTE_INVALID_OFFTIME, test.getOffTime()));
		// Age is compared as decimal years: format 1 below 5.5 is rejected, and format 6 at 5.5 or
		// over is handled next.
		if (test.getFormat() == 1 && test.getAge() < 5.5)
			addValidityNote(validityNotes, Validity.INVALID, NOTE_INVALID_FORMAT_YOUNG);
		if (test.getFormat() == 6 && test.getAge() >= 5.5) {
			// Format 6 with age from 5.5 to 5.75 and a version string starting with "7" is only a
			// CAUTION; any older age or other version is INVALID. E.g. age 5.6 on such a version
			// gives CAUTION, age 6.0 gives INVALID.
			if (test.getAge() <= 5.75 && test.getVersion().startsWith("7"))
				addValidityNote(validityNotes, Validity.CAUTION, NOTE_WARN_FORMAT_OLD + notePatterns);
			else
				addValidityNote(validityNotes, Validity.INVALID, NOTE_INVALID_FORMAT_OLD);
		}
		// Format 6 is also rejected for non-visual tests, independently of the age checks, so both
		// notes can appear.
		if (test.getFormat() == 6 && !test.isVisual())
			addValidityNote(validityNotes, Validity.INVALID, NOTE_INVALID_FORMAT_AUDIO);

		// Get relative analysis data
		final TestPattern pattern = TestPattern.getForTest(test);
		// Four sections map to Q1 through Q4, any other count to H1 through H2; EnumSet.range
		// follows Group's declaration order.
		final EnumSet<Group> blocks = pattern.sections() == 4 ? EnumSet.range(Group.Q1, Group.Q4) : EnumSet.range(Group.H1, Group.H2);
		// usableIsis sums the trials of every block not skipped, while usableQs counts only blocks
		// holding at least half a section.
		int usableIsis = 0;
		int usableQs = 0;
		boolean missingData = false;
		Set<Group> badQs = EnumSet.noneOf(Group.class);
		Set<Group> badCRs = EnumSet.noneOf(Group.class);
		Set<Group> badANTs = EnumSet.noneOf(Group.class);
		// Holds the reason from the last block with an interrupt or error; within one block an
		// error overrides an interrupt because it is checked second.
		String reason = null;
		for (Group block : blocks) {
			final Analysis a = analysisMap.get(block);
			final int numIsis = a.getTarget() + a.getNontarget();
			// Elide an excessive number of ISIs, which should not happen
			if (numIsis > pattern.sectionSize())
				continue;
			if (a.getInterrupt() > 0) {
				reason = REASON_INTERRUPT;
				badQs.add(block);
			}
			if (a.getError() > 0) {
				reason = REASON_ERROR;
				badQs.add(block);
			}
			// A block skipped for having too many trials adds nothing here and does not set
			// missingData.
			usableIsis += numIsis;
			if (numIsis != pattern.sectionSize())
				missingData = true;
			// Integer half: with a section size of 100, a block of 49 trials still counts toward
			// usableIsis and missingData, but is not a usable block and is not checked for correct
			// or anticipatory responses.
			if (numIsis < (pattern.sectionSize() / 2))
				continue;
			++usableQs;
			if (a.insufficientCorrect())
				badCRs.add(block);
			if (a.excessiveAnticipatory())
				badANTs.add(block);
		}
		// If no block reached half size the test is INVALID, reporting total usable trials against
		// the full pattern size.
		if (usableQs == 0)
			addValidityNote(validityNotes, Validity.INVALID, MessageFormat.format(NOTE_INVALID_NONE_USABLE, usableIsis, pattern.size()));

		// Any INVALID note, from the settings or the usable-data check, ends the checks here after
		// appending the general NOTE_INVALID text.
		if (getValidity(validityNotes) == Validity.INVALID) {
			addValidityNote(validityNotes, Validity.INVALID, NOTE_INVALID);
			// Don't continue with CAUTION or suggested NOTEs
			return validityNotes;
		}

		// missingData picks the wording: if any block was short the test is described as stopped,
		// otherwise as interrupted. Both wordings are recorded at NOTE level.
		if (reason != null && !badQs.isEmpty()) {
			String qs = join(", ", badQs);
			if (missingData)
				addValidityNote(validityNotes, Validity.NOTE, MessageFormat.format(NOTE_CAUTION_STOPPED, qs, reason));
			else
				addValidityNote(validityNotes, Validity.NOTE, 
						MessageFormat.format(NOTE_CAUTION_INTERRUPTED, badQs.size(), qs, reason));
		}
		// Only the hour is checked, so times before 6:00 and from 13:00 on are flagged; 12:59
		// passes and 13:00 does not.
		final int hour = test.getDate().get(Calendar.HOUR_OF_DAY);
		if (hour < 6 || hour >= 13)
			addValidityNote(validityNotes, Validity.NOTE, MessageFormat.format(NOTE_CAUTION_TIME, test.getDate().getTime()) + notePatterns);
		// Non-visual, non-screening tests of subjects aged 29.5 or more get a NOTE.
		if (!test.isVisual() && test.getAge() >= 29.5 && !test.isScreening())
			addValidityNote(validityNotes, Validity.NOTE, NOTE_CAUTION_AUDITORY_AGE);

		// VALID (but note) cases
		if (!badCRs.isEmpty())
			addValidityNote(validityNotes, Validity.VALID, MessageFormat.format(NOTE_WARN_CORRECT, badCRs.size(), join(", ", badCRs)) + notePatterns);
		// These two warnings are recorded at VALID level, so they do not raise the overall
		// validity, but they do keep the default NOTE_VALID text from being added.
		if (!badANTs.isEmpty())
			addValidityNote(validityNotes, Validity.VALID, MessageFormat.format(NOTE_WARN_ANTICIPATORY, badANTs.size(), join(", ", badANTs)));

		// NOTE_VALID is added only when no check produced a note of any level.
		if (validityNotes.isEmpty())
			addValidityNote(validityNotes, Validity.VALID, NOTE_VALID);
		return validityNotes;
	}
	
	/**
	 * Requires norms to be non-null and to hold a table for n; otherwise the lookup throws
	 * NullPointerException.
	 */
	public MeanVariance groupNorm(Group g, Norms n) {
		return norms.get(n).get(g);
	}

	/** Find the standard score given a computed score and a group mean-variance. */
	public int standardScore(Group g, Norms n) {
		// A group missing from the analysis map scores 0 instead of failing. Otherwise z is scaled
		// to mean 100 and spread 15: z = -1.333 gives 100 + round(-19.995) = 80, and z = 1 gives
		// 115.
		if (!analysisMap.containsKey(g)) return 0;
		return 100 + (int)Math.round(15.0 * zscore(n, g));
	}

	/**
	 * Computes (norm mean - observed value) / norm stddev, so for most norms a value above the
	 * mean moves z toward abnormal. DPRIME is flipped so a higher value gives a positive z. E.g.
	 * mean 10, stddev 3, observed 13 gives z = -1.0, or +1.0 for DPRIME.
	 */
	private double zscore(Norms n, Group g) { 
		Analysis a = analysis(g);
		MeanVariance norm = groupNorm(g, n);
		final int sign = (n == Norms.DPRIME) ? -1 : 1;
		return sign * (norm.getMean() - n.getValue(a)) / norm.getStddev(); 
	}
	
	/**
	 * The abnormal end is inclusive, so z = -1.333 is abnormal. The borderline band lies strictly
	 * between -1.333 and -1.0, so z = -1.0 itself counts as normal.
	 */
	public static boolean isAbnormal(double zscore) {
		return zscore <= D2_GROUP_ABN_Z; 
	}
	public static boolean isBorderline(double zscore) {
		return zscore < D2_GROUP_BDL_Z && !isAbnormal(zscore);
	}

	private static final double D2_GROUP_BDL_Z = -1.0;
	private static final double D2_GROUP_ABN_Z = -1.333;

	/**
	 * True when every set is empty, and also when the map has no entries.
	 */
	private <V>boolean allEmpty(Map<?,Set<V>> map) {
		for (Set<V> set : map.values())
			if (!set.isEmpty()) return false;
		return true;
	}

	/**
	 * Compute the normality and notes of a test.
	 */
	void checkNorms() { 
		// Abnormal: z-score of -1.333 or below
		// Borderline: z-score below -1 but above -1.333
		//Normal: -1 s.d. or better
		//Superior: +1 s.d. or more above normal sample
		final EnumSet<Group> blocks, all;
		// Format 1 rates every Group constant and format 6 only H1 through T in declaration order;
		// any other format leaves normality and the note lists empty.
		if (test.getFormat() == 1) {
			blocks = EnumSet.range(Group.Q1, Group.Q4);
			all = EnumSet.allOf(Group.class);
		} else if (test.getFormat() == 6) {
			blocks = EnumSet.range(Group.H1, Group.H2);
			all = EnumSet.range(Group.H1, Group.T);
		} else
			return;

		// Per-norm sets of groups by band, where superb is a subset of normal holding z >= 1. Only
		// the four norms keyed in normalityPhraseNotes are rated.
		Map<Norms, Set<Group>> borderline = new EnumMap<Norms, Set<Group>>(Norms.class);
		Map<Norms, Set<Group>> abnormal = new EnumMap<Norms, Set<Group>>(Norms.class);
		Map<Norms, Set<Group>> normal = new EnumMap<Norms, Set<Group>>(Norms.class);
		Map<Norms, Set<Group>> superb = new EnumMap<Norms, Set<Group>>(Norms.class);
		for (Norms n : normalityPhraseNotes.keySet()) {
			borderline.put(n, EnumSet.noneOf(Group.class));
			abnormal.put(n, EnumSet.noneOf(Group.class));
			normal.put(n, EnumSet.noneOf(Group.class));
			superb.put(n, EnumSet.noneOf(Group.class));
		}
		Set<Group> antQs = EnumSet.noneOf(Group.class);
		Set<Group> mQs = EnumSet.noneOf(Group.class);
		// Each group's rating is the worst across the four norms. It only moves toward ABNORMAL,
		// so a later normal z cannot undo an earlier abnormal one.
		for (Group block : all) {
			Normality n = Normality.NORMAL;
			for (Norms norm : normalityPhraseNotes.keySet()) {
				double z = zscore(norm, block);
				if (isAbnormal(z)) {
					abnormal.get(norm).add(block);
					if (n != Normality.ABNORMAL)
						n = Normality.ABNORMAL;
				} else if (isBorderline(z)) {
					borderline.get(norm).add(block);
					if (n == Normality.NORMAL)
						n = Normality.BORDERLINE;
				} else {
					normal.get(norm).add(block);
					if (z >= 1.0)
						superb.get(norm).add(block);
				}
			}
			normality.put(block, n);
			// Anticipatory and multiple-response flags are collected for every rated group, not
			// just blocks, so totals or halves can appear in the notes. Multiple responses use an
			// integer percent of targets with a divisor of at least 1: 4 of 36 gives 400/36 = 11
			// and is flagged, while 3 of 36 gives 8 and is not.
			Analysis a = analysis(block);
			if (a.excessiveAnticipatory())
				antQs.add(block);
			// A 10% threshold for multiple responses
			if (100 * a.getMultiple() / Math.max(a.getTarget(),1) > 10)
				mQs.add(block);
		}
		// The headline note follows the worst band found for any norm and group. Only an
		// all-normal result adds the second normal note, with the extra sentence appended for
		// visual tests.
		if (!allEmpty(abnormal))
			normNotes.add(NOTE_ABNORMAL);
		else if (!allEmpty(borderline))
			normNotes.add(NOTE_BORDERLINE);
		else {
			normNotes.add(NOTE_NORMAL);
			normNotes.add(NOTE_NORMAL2 + (test.isVisual() ? NOTE_NORMAL2_VISUAL : ""));
		}

		// Builds one paragraph from per-norm phrases such as "borderline in A and abnormal in B",
		// in Norms enum order. Each template starts with a space, which trim removes from the
		// front before the paragraph is stored.
		String paragraph = "";
		for (Map.Entry<Norms, String> entry : normalityPhraseNotes.entrySet()) {
			final Norms norm = entry.getKey();
			final Set<Group> bQs = borderline.get(norm);
			final Set<Group> aQs = abnormal.get(norm);
			String phrase = "";
			if (!bQs.isEmpty()) {
				phrase = "borderline in " + join(", ", bQs);
				if (!aQs.isEmpty())
					phrase += " and ";
			}
			if (!aQs.isEmpty())
				phrase += "abnormal in " + join(", ", aQs);
			
			if (!phrase.isEmpty())
				paragraph += MessageFormat.format(entry.getValue(), phrase);
		}
		if (!antQs.isEmpty())
			paragraph += MessageFormat.format(NOTE_ANTICIPATORY, join(", ", antQs));
		if (!mQs.isEmpty())
			paragraph += MessageFormat.format(NOTE_MULTIPLE, join(", ", mQs));
		if (paragraph.length() > 0)
			normNotes.add(paragraph.trim());
		
		// Age under 12.5 counts as a child, which changes both the adult-errors note and which
		// norms decide a normal quarter below.
		final boolean child = test.getAge() < 12.5;
		final Analysis total = analysis(Group.T);
		// For non-children, flags results where an abnormal commission or omission rating in any
		// group comes with fewer than five such errors in the total.
		if (!child && 
				((!abnormal.get(Norms.COMMISSION).isEmpty() && total.getCommissionTimes().getResponseCount() < 5)
				||
				(!abnormal.get(Norms.OMISSION).isEmpty() && total.getOmission() < 5))
				)
			normNotes.add(NOTE_ADULT_ERRORS);
		
		// abnormalQuarters starts as all blocks and drops those normal on variability and response
		// time, and also on commission and omission for children. The remaining set is looked up
		// as a whole in quarterPatterns.
		final Set<Group> abnormalQuarters = EnumSet.copyOf(blocks);
		final Set<Group> normalQuarters = EnumSet.copyOf(normal.get(Norms.VARIABILITY));
		normalQuarters.retainAll(normal.get(Norms.RESPONSE));
		if (child) {
			normalQuarters.retainAll(normal.get(Norms.COMMISSION));
			normalQuarters.retainAll(normal.get(Norms.OMISSION));
		}
		abnormalQuarters.removeAll(normalQuarters);
		// The keys hold only Q groups, so format 6 blocks never match. A single remaining block
		// also adds the distraction note, in either format.
		if (quarterPatterns.containsKey(abnormalQuarters))
			patternNotes.add(quarterPatterns.get(abnormalQuarters));
		if (abnormalQuarters.size() == 1)
			patternNotes.add(NOTE_DISTRACTION);

		// Groups with a response-time z of 1 or more whose commission rating is borderline or
		// abnormal. Unlike the quarter checks this is not limited to blocks, so H or T groups can
		// be listed.
		Set<Group> quickQs = EnumSet.copyOf(superb.get(Norms.RESPONSE));
		quickQs.removeAll(normal.get(Norms.COMMISSION));
		if (!quickQs.isEmpty())
			patternNotes.add(MessageFormat.format(NOTE_QUICK, join(", ", quickQs)));

		// The reverse case: commission z of 1 or more with response time not normal. It is skipped
		// when the set is exactly the blocks and nothing else.
		Set<Group> safeQs = EnumSet.copyOf(superb.get(Norms.COMMISSION));
		safeQs.removeAll(normal.get(Norms.RESPONSE));
		if (!safeQs.isEmpty() && !safeQs.equals(blocks))
			patternNotes.add(MessageFormat.format(NOTE_SAFE, join(", ", safeQs)));

		// Blocks normal on variability, commission and omission but not on response time. Only a
		// set of four triggers the note, which needs format 1's four quarters.
		final Set<Group> slowQuarters = EnumSet.copyOf(normal.get(Norms.VARIABILITY));
		slowQuarters.retainAll(blocks);
		slowQuarters.retainAll(normal.get(Norms.COMMISSION));
		slowQuarters.retainAll(normal.get(Norms.OMISSION));
		slowQuarters.removeAll(normal.get(Norms.RESPONSE));
		if (slowQuarters.size() == 4)
			patternNotes.add(NOTE_SLUGGISH);

		// The episode count comes from the total analysis; the choice pattern picks the singular
		// text for 1 and the plural with the count for 2 or more.
		int ob = total.getOmissionBlocks();
		if (ob > 0)
			patternNotes.add(MessageFormat.format(NOTE_OMISSION_BLOCKS, ob));

		// Keeps patternNotes non-empty whenever checkNorms has run.
		if (patternNotes.isEmpty())
			patternNotes.add(NOTE_NO_PATTERNS);
	}

	public Validity getValidity() { return getValidity(validityNotes); }

	/**
	 * Returns the unmodifiable list built in the constructor.
	 */
	public List<ValidityNote> getValidityNotes() { return validityNotes; }
	
	/**
	 * Null for a group that checkNorms did not rate.
	 */
	public Normality getNormality(Group g) { return normality.get(g); }

	/**
	 * Worst rating across the rated groups by ordinal; NORMAL when checkNorms did not run or rated
	 * nothing.
	 */
	public Normality getNormality() {
		Normality n = Normality.NORMAL;
		for (Normality gn : normality.values())
			if (gn.ordinal() > n.ordinal())
				n = gn;
		return n;
	}

	/**
	 * Returns the internal list itself; it is empty when checkNorms did not run.
	 */
	public List<String> getNormNotes() { return normNotes; }

	/**
	 * The three API terms each use a different norm and group: response time in H1, DPRIME in H2
	 * and variability in the total.
	 */
	public double getAPI_H1() {
		return zscore(Norms.RESPONSE, Group.H1);
	}
	public double getAPI_H2() {
		return zscore(Norms.DPRIME, Group.H2);
	}
	public double getAPI_T() {
		return zscore(Norms.VARIABILITY, Group.T);
	}
	/** In units of standard deviation. */
	public double getAPI() {
		// Missing norms or an unusable half give 0.0, which matchesADHD treats as not below zero.
		// Otherwise the index is the sum of the three z-scores plus 1.8, so -1.0, -0.5 and -0.5
		// give -0.2, which is below zero.
		if (norms == null || !analysis(Group.H1).isUsable() || !analysis(Group.H2).isUsable())
			return 0.0; // Not relevant, results in APIState of NA-DATA
		return getAPI_H1() + getAPI_H2() + getAPI_T() + 1.8;
	}

	public APIState getAPIState() {
		// Missing data is checked before test type, so an unusable auditory test reports NA_DATA,
		// not NA_TYPE.
		if (norms == null || !analysis(Group.H1).isUsable() || !analysis(Group.H2).isUsable())
			return APIState.NA_DATA;
		if (!test.isVisual())
			return APIState.NA_TYPE;
		return matchesADHD() ? APIState.NWNL : APIState.NORMAL;
	}

	public boolean matchesADHD() { return getAPI() < 0.0; }

	/** False if any group has insufficient correct or excessive anticipatory responses. */
	public boolean getMaxResponseValidity() {
		// Checks every analysis in the map, not only the blocks.
		for (Analysis a : analysisMap.values())
			if (a.insufficientCorrect() || a.excessiveAnticipatory())
				return false;
		return true;
	}

	/** Response validity, false for abnormal or NWNL results. */
	public boolean getFinalResponseValidity() {
		// Fails on an overall ABNORMAL rating or an NWNL API before looking at the per-group
		// response flags.
		if (getNormality() == Normality.ABNORMAL)
			return false;
		if (getAPIState() == APIState.NWNL)
			return false;
		return getMaxResponseValidity();
	}

	public boolean hasExcessiveErrors() {
		// The cutoff matches a standard score of 45, since 100 + 15 × -3.6667 is about 45. The
		// comparison is strict, so a z exactly at the cutoff is not excessive.
		if (zscore(Norms.COMMISSION, Group.T) < -3.6666666666666665) return true;
		if (zscore(Norms.OMISSION, Group.T) < -3.6666666666666665) return true;
		return false;
	}
	/**
	 * Reports both total standard scores whichever one crossed the cutoff.
	 */
	public String getExcessiveErrorsNote() {
		StringBuilder sb = new StringBuilder();
		sb.append("Either total omission (");
		sb.append(standardScore(Group.T, Norms.OMISSION));
		sb.append(") or commission errors (");
		sb.append(standardScore(Group.T, Norms.COMMISSION));
		sb.append(") less than 45 SS");
		return sb.toString();
	}
	public boolean hasExcessiveVariability() {
		// Uses the total correct-response standard deviation in ms; 180.0 itself counts as
		// excessive.
		if (analysis(Group.T).getCorrectResponse().getStddev() >= 180.0) return true;
		return false;
	}
	public String getExcessiveVariabilityNote() {
		StringBuilder sb = new StringBuilder();
		sb.append("Total response time variability (");
		sb.append(timeFormat.format(analysis(Group.T).getCorrectResponse().getStddev()));
		sb.append(" ms) greater than 180 ms");
		return sb.toString();
	}
	public boolean hasFastPostCommission() {
		Analysis frequent = analysis(Group.H2);
		// Needs at least seven post-commission responses in H2. It is then fast when their mean is
		// at or below the correct-response mean.
		if (frequent.getPostCommission().getResponseCount() <= 6) return false;
		if (frequent.getPostCommission().getMean() <= frequent.getCorrectResponse().getMean())
			return true;
		return false;
	}
	public String getFastPostCommissionNote() {
		Analysis frequent = analysis(Group.H2);
		// Uses the same count guard as hasFastPostCommission, so the note says when that check was
		// skipped.
		if (frequent.getPostCommission().getResponseCount() <= 6)
			return "Not enough post-commission responses";
		StringBuilder sb = new StringBuilder();
		sb.append("Frequent half response time (");
		sb.append(timeFormat.format(frequent.getCorrectResponse().getMean()));
		sb.append(" ms) greater than post-commission response time (");
		sb.append(timeFormat.format(frequent.getPostCommission().getMean()));
		sb.append(" ms)");
		return sb.toString();
	}
	public boolean hasSlowCommission() {
		Analysis frequent = analysis(Group.H2);
		// The same seven-response minimum applies to commission responses in H2. They are slow
		// when their mean is at or above the correct-response mean.
		if (frequent.getCommissionTimes().getResponseCount() <= 6) return false;
		if (frequent.getCommissionTimes().getMean() >= frequent.getCorrectResponse().getMean())
			return true;
		return false;
	}
	public String getSlowCommissionNote() {
		Analysis frequent = analysis(Group.H2);
		if (frequent.getCommissionTimes().getResponseCount() <= 6)
			return "Not enough commission error responses";
		StringBuilder sb = new StringBuilder();
		sb.append("Frequent half commission error response time (");
		sb.append(timeFormat.format(frequent.getCommissionTimes().getMean()));
		sb.append(" ms) greater than response time (");
		sb.append(timeFormat.format(frequent.getCorrectResponse().getMean()));
		sb.append(" ms)");
		return sb.toString();
	}
	public int getSymptomExaggerationIndex() {
		// Counts how many of the four indicators fire, from 0 to 4.
		return (hasExcessiveErrors() ? 1 : 0) + (hasExcessiveVariability() ? 1 : 0)
			 + (hasFastPostCommission() ? 1 : 0) + (hasSlowCommission() ? 1 : 0);
	}
	public String getSymptomExaggeration() {
		// Gates are checked in order: non-visual, age under 17, then an overall rating other than
		// ABNORMAL or an API not below zero. Past the gates, an index of 4, 3 or 2 maps to a level
		// and 0 or 1 to OK.
		if (!test.isVisual())
			return "NA-AUDITORY";
		if (test.getAge() < 17)
			return "NA-AGE";
		if (getNormality() != Normality.ABNORMAL || !matchesADHD())
			return "NA-NORMAL";
		switch (getSymptomExaggerationIndex()) {
				case 4: return "WARNING";
				case 3: return "CAUTION";
				case 2: return "NOTE";
				default: return "OK";
		}
	}
	public String getSymptomExaggerationNote() {
		// Follows the same gate order and index cases as getSymptomExaggeration, so the label and
		// the text stay paired.
		if (!test.isVisual())
			return "The Symptom Exaggeration Index is not yet available for the Auditory T.O.V.A. test.";
		if (test.getAge() < 17)
			return "The Symptom Exaggeration Index is applicable only to ages 17 or above.";
		if (getNormality() != Normality.ABNORMAL || !matchesADHD())
			return "The Symptom Exaggeration Index is applicable only to outcomes that are significantly outside of normal limits.";
		switch (getSymptomExaggerationIndex()) {
				case 4: return "WARNING: Based on the subject's pattern of performance, there is very strong evidence of symptom exaggeration. If the potential exists for secondary gain, a deliberate effort to exaggerate symptoms should be considered.";
				case 3: return "CAUTION: Based on the subject's pattern of performance, there is strong evidence of possible symptom exaggeration. If the potential exists for secondary gain, a deliberate effort to exaggerate symptoms should be considered.";
				case 2: return "CAUTION: Based on the subject's pattern of performance, there is some evidence of possible symptom exaggeration. If the potential exists for secondary gain, a deliberate effort to exaggerate symptoms should be considered.";
				default: return "Based on the subject's pattern of performance, there is no evidence of symptom exaggeration.";
		}
	}

	public List<String> getPatternNotes() {
		return patternNotes;
	}

	/**
	 * NOTE has no break and falls into the VALID case with the extra sentence held in end. VALID
	 * always returns there because all three Normality values are handled. CAUTION ignores end and
	 * uses the screening text only for borderline, and INVALID reaches the final return.
	 */
	public String getSummary() {
		String end = "";
		switch (getValidity()) {
			case NOTE: end = " However, please see the Session and Response Validity section below.";
			case VALID: {
				if (test.isScreening()) {
					// Screening collapses to two outcomes: any non-normal rating or an API below
					// zero gives the abnormal text.
					if (getNormality() != Normality.NORMAL || matchesADHD())
						return SCREENING_ABNORMAL + end;
					return SCREENING_NORMAL + end;
				} else {
					switch (getNormality()) {
						// For full tests, an API below zero picks the attention-pattern variant of
						// each normality text.
						case NORMAL: return (matchesADHD() ? SUMMARY_ATTENTION : SUMMARY_NORMAL) + end;
						case BORDERLINE: return (matchesADHD() ? SUMMARY_BORDERLINE_ATT : SUMMARY_BORDERLINE) + end;
						case ABNORMAL: return (matchesADHD() ? SUMMARY_ADHD : SUMMARY_ABNORMAL) + end;
					}
				}
			}
			case CAUTION: switch(getNormality()) {
				case NORMAL: return SUMMARY_CAUTION_NORMAL;
				case BORDERLINE: return test.isScreening() ? SCREENING_BORDERLINE : SUMMARY_CAUTION_BORDER;
				case ABNORMAL: return SUMMARY_CAUTION;
			}
		}
		return SUMMARY_INVALID;
	}

	/**
	 * Keyed by the set of blocks outside normal limits. Set equality lets any set with the same
	 * members find its entry, and combinations not listed, including the empty set and all four
	 * quarters, add no note.
	 */
	private static final Map<Set<Group>, String> quarterPatterns;
	static {
		Map<Set<Group>, String> map = new HashMap<Set<Group>, String>();
		map.put(EnumSet.of(Group.Q1), __("Only Quarter 1 is not within normal limits. In some cases, this represents difficulty adjusting to test conditions and may not be indicative of an attention problem."));
		map.put(EnumSet.of(Group.Q2), __("Only Quarter 2 is not within normal limits. This may represent difficulty maintaining performance during conditions of low arousal."));
		map.put(EnumSet.of(Group.Q3), __("Only Quarter 3 is not within normal limits. This may represent difficulty adapting to changing task conditions."));
		map.put(EnumSet.of(Group.Q4), __("Only Quarter 4 is not within normal limits. This may represent difficulty maintaining performance during conditions of high arousal, or, a general decline in performance after 15 minutes of a task."));
		map.put(EnumSet.of(Group.Q1, Group.Q2), __("Only Half 1 (infrequent stimuli) is not within normal limits and may represent poor task performance under conditions of low arousal."));
		map.put(EnumSet.of(Group.Q3, Group.Q4), __("Only Half 2 (frequent stimuli) is not within normal limits and may represent poor task performance under conditions of high arousal."));
		map.put(EnumSet.of(Group.Q1, Group.Q3), __("Only Quarter 1 and Quarter 3 are not within normal limits and may represent poor task performance under both low and high arousal, novel conditions."));
		map.put(EnumSet.of(Group.Q2, Group.Q4), __("Only Quarter 2 and Quarter 4 are not within normal limits and may represent a general decline in performance after about 5 minutes of a task under both low and high arousal conditions."));
		map.put(EnumSet.of(Group.Q2, Group.Q3, Group.Q4), __("Only Quarter 1 is within normal limits. This may represent a limited span of attention (i.e., about 5 minutes), regardless of arousal condition."));
		map.put(EnumSet.of(Group.Q1, Group.Q3, Group.Q4), __("Only Quarter 2 is within normal limits. This may represent slow adaptation under conditions of low arousal, with decline in performance under conditions of high arousal."));
		map.put(EnumSet.of(Group.Q1, Group.Q2, Group.Q4), __("Only Quarter 3 is within normal limits. This may represent poor adaptation under conditions of low arousal and a positive, but only brief (about 5 minutes), response to increased arousal."));
		quarterPatterns = Collections.unmodifiableMap(map);
	}

	static String NOTE_ABNORMAL = __("The overall performance was not within normal limits.");
	static String NOTE_BORDERLINE = __("The overall performance was borderline.");
	static String NOTE_NORMAL = __("The overall performance was normal.");
	static String NOTE_NORMAL2 = __("NOTE: While this finding does not suggest an attention disorder, " +
			"the clinician must take into account factors that may produce a false negative result, including use " +
			"of psychostimulant(s) such as caffeine and nicotine or unusually strong motivation.");
	static String NOTE_NORMAL2_VISUAL = __(" Since some attention problems may be primarily auditory, consider administering an Auditory T.O.V.A. test.)");
	static String NOTE_INCONSISTENT = __(" Inconsistency (response time variability) was {0}. This finding is important since inconsistency is the most sensitive measure in the T.O.V.A.");
	static String NOTE_RESPONSE_TIME = __(" Response time was {0}.");
	static String NOTE_IMPULSIVITY = __(" Impulsivity (commission errors) was {0}.");
	static String NOTE_INATTENTION = __(" Inattention (omission errors) was {0}.");
	/**
	 * EnumMap iterates in Norms declaration order, which fixes both which norms checkNorms rates
	 * and the order of phrases in its paragraph.
	 */
	private static final Map<Norms, String> normalityPhraseNotes;
	static {
		Map<Norms, String> map = new EnumMap<Norms, String>(Norms.class);
		map.put(Norms.VARIABILITY, NOTE_INCONSISTENT);
		map.put(Norms.RESPONSE, NOTE_RESPONSE_TIME);
		map.put(Norms.COMMISSION, NOTE_IMPULSIVITY);
		map.put(Norms.OMISSION, NOTE_INATTENTION);
		normalityPhraseNotes = Collections.unmodifiableMap(map);
	}
	static String NOTE_ANTICIPATORY = __(" There were an unusually high number of fast impulsive " +
			"responses (anticipatory errors) in {0}. This indicates a higher degree of impulsivity than is reflected " +
			"in the commission errors score.");
	static String NOTE_MULTIPLE = __(" There were an unusually high number of multiple " +
			"responses made in {0}. Although this may simply represent an idiosynchratic response set, it might be " +
			"caused by an underlying neurological condition and may warrant further investigation.");
	static String NOTE_ADULT_ERRORS = __("Caution: In the T.O.V.A. normative sample, teenagers and adults made few or no omission and commission errors. Thus, only a few " +
			"errors may result in a significantly low standard score. However, these few errors may not be " +
			"clinically significant. The clinician should review the actual number of errors " +
			"(see the Comparison to the Normative Sample page) and interpret these results cautiously.");
	static String NOTE_DISTRACTION = __("Only one quarter in this test was not within normal limits. " +
			"This may represent the consequence of an external distraction. The examiner should note the occurrence " +
			"of significant distractions during T.O.V.A. administration.");
	static String NOTE_QUICK = __("In {0} impulsivity (commission errors) was high and the response time was " +
			"fast. The subject may have adopted a response strategy that emphasized responding as quickly " +
			"as possible, resulting in high commission errors. Consider retesting after " +
			"instructing the subject to equally balance speed and accuracy.");
	static String NOTE_SAFE = __("In {0} impulsivity (commission errors) was low and the response time was " +
			"slow. The subject may have adopted a cautious response strategy to minimize errors, " +
			"resulting in a slow Response Time. Consider retesting after instructing the subject to equally balance accuracy " +
			"and speed.");
	static String NOTE_SLUGGISH = __("The response time for all four quarters was slower than average. " +
			"This may represent depression, sluggish cognitive tempo, or an excessively cautious approach to taking the test.");
	static String NOTE_OMISSION_BLOCKS = __("There {0,choice,1#was 1 episode|2#were {0} episodes} " +
			"where three or more omission errors occurred in a row. Assuming compliance with test instructions, this " +
			"may represent 1. falling sleep (e.g., narcolepsy), 2. the occurrence of seizures, 3. a significant external " +
			"distraction, or 4. severe distractibility.");
	static String NOTE_NO_PATTERNS = __("There were no discernible response patterns in this T.O.V.A. test.");

	/** Joins the string forms of the blocks with the separator. */
	private static String join(String separator, Iterable<?> blocks) {
		final Iterator<?> it = blocks.iterator();
		if (!it.hasNext()) return "";
		final StringBuilder b = new StringBuilder(it.next().toString());
		while (it.hasNext())
			b.append(separator).append(it.next().toString());
		return b.toString();
	}

	/** Minimum data for the analysis to be useful. */
	public boolean isUsable() {
		// Checks only settings and total trial count and, unlike checkValidity, ignores format and
		// age. The total must hold at least half a section by integer division.
		if (norms == null) return false;
		if (test.getIsi() != 2000) return false;
		if (test.getOnTime() != 200) return false;
		if (test.getOffTime() != 300) return false;
		final int blockSize = TestPattern.getForTest(test).sectionSize();
		final Analysis total = analysis(Group.T);
		if (total.getNontarget() + total.getTarget() < blockSize / 2) return false;
		return true;
	}

	/**
	 * Two fixed decimals, e.g. 312.456 becomes 312.46.
	 */
	private static NumberFormat timeFormat = new DecimalFormat("0.00");

	static final String SUMMARY_NORMAL =
		__("The results of this T.O.V.A. test are within normal limits.");
	static final String SUMMARY_ATTENTION =
	    __("Although the results of this T.O.V.A. test are within normal limits, based on the " +
	    	 "pattern of performance there is some evidence of a possible attention problem, including ADHD " +
	    	 "(see the Attention Performance Index score).");
	static final String SUMMARY_BORDERLINE =
		__("The results of this T.O.V.A. test are borderline, and may suggest an attention problem, " +
		   "including ADHD.");
	static final String SUMMARY_BORDERLINE_ATT =
		__("The results of this T.O.V.A. test are borderline, and the overall pattern of " +
			 "performance is suggestive of an attention problem, including ADHD.");
	static final String SUMMARY_ADHD =
		__("The results of this T.O.V.A. test are not within normal limits, and the overall " +
			 "pattern of performance suggests an attention problem, including ADHD.");
	static final String SUMMARY_ABNORMAL =
		__("The results of this T.O.V.A. test are not within normal limits, and suggest the presence " +
		"of an attention problem, including ADHD.");
	static final String SUMMARY_CAUTION_NORMAL =
		__("While the results of this T.O.V.A. test are within normal limits, these results must be " +
		"interpreted with caution (see Session and Response Validity below).");
	static final String SUMMARY_CAUTION_BORDER =
		__("While the results of this T.O.V.A. test are borderline, these results must be " +
		"interpreted with caution (see Session and Response Validity below).");
	static final String SUMMARY_CAUTION =
		__("While the results of this T.O.V.A. test are not within normal limits, these results must be " +
		"interpreted with caution (see Session and Response Validity below).");
	static final String SUMMARY_INVALID =
		__("The results of this T.O.V.A. test cannot be interpreted (see Session and Response Validity below).");
	static final String SCREENING_NORMAL =
		__("This T.O.V.A. is within normal limits. If other factors indicate cause for concern, a referral to a clinician is recommended.");
	static final String SCREENING_BORDERLINE =
		__("While the results of this T.O.V.A. test are not within normal limits, these results must be " +
		"interpreted with caution (see Session and Response Validity below).");
	static final String SCREENING_ABNORMAL =
		__("This T.O.V.A. is not within normal limits. These results warrant referral to a clinician.");
}
