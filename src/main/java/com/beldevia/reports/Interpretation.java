/*
 * Turns one test session's settings and per-group analyses into report text and scores. The
 * constructor first runs checkValidity, which grades the session from its settings and section
 * data. Only when that result is not INVALID and norm tables were supplied does it run checkNorms,
 * which compares each group with the norms. Both passes fill the shared note lists and the
 * per-group normality map once; the getters return those same lists. Z-scores, standard scores,
 * the ACI, performance validity and the symptom exaggeration index are computed on demand from the
 * stored analyses and norms. getSummary picks one closing sentence from the overall validity, the
 * worst normality and the ACI sign.
 */
package com.beldevia.reports;

import static com.beldevia.util.I18N.__;

import com.beldevia.data.Norms;
import com.beldevia.data.SessionSettings;
import com.beldevia.data.TestInfo;
import com.beldevia.data.TestPattern;
import com.beldevia.usbd.USBDStatus;
import com.beldevia.util.I18N;
import com.beldevia.util.MeanVariance;

import java.text.MessageFormat;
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

/**
 *         Performs interpretation of the test, summarizing the test validity and comparing
 *         the test data to the norms where possible.
 */
public class Interpretation {
    /**
     * Appended as the last INVALID note whenever checkValidity finds any INVALID condition, just
     * before it returns early.
     */
    final static String NOTE_INVALID =
        __("Only raw and tabulated data pages are " +
           "available, such as the Tabulated Data, Raw Data, and Response Time Histogram pages. " +
           "For more information, please see the T.O.V.A. Clinical Manual and the T.O.V.A. User's Manual.");

    /**
     * Added as a VALID note only when checkValidity recorded no other validity note.
     */
    final static String NOTE_VALID =
        __("The test was completed with no interruptions or excessive errors, " +
           "matching the conditions of the T.O.V.A. normative studies.");

    private final TestInfo test;

    /**
     * Per-group analyses supplied by the caller; several methods read Group.T, H1 or H2 directly
     * and dereference the result, so those entries are expected to be present.
     */
    private final Map<Group,Analysis> analysisMap;
    /**
     * Norm mean and variance per measure and group; may be null, in which case checkNorms is
     * skipped, isUsable is false, groupNorm returns null and the ACI methods report missing data.
     */
    private final Map<Norms,Map<Group,MeanVariance>> norms;

    /**
     * In insertion order; the overall validity is the highest-ordinal Validity found among these
     * notes.
     */
    private final List<ValidityNote> validityNotes = new ArrayList<ValidityNote>();
    /**
     * TreeMap keeps groups in Group's natural order; it is filled only by checkNorms, so when that
     * pass is skipped every getNormality(g) is null and getNormality() is NORMAL.
     */
    private final Map<Group, Normality> normality = new TreeMap<Group,Normality>();

    /**
     * Notes about the subject's response pattern (too few correct, too many anticipatory, omission
     * runs), filled only by checkValidity when the session is not invalid.
     */
    private final List<String> responseNotes = new ArrayList<String>();
    /**
     * Timing and age-range notes from checkValidity that carry no validity level.
     */
    private final List<String> otherNotes    = new ArrayList<String>();
    /**
     * Overall normality sentence and the per-measure paragraph built by checkNorms.
     */
    private final List<String> normNotes     = new ArrayList<String>();
    /**
     * Hardware, interruption and quarter-pattern explanations added by both checkValidity and
     * checkNorms.
     */
    private final List<String> patternNotes   = new ArrayList<String>();

    /**
     * Each of these templates is filled with MessageFormat; {0} receives the offending test
     * setting.
     */
    final static String NOTE_INVALID_FORMAT =
        __("Test format {0} was used, which currently has no " +
           "matching normative study.");
    final static String NOTE_INVALID_ISI =
        __("An inter-stimulus interval of {0} ms was used, which currently has " +
           "no matching normative study.");
    final static String NOTE_INVALID_ONTIME =
        __("A stimulus on time of {0} ms was used, which currently has " +
           "no matching normative study.");
    final static String NOTE_INVALID_OFFTIME =
        __("A stimulus off time of {0} ms was used, which currently has " +
           "no matching normative study.");
    final static String NOTE_INVALID_FORMAT_YOUNG =
        __("There is currently no matching normative study using Test Format 1 " +
           "(standard 21.6 minute test format) on subjects less than 5.5 years old.");
    final static String NOTE_INVALID_FORMAT_OLD =
        __("There is currently no matching normative study using Test Format 6 " +
           "(11-minute test format) on subjects aged 5.5 years or older.");
    final static String NOTE_INVALID_FORMAT_AUDIO =
        __("There is currently no matching normative study using Test Format 6 " +
           "(11-minute test format) with the Auditory T.O.V.A. test.");

    /**
     * {0} is the number of trials counted in section-sized groups, {1} the total size of the test
     * pattern.
     */
    final static String NOTE_INVALID_NONE_USABLE =
        __("There was a lack of usable test data (only {0} usable trials out of {1}).");

    final static String REASON_INTERRUPT =
        __("a user interrupt");
    final static String REASON_ERROR =
        __("a hardware error");

    /**
     * {0} is the quarter where the test stopped, {1} the reason text, possibly followed by
     * hardware error details.
     */
    final static String NOTE_CAUTION_STOPPED_ONCE =
        __("This test was stopped early in quarter {0} because of {1}.");

    /**
     * {0} lists every interrupted quarter, {1} is the reason and {2} the quarter where the test
     * stopped.
     */
    final static String NOTE_CAUTION_STOPPED =
        __("This test was interrupted in quarters {0} because of {1} and " +
           "was stopped early in {2}.");

    /**
     * ChoiceFormat on {0}, the number of interrupted quarters: 1 selects the singular branch, and
     * any count of 2 or more selects the 2# branch, giving "quarters" and "first interruption".
     */
    final static String NOTE_CAUTION_INTERRUPTED =
        __("This test was interrupted in quarter{0,choice,1#|2#s} {1} because of " +
           "{2}. Data after the {0,choice,1#|2#first }interruption in " +
           "{1} must be interpreted with caution.");

    /**
     * Suffix appended to every CAUTION note built from interruptions.
     */
    final static String INTERPRET_CAUTIOUSLY =
        __(" These results must be interpreted cautiously; " +
           "see the Notes page for more information.");

    /**
     * Added at NOTE level for non-visual, non-screening tests of subjects aged 29.5 or more.
     */
    final static String NOTE_CAUTION_AUDITORY_AGE =
        __("Since the analysis of this protocol utilizes the norms for 29-year-olds, " +
           "these results must be interpreted cautiously. Preliminary data " +
           "indicate that auditory T.O.V.A. performance does not significantly " +
           "vary between the ages of 29 and 60.");

    final static String NOTE_WARN_FORMAT_OLD =
        __("This subject's age is outside the recommended range for Test Format 6 " +
           "(11-minute test format) T.O.V.A. sessions.");

    /**
     * Same choice pattern as the interruption note: {0} counts the quarters, {1} lists them.
     */
    final static String NOTE_WARN_CORRECT =
        __("There are less than 25% correct responses " +
           "in quarter{0,choice,1#|2#s} {1}. This is an unusual pattern " +
           "of performance, which will unpredictably affect the calculation " +
           "of the standard scores.");

    final static String NOTE_WARN_ANTICIPATORY =
        __("There are more than 10% anticipatory responses " +
           "in quarter{0,choice,1#|2#s} {1}. This unusually high number " +
           "of anticipatory responses will impact the standard " +
           "scores for omissions and commissions.");

    /**
     * Suffix added to the format-age caution note except for screening tests.
     */
    final static String NOTE_PATTERNS =
        __(" See the Notes page for more information.");

    /**
     * {0} is the comma-joined list of interrupted quarters.
     */
    final static String NOTE_PATTERN_INTERRUPTED =
        __("The test was interrupted in {0}. Data in the interrupted quarters and after must be interpreted " +
           "cautiously since test interruptions were not part of the T.O.V.A. norming study. Subjects respond " +
           "differently to test interrupts, with some subjects becoming \"refreshed\" and do better than " +
           "they otherwise would have, while others lose their concentration and do more poorly than usual.");

    /**
     * {0} is the first incomplete quarter and {1} lists every group whose analysis reports itself
     * unusable.
     */
    final static String NOTE_PATTERN_ABORTED =
        __("The session was stopped in quarter {0}. Scoring and analysis variables" +
           " for {1} are not available because less than 50% of the data for that " +
           "grouping is available.");

    /**
     * {0,time,short} formats the session Date as a short, locale-dependent time.
     */
    final static String NOTE_PATTERN_TIME =
        __("This T.O.V.A. was administered at {0,time,short}. " +
           "While new studies indicate that time of day may not significantly " +
           "affect T.O.V.A. results, the T.O.V.A. norming study was administered " +
           "between 6:00am and 1:00pm in an " +
           "attempt to minimize diurnal variations in attention. We recommend administering " +
           "future tests to this subject at the same time to minimize any diurnal variations in attention.");

    /**
     * {0,number,#.##} prints the age with at most two decimals, so 5.6789 becomes "5.68".
     */
    final static String NOTE_PATTERN_AGE_BUG =
        __("The subject's age ({0,number,#.##} years) is slightly outside the age range for Test Format 6 " +
           "(short form) T.O.V.A. sessions (4.0 - 5.5 years) due to an issue in a legacy version of " +
           "the T.O.V.A. (7.0 and before). Although the age range excursion is small " +
           "(6 months or less), these results should be interpreted cautiously as " +
           "age is an important factor in T.O.V.A. performance in children.");


    /**
     * {0} lists the groups flagged by insufficientCorrect; the anticipatory template below takes
     * the groups flagged by excessiveAnticipatory.
     */
    final static String NOTE_PATTERN_CORRECT =
        __("These results must be interpreted with caution because of the unusual lack of correct responses " +
           "(less than 25%) in {0}. The lack of correct responses will yield unreliable standard scores; in " +
           "particular, mean response times may not reflect the subjects true response time, and the response " +
           "time variability will be artificially high.");

    final static String NOTE_PATTERN_ANTICIPATORY =
        __("These results must be interpreted with caution because of the unusually high number of anticipatory " +
           "responses (> 10%) in {0}. While anticipatory responses can be a marker for an attentional deficit, " +
           "it can also indicate a misunderstanding of the test instructions to balance speed with accuracy, " +
           "excessive impulsivity, or possibly noncompliance.");

    /**
     * Appended to the more serious hardware notes ahead of the contact text.
     */
    private static String MORE_INFO =
        " Please contact T.O.V.A. technical support for more information.";
    /**
     * Appended to every hardware pattern note that addErrorPattern produces.
     */
    private static String CONTACT =
        " You can reach T.O.V.A. technical support at 800-555-0100 (800-555-0101 or 555-555-0102 )," +
        " or you can email us at support@vendor.example.";

    /**
     * Keyed by the exact set of Format 1 quarters that are not within normal limits; lookups rely
     * on Set equality, so the empty set, all four quarters and any set of halves have no entry and
     * add no note.
     */
    private static final Map<Set<Group>, String> quarterPatterns;

    static {
        Map<Set<Group>, String> map = new HashMap<Set<Group>, String>();
        map.put(EnumSet.of(Group.Q1),
                __("Only Quarter 1 is not within normal limits. " +
                   "In some cases, this represents difficulty adjusting to test " +
                   "conditions and may not be indicative " +
                   "of an attention problem."));
        map.put(EnumSet.of(Group.Q2),
                __("Only Quarter 2 is not within normal limits." +
                   " This may represent difficulty maintaining performance during " +
                   "conditions of low arousal."));
        map.put(EnumSet.of(Group.Q3),
                __("Only Quarter 3 is not within normal limits." +
                   " This may represent difficulty adapting to changing task conditions."));
        map.put(EnumSet.of(Group.Q4),
                __("Only Quarter 4 is not within normal limits." +
                   " This may represent difficulty maintaining performance during conditions of high arousal, " +
                   "or, a general decline in performance after 15 minutes of a task."));
        map.put(EnumSet.of(Group.Q1, Group.Q2),
                __("Only Half 1 (infrequent stimuli) is not within normal limits and may represent poor task " +
                   "performance under conditions of low arousal."));
        map.put(EnumSet.of(Group.Q3, Group.Q4),
                __("Only Half 2 (frequent stimuli) is not within normal limits and " +
                   "may represent poor task performance under conditions of high arousal."));
        map.put(EnumSet.of(Group.Q1, Group.Q3),
                __("Only Quarter 1 and Quarter 3 are not within normal limits and may represent poor task performance under both low and high arousal, novel conditions."));
        map.put(EnumSet.of(Group.Q2, Group.Q4),
                __("Only Quarter 2 and Quarter 4 are not within normal limits " +
                        "and may represent a general decline in performance after about 5 minutes of a task " +
                        "under both low and high arousal conditions."));
        map.put(EnumSet.of(Group.Q2, Group.Q3, Group.Q4),
                __("Only Quarter 1 is within normal limits. This may represent " +
                   "a limited span of attention (i.e., about 5 minutes), regardless of arousal condition."));
        map.put(EnumSet.of(Group.Q1, Group.Q3, Group.Q4),
                __("Only Quarter 2 is within normal limits. This may represent slow " +
                        "adaptation under conditions of low arousal, with decline in performance under " +
                        "conditions of high arousal."));
        map.put(EnumSet.of(Group.Q1, Group.Q2, Group.Q4),
                __("Only Quarter 3 is within normal limits. This may represent poor " +
                        "adaptation under conditions of low arousal and a positive, but only brief (about 5 minutes), response " +
                        "to increased arousal."));
        map.put(EnumSet.of(Group.Q1, Group.Q2, Group.Q3),
                __("Only Quarter 4 is within normal limits. This is an unusual pattern of performance," +
                   " and may represent an extended period of adaptation, poor compliance, or the " +
                   "consequence of external stimulation."));

        // Made read-only because the map is shared by all instances.
        quarterPatterns = Collections.unmodifiableMap(map);
    }

    static String NOTE_ABNORMAL =
        __("The overall performance was not within normal limits.");
    static String NOTE_BORDERLINE =
        __("The overall performance was borderline.");
    static String NOTE_NORMAL =
        __("The overall performance was normal.");
    static String NOTE_NORMAL2 =
        __("NOTE: While this finding does not " +
           "suggest an attention problem, the clinician must take into account factors that may " +
           "produce a false negative result, including use of psychostimulant(s) such as " +
           "caffeine and nicotine or unusually strong motivation.");
    static String NOTE_NORMAL2_VISUAL =
        __(" Since some attention problems may " +
                "be primarily auditory, consider administering an Auditory T.O.V.A. test.)");

    /**
     * {0} of each measure template receives a phrase such as "borderline in Q1 and abnormal in
     * Q3", built in checkNorms.
     */
    static String NOTE_INCONSISTENT =
        __(" Inconsistency (response time variability) was {0}." +
           " This finding is important since inconsistency is the most sensitive " +
           "measure in the T.O.V.A.");

    static String NOTE_RESPONSE_TIME =
        __(" Response time was {0}.");

    static String NOTE_IMPULSIVITY =
        __(" Impulsivity (commission errors) was {0}.");

    static String NOTE_INATTENTION =
        __(" Inattention (omission errors) was {0}.");

    /**
     * EnumMap iterates in Norms declaration order, which fixes both the four measures judged in
     * checkNorms and the order of their sentences in the paragraph.
     */
    private static final Map<Norms, String> normalityPhraseNotes;

    static {
        Map<Norms, String> phrases = new EnumMap<Norms, String>(Norms.class);

        phrases.put(Norms.VARIABILITY, NOTE_INCONSISTENT);
        phrases.put(Norms.RESPONSE,    NOTE_RESPONSE_TIME);
        phrases.put(Norms.COMMISSION,  NOTE_IMPULSIVITY);
        phrases.put(Norms.OMISSION,    NOTE_INATTENTION);

        normalityPhraseNotes = Collections.unmodifiableMap(phrases);
    }

    /**
     * {0} lists groups flagged by excessiveAnticipatory during checkNorms.
     */
    static String NOTE_ANTICIPATORY =
        __(" There were an unusually high number of fast impulsive responses " +
           "(anticipatory responses) in {0}. This indicates a higher degree of " +
           "impulsivity than is reflected in the commission errors score.");

    /**
     * {0} lists groups whose multiple responses exceed 10% of targets.
     */
    static String NOTE_MULTIPLE =
        __(" There were an unusually high number of multiple responses made in {0}. " +
           "Although this may simply represent an idiosynchratic response set, it " +
           "might be caused by an underlying neurological condition and may warrant " +
           "further investigation.");

    /**
     * Added only for subjects aged 12.5 or more when an abnormal error score rests on fewer than 5
     * errors.
     */
    static String NOTE_ADULT_ERRORS =
        __("Caution: In the T.O.V.A. normative sample, teenagers and adults made few " +
           "or no omission and commission errors. Thus, only a few errors may result in a " +
           "significantly low standard score. However, these few errors may not be clinically " +
           "significant. The clinician should review the actual number of errors (see the " +
           "Comparison to the Normative Sample page) and interpret these results cautiously.");

    static String NOTE_DISTRACTION =
        __("Only one quarter in this test was not within normal limits. " +
           "This may represent the consequence of an external distraction. The examiner " +
           "should note the occurrence of significant distractions during T.O.V.A. administration.");

    static String NOTE_QUICK =
        __("In {0} impulsivity (commission errors) was high and the response time was fast. " +
           "The subject may have adopted a response strategy that emphasized responding as quickly " +
           "as possible, resulting in high commission errors. " +
           "Consider retesting after instructing the subject to equally balance speed and accuracy.");
    static String NOTE_SAFE =
        __("In {0} impulsivity (commission errors) was low and the response time was slow. " +
           "The subject may have adopted a cautious response strategy to minimize errors, resulting " +
           "in a slow Response Time. Consider retesting after instructing the subject to equally " +
           "balance accuracy and speed.");
    static String NOTE_SLUGGISH =
        __("The response time for all four quarters was slower than average. This may represent " +
           "depression, sluggish cognitive tempo, or an excessively cautious approach to taking the test.");

    /**
     * Choice on the episode count: 1 gives "was 1 episode", and 2 or more gives "were N episodes".
     */
    static String NOTE_OMISSION_BLOCKS =
        __("There {0,choice,1#was 1 episode|2#were {0} episodes} where three or more omission errors occurred in a row. " +
                "Assuming compliance with test instructions, this may represent 1. falling sleep (e.g., narcolepsy), 2. " +
                "the occurrence of seizures, 3. a significant external distraction, or 4. severe distractibility.");

    /**
     * The summary templates below are chosen by getSummary from validity, normality and
     * matchesADHD.
     */
    final static String SUMMARY_NORMAL =
        __("The results of this T.O.V.A. test are within normal limits.");
    final static String SUMMARY_ATTENTION =
        __("Although the results of this T.O.V.A. test are within normal limits, " +
           "based on the pattern of performance there is some evidence of a possible " +
           "attention problem, including ADHD (see the Attention Comparison Index score).");
    final static String SUMMARY_BORDERLINE =
        __("The results of this T.O.V.A. test are borderline, and may suggest " +
           "an attention problem, including ADHD.");
    final static String SUMMARY_BORDERLINE_ATT =
        __("The results of this T.O.V.A. test are borderline, and the overall pattern " +
           "of performance is suggestive of an attention problem, including ADHD.");
    final static String SUMMARY_ADHD =
        __("The results of this T.O.V.A. test are not within normal limits, " +
           "and the overall pattern of performance suggests an attention problem, including ADHD.");
    final static String SUMMARY_ABNORMAL =
        __("The results of this T.O.V.A. test are not within normal limits, and " +
           "suggest the presence of an attention problem, including ADHD.");

    final static String SUMMARY_CAUTION_NORMAL =
        __("While the results of this T.O.V.A. test are within normal limits, " +
           "these results must be interpreted with caution (see Session and Response Validity).");
    final static String SUMMARY_CAUTION_BORDER =
        __("While the results of this T.O.V.A. test are borderline, " +
           "these results must be interpreted with caution (see Session and Response Validity).");
    final static String SUMMARY_CAUTION =
        __("While the results of this T.O.V.A. test are not within normal limits, " +
           "these results must be interpreted with caution (see Session and Response Validity).");
    final static String SUMMARY_INVALID =
        __("The results of this T.O.V.A. test cannot be interpreted (see Session and " +
           "Response Validity).");

    /**
     * Screening variants replace the clinical summaries when the test is marked as a screening.
     */
    final static String SCREENING_NORMAL =
        __("This T.O.V.A. is within normal limits. If other factors indicate cause for concern, " +
           "a referral to a clinician is recommended.");
    final static String SCREENING_BORDERLINE =
        __("While the results of this T.O.V.A. test are not within normal limits, these results " +
           "must be interpreted with caution (see Session and Response Validity).");
    final static String SCREENING_ABNORMAL =
        __("This T.O.V.A. is not within normal limits. These results warrant referral to a clinician.");

    /**
     * toString swaps underscores for hyphens, so NA_DATA prints as "NA-DATA".
     */
    public enum ACIState {
        NORMAL,
        NWNL,
        NA_TYPE,
        NA_DATA;

        public String toString() {
            return name().replace('_', '-');
        }
    }

    /**
     * Declaration order VALID < NOTE < CAUTION < INVALID is the severity order getValidity relies
     * on; reordering the constants changes every overall result.
     */
    public enum Validity {
        VALID       (I18N.__("OK"),               ""),
        NOTE        (I18N.__("NOTE"),             I18N.__("NOTE: ")),
        CAUTION     (I18N.__("CAUTION"),          I18N.__("CAUTION: ")),
        INVALID     (I18N.__("SCORED_DATA_ONLY"), "");

        /**
         * Display label, also returned by toString.
         */
        public final String name;
        /**
         * Prefix text for a note at this level; it is empty for VALID and INVALID.
         */
        public final String lead;

        Validity(String name, String lead) {
            this.name = name;
            this.lead = lead;
        }
        public String toString() {
            return name;
        }
    }

    /**
     * Ordinal order NORMAL < BORDERLINE < ABNORMAL is what getNormality() uses to pick the worst
     * group.
     */
    public enum Normality {
        NORMAL    (I18N.__("NORMAL")),
        BORDERLINE(I18N.__("BORDERLINE")),
        ABNORMAL  (I18N.__("NWNL"));

        public final String name;

        Normality(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

    /**
     * Immutable pairing of a severity with its ready-formatted message.
     */
    public static class ValidityNote {
        public final Validity validity;
        public final String    note;

        public ValidityNote(Validity validity, String note) {
            this.validity = validity;
            this.note     = note;
        }
    }

    /**
     * All interpretation work happens here, so an instance is fully computed once constructed and
     * the lists never change afterwards unless a caller edits them.
     */
    public Interpretation(TestInfo test,
                          Map<Norms, Map<Group, MeanVariance>> norms,
                          Map<Group, Analysis> analysis) {
        this.test        = test;
        this.norms       = norms;
        this.analysisMap = analysis;

        // Must run first, because whether checkNorms runs depends on the validity it records.
        checkValidity();
        // Norm comparison is skipped for invalid sessions and when no norms were supplied.
        if(getValidity(validityNotes) != Validity.INVALID && norms != null)
            checkNorms();
    }

    /**
     * Returns null for a group absent from the supplied analyses.
     */
    public Analysis analysis(Group g) {
        return analysisMap.get(g);
    }

    /**
     * Keeps the highest ordinal seen, starting from VALID, so an empty list gives VALID and notes
     * [NOTE, CAUTION, NOTE] give CAUTION.
     */
    static Validity getValidity(List<ValidityNote> validityNotes) {
        Validity validity = Validity.VALID;

        for(ValidityNote note : validityNotes)
            if(validity.ordinal() < note.validity.ordinal())
                validity = note.validity;

        return validity;
    }

    private static void addValidityNote(List<ValidityNote> validityNotes, Validity v, String note) {
        validityNotes.add(new ValidityNote(v, note));
    }

    /**
     * Concatenates the elements' toString values with the separator between them; an empty
     * iterable gives "" and a single element gives just that element.
     */
    private static String join(String separator, Iterable<?> blocks) {
        Iterator<?> iterator = blocks.iterator();

        if(!iterator.hasNext())
            return "";

        StringBuilder b = new StringBuilder(iterator.next().toString());

        while(iterator.hasNext())
            b.append(separator).append(iterator.next().toString());

        return b.toString();
    }

    /**
     * @return true if norms are present, the test used the standard timing parameters
     * and at least half a section's worth of trials was recorded.
     */
    public boolean isUsable() {
        // Without norms no standard scores can be computed.
        if (norms == null)
            return false;

        // All three timing settings must equal the session defaults.
        if (!(test.getIsi() == SessionSettings.DEFAULT_ISI_TIME && test.getOnTime() == SessionSettings.DEFAULT_ON_TIME && test.getOffTime() == SessionSettings.DEFAULT_OFF_TIME))
            return false;

        // Integer division sets the threshold, so a section size of 100 needs at least 50 recorded
        // target plus non-target trials in the total group.
        int blockSize = TestPattern.getForTest(test).sectionSize();
        Analysis total = analysis(Group.T);
        if (total.getNontarget() + total.getTarget() < blockSize / 2) {
            return false;
        }
        return true;

    }

    /**
     * Each error entry is "NAME" or "NAME,count", with the count defaulting to 1; it returns a
     * list such as "NAME (3), OTHER (1)" and, as a side effect, adds a hardware pattern note for
     * each listed error.
     */
    private static String errorDetails(TestInfo test, List<String> patternNotes) {
        if(test.getErrors() == null)
            return "";

        StringBuilder sb = new StringBuilder();

        for(String s : test.getErrors()) {
            String[] parts = s.split(",");

            try {
                USBDStatus.Error error = USBDStatus.Error.valueOf(parts[0]);
                // Any other number of comma-separated parts also falls back to a count of 1.
                int count   = parts.length == 2 ? Integer.parseInt(parts[1]) : 1;

                // Pause counts are skipped: they appear neither in the details nor in the pattern
                // notes.
                if(error == USBDStatus.Error.PAUSE_COUNT) {
                    continue;
                }

                if(sb.length() > 0)
                    sb.append(", ");

                sb.append(error.toString()).append(" (").append(count).append(")");
                addErrorPattern(patternNotes, error, count);
            }
            catch(IllegalArgumentException ignore) {
            }
        }

        return sb.toString();
    }

    /**
     * Adds at most one note per call; a null list, an error outside the handled cases, or a small
     * duplicate-message count adds nothing.
     */
    public static void addErrorPattern(List<String> patternNotes, USBDStatus.Error e, int count) {
        if(patternNotes == null)
            return;

        StringBuilder  sb  = new StringBuilder();

        switch(e) {
            case CAN_COMMUNICATIONS_ERROR:
            case NO_STATUS_MESSAGE_RECEIVED_ERROR:
            case CAN_BUS_ERROR:
            case ISR_OVERRUN:
                sb.append("Some of the hardware errors encountered in this test " +
                          "are transitory and should not re-occur. If these errors " +
                          "continue to occur, however, please contact T.O.V.A. " +
                          "technical support to discuss the problem.");
                break;

            case MICROSWITCH_IN_BOOTLOADER_MODE_ERROR:
                sb.append("The microswitch firmware is corrupt. " +
                          "Reprogram using Update Microswitch in the Check T.O.V.A. " +
                          "Hardware dialog.");
                break;

            case FLASH_WRITE_ERROR:
            case FLASH_ERASE_ERROR:
            case FLASH_PREPARE_ERROR:
            case FLASH_COMPARE_ERROR:
                sb.append("The T.O.V.A. USB Device suffered a major storage failure during this session.")
                  .append(MORE_INFO);
                break;

            case MICROSWITCH_BAD_POWER:
            case BROWNOUT_DETECTED:
                sb.append("There was a problem with the power supply for the T.O.V.A. USB Device during this session. " +
                          "This may have been a temporary problem. If this errors continue to occur, " +
                          "please contact T.O.V.A. technical support to discuss the problem.");
                break;

            case MICROSWITCH_BROKEN_SWITCH:
                sb.append("The T.O.V.A. microswitch had a mechanical failure during this test. " +
                          "These results must be interpreted with caution because it is possible that " +
                          "some subject responses may not have been recorded. This could explain " +
                          "omission errors even when the subject was appearing to press the microswitch.")
                  .append(MORE_INFO);
                break;

            case DUPLICATE_CAN_MESSAGE:
                // Only more than 25 duplicated messages produce text; with 25 or fewer the builder
                // stays empty and the final check skips the note.
                if (count > 25) {
                    sb.append("The T.O.V.A. microswitch had a series of communication failures during this session. " +
                              "While the T.O.V.A. report can usually compensate for this kind of microswitch failure, " +
                              "these results must be interpreted with caution because it is possible " +
                              "that this failure could cause false multiple responses and false omission errors.")
                      .append(MORE_INFO);
                }
                break;

            case MICROSWITCH_FLOODING_OVERFLOW:
                sb.append("A communication failure in the T.O.V.A. microswitch has caused a hardware interrupt. " +
                          "Test data after this interrupt is not available.").append(MORE_INFO);
                break;

            case SYNC_NOT_CONFIGURED:
            case SYNC_BROWN_OUT:
                sb.append("There was a problem with the T.O.V.A. Synchronization Interface during this session. " +
                          "Synchronization outputs may not have been available throughout the entire session. " +
                          "If these errors continue to occur, please contact T.O.V.A. technical support to discuss the problem.");
                break;
            default:
                // Unhandled errors return here, before the contact text could be appended.
                return;
        }

        // Every added note ends with the contact paragraph.
        if(sb.length() > 0)
            patternNotes.add(sb.append(CONTACT).toString());
    }

    /**
     * Grades the session in stages: it checks format, timing and age limits, then scans the
     * section-sized groups for interruptions, errors, missing data and response problems. It stops
     * after recording INVALID; otherwise it adds caution, time, auditory-age and response notes,
     * and falls back to a single VALID note.
     */
    private void checkValidity() {
        // Screening reports get no pointer to the Notes page.
        final String notePatterns = test.isScreening() ? "" : NOTE_PATTERNS;

        // Only formats 1 and 6 have matching norms; any other format is invalid.
        if(test.getFormat() != 1 && test.getFormat() != 6)
            addValidityNote(validityNotes, Validity.INVALID, MessageFormat.format(NOTE_INVALID_FORMAT, test.getFormat()));

        if(test.getIsi() != SessionSettings.DEFAULT_ISI_TIME)
            addValidityNote(validityNotes, Validity.INVALID, MessageFormat.format(NOTE_INVALID_ISI, test.getIsi()));

        if(test.getOnTime() != SessionSettings.DEFAULT_ON_TIME)
            addValidityNote(validityNotes, Validity.INVALID, MessageFormat.format(NOTE_INVALID_ONTIME, test.getOnTime()));

        if(test.getOffTime() != SessionSettings.DEFAULT_OFF_TIME)
            addValidityNote(validityNotes, Validity.INVALID, MessageFormat.format(NOTE_INVALID_OFFTIME, test.getOffTime()));

        // Format 1 requires an age of at least 5.5 years.
        if(test.getFormat() == 1 && test.getAge() < 5.5)
            addValidityNote(validityNotes, Validity.INVALID, NOTE_INVALID_FORMAT_YOUNG);

        // Format 6 at age 5.5 or more is invalid, except for a narrow band up to 5.75 years on
        // sessions whose version string starts with "7", which are downgraded to CAUTION with an
        // extra other-note.
        if(test.getFormat() == 6 && test.getAge() >= 5.5) {
            if (test.getAge() <= 5.75 && test.getVersion().startsWith("7"))  {
                addValidityNote(validityNotes, Validity.CAUTION, NOTE_WARN_FORMAT_OLD + notePatterns);
                if (patternNotes != null) {
                    otherNotes.add(MessageFormat.format(NOTE_PATTERN_AGE_BUG, test.getAge()));
                }
            } else {
                addValidityNote(validityNotes, Validity.INVALID, NOTE_INVALID_FORMAT_OLD);
            }
        }

        // Format 6 is accepted only for visual tests.
        if(test.getFormat() == 6 && !test.isVisual())
            addValidityNote(validityNotes, Validity.INVALID, NOTE_INVALID_FORMAT_AUDIO);

        final TestPattern pattern   = TestPattern.getForTest(test);
        final Set<Group>  blocks    = test.getGroups();

        // Trials counted across section-sized groups, reported in the no-usable-data message.
        int               usableIsis   = 0;
        // Groups with at least half a section of trials; zero makes the session invalid.
        int               usableQs     = 0;
        // Set when any section-sized group lacks trials once errors are added back.
        boolean           missingData  = false;
        // First incomplete group, in iteration order, that still has some trials; it names where
        // the test stopped.
        Group             stoppedQ    = null;

        final Set<Group>  badQs  = EnumSet.noneOf(Group.class);
        final Set<Group>  badCRs = EnumSet.noneOf(Group.class);
        final Set<Group>  badANTs= EnumSet.noneOf(Group.class);

        // Holds the kind of the last problem seen across all groups; within one group an error
        // overrides an interrupt.
        String reason = null;

        for(Group block : blocks) {
            final Analysis a         = analysisMap.get(block);
            final int      numIsis   = a.getTarget() + a.getNontarget();

            // Groups with more trials than one section are not sections, so they are left out of
            // every per-section count below.
            if(numIsis > pattern.sectionSize())
                continue;

            if(a.getInterrupt() > 0) {
                reason = REASON_INTERRUPT;
                badQs.add(block);
            }

            if(a.getError() > 0) {
                reason = REASON_ERROR;
                badQs.add(block);
            }


            usableIsis  += numIsis;

            // A section is complete when its trials plus errors equal the section size; for
            // example, 95 trials and 2 errors in a section of 100 counts as missing data.
            if(numIsis + a.getError() != pattern.sectionSize()) {
                missingData = true;

                if(stoppedQ == null && numIsis > 0)
                    stoppedQ = block;
            }

            // Groups under half a section still count toward missing data and interruptions but
            // are not checked for response quality.
            if(numIsis < pattern.sectionSize() / 2)
                continue;

            ++usableQs;

            if(a.insufficientCorrect())
                badCRs.add(block);
            if(a.excessiveAnticipatory())
                badANTs.add(block);
        }

        // No group reached half a section, so there is nothing usable to interpret.
        if(usableQs == 0) {
            addValidityNote(validityNotes, Validity.INVALID,
                            MessageFormat.format(NOTE_INVALID_NONE_USABLE,
                            usableIsis, pattern.size()));
        }

        // Any INVALID note ends the pass here, so invalid sessions get no caution, time-of-day,
        // auditory-age or response notes.
        if(getValidity(validityNotes) == Validity.INVALID) {
            addValidityNote(validityNotes, Validity.INVALID, NOTE_INVALID);
            return;
        }

        if(reason != null && !badQs.isEmpty()) {
            // Total interrupts plus errors in the whole test decide which caution wording applies.
            final int    interruptions =
                analysisMap.get(Group.T).getInterrupt() + analysisMap.get(Group.T).getError();
            // Computing the details also adds the hardware pattern notes.
            final String errorDetails  = errorDetails(test, patternNotes);

            // The reason text becomes, for example, "a hardware error (NAME (2))".
            if(errorDetails.length() > 0)
                reason = reason + " (" + errorDetails + ")";

            final String qs = join(", ", badQs);

            if (patternNotes != null) {
                // Collects every group, across all Group values, whose analysis exists and reports
                // itself unusable; these are named in the aborted note.
                Set<Group> unusable = EnumSet.noneOf(Group.class);
                for(Group block : Group.values()) {
                    Analysis a = analysisMap.get(block);
                    if (a != null && !a.isUsable()) {
                        unusable.add(block);
                    }
                }
                patternNotes.add(MessageFormat.format(NOTE_PATTERN_INTERRUPTED, qs));
                if (missingData && stoppedQ != null) {
                    patternNotes.add(MessageFormat.format(NOTE_PATTERN_ABORTED, stoppedQ, join(", ", unusable)));
                }
            }

            // Missing data with one interruption means the test stopped at that point; missing
            // data with several means earlier interruptions plus a stop; otherwise all data is
            // present but was interrupted.
            if(missingData && interruptions == 1)
                addValidityNote(validityNotes, Validity.CAUTION,

                                MessageFormat.format(NOTE_CAUTION_STOPPED_ONCE, stoppedQ, reason) + INTERPRET_CAUTIOUSLY);
            else if(missingData && interruptions > 1)
                addValidityNote(validityNotes, Validity.CAUTION,
                                MessageFormat.format(NOTE_CAUTION_STOPPED, qs, reason, stoppedQ) + INTERPRET_CAUTIOUSLY);
            else
                addValidityNote(validityNotes, Validity.CAUTION,
                                MessageFormat.format(NOTE_CAUTION_INTERRUPTED, badQs.size(), qs, reason) + INTERPRET_CAUTIOUSLY);
        }

        // Sessions starting before 06:00 or at 13:00 or later get a time-of-day note, so hour 12
        // passes while hour 13 is noted.
        int hour =  test.getDate().get(Calendar.HOUR_OF_DAY);
        if (hour < 6 || hour >= 13) {
            otherNotes.add(MessageFormat.format(NOTE_PATTERN_TIME, test.getDate().getTime()));
        }

        if(!test.isVisual() && test.getAge() >= 29.5 && !test.isScreening())
            addValidityNote(validityNotes, Validity.NOTE, NOTE_CAUTION_AUDITORY_AGE);

        if(!badCRs.isEmpty())
            responseNotes.add(MessageFormat.format(NOTE_PATTERN_CORRECT, join(", ", badCRs)));
        if(!badANTs.isEmpty())
            responseNotes.add(MessageFormat.format(NOTE_PATTERN_ANTICIPATORY, join(", ", badANTs)));

        // Counts of runs of three or more omissions are taken from the total group only.
        int ob = analysis(Group.T).getOmissionBlocks();
        if (ob > 0) {
            responseNotes.add(MessageFormat.format(NOTE_OMISSION_BLOCKS, ob));
        }

        // Only a clean session reaches here with an empty list.
        if(validityNotes.isEmpty())
            addValidityNote(validityNotes, Validity.VALID, NOTE_VALID);
    }

    /**
     * Looks up the measure's table and then the group; it returns null when no norms were
     * supplied.
     */
    public MeanVariance groupNorm(Group g, Norms n) {
        if(norms == null)
            return null;

        return norms.get(n).get(g);
    }

    /**
     * Maps a z-score onto a scale with mean 100 and SD 15; for example, z = -1.4 gives 100 +
     * round(-21) = 79. Groups without an analysis score 0.
     */
    public int standardScore(Group g, Norms n) {
        if(!analysisMap.containsKey(g))
            return 0;

        return  100 + (int) Math.round(15 * zscore(n, g));
    }

    /**
     * Computes (norm mean - measured value) / norm SD, negated for DPRIME, so lower z always
     * counts toward abnormal. For example, mean 400, value 460 and SD 40 give z = -1.5 for a
     * non-DPRIME measure.
     */
    private double zscore(Norms n, Group g) {
        final Analysis     a      = analysis(g);
        final MeanVariance norm   = groupNorm(g, n);
        final int          sign   = n == Norms.DPRIME ? -1 : 1;

        return sign * (norm.getMean() - n.getValue(a)) / norm.getStddev();
    }

    /**
     * The boundary is inclusive, so z = -1.333 is abnormal; it corresponds to a standard score of
     * 80.
     */
    public static boolean isAbnormal(double zscore) {
        return zscore <= -1.333;
    }

    /**
     * Borderline is the open interval between -1.333 and -1.0; z = -1.0 itself counts as normal,
     * and z = -1.2 is borderline.
     */
    public static boolean isBorderline(double zscore) {
        return zscore < -1.000 && !isAbnormal(zscore);
    }

    /**
     * True when every set in the map is empty, including when the map has no entries.
     */
    private <V> boolean allEmpty(Map<?, Set<V>> map) {
        for(Set<?> s : map.values())
            if(!s.isEmpty())
                return false;

        return true;
    }

    /**
     * Grades each group on the four phrase measures, records its worst grade in the normality map,
     * and collects flagged groups per measure. It then writes the overall and per-measure norm
     * notes, the adult-error caution and the pattern notes derived from set arithmetic over those
     * groups.
     */
    void checkNorms() {
        final EnumSet<Group> blocks;
        final EnumSet<Group> all;


        // Format 1 grades the quarters and every group; format 6 grades the halves and the Group
        // range from H1 to T. Both rely on Group's declaration order for EnumSet.range.
        if(test.getFormat() == 1) {
            blocks = EnumSet.range(Group.Q1, Group.Q4);
            all    = EnumSet.allOf(Group.class);
        }
        else if(test.getFormat() == 6) {
            blocks = EnumSet.range(Group.H1, Group.H2);
            all    = EnumSet.range(Group.H1, Group.T);
        }
        else {
            return;
        }

        // Each map holds, per measure, the groups whose z-score fell into that band; superb is a
        // subset of normal where z >= 1.
        final Map<Norms, Set<Group>> borderline = new EnumMap<Norms, Set<Group>>(Norms.class);
        final Map<Norms, Set<Group>> abnormal   = new EnumMap<Norms, Set<Group>>(Norms.class);
        final Map<Norms, Set<Group>> normal     = new EnumMap<Norms, Set<Group>>(Norms.class);
        final Map<Norms, Set<Group>> superb     = new EnumMap<Norms, Set<Group>>(Norms.class);

        for(Norms norm : normalityPhraseNotes.keySet()) {
            borderline.put(norm, EnumSet.noneOf(Group.class));
            abnormal.put(norm,   EnumSet.noneOf(Group.class));
            normal.put(norm,     EnumSet.noneOf(Group.class));
            superb.put(norm,     EnumSet.noneOf(Group.class));
        }

        final Set<Group> antQs = EnumSet.noneOf(Group.class);
        final Set<Group> mQs   = EnumSet.noneOf(Group.class);

        // A group's state is the worst band across the four measures; abnormal always overrides,
        // and borderline only upgrades from normal.
        for(Group block : all) {
            Normality state = Normality.NORMAL;

            for(Norms norm : normalityPhraseNotes.keySet()) {
                double z = zscore(norm, block);

                if(isAbnormal(z)) {
                    abnormal.get(norm).add(block);
                    if(state != Normality.ABNORMAL)
                        state = Normality.ABNORMAL;
                }
                else if(isBorderline(z)) {
                    borderline.get(norm).add(block);

                    if(state == Normality.NORMAL)
                        state = Normality.BORDERLINE;
                }
                else {
                    normal.get(norm).add(block);

                    // Reached only when z > -1, so superb groups are also in the normal set.
                    if(z >= 1)
                        superb.get(norm).add(block);
                }
            }

            normality.put(block, state);

            final Analysis a = analysis(block);

            if(a.excessiveAnticipatory())
                antQs.add(block);

            // Integer percentage of multiple responses per target, with at least 1 target to avoid
            // dividing by zero: 5 of 40 gives 12 and is flagged, while 4 of 40 gives 10 and is
            // not.
            if(100 * a.getMultiple() / Math.max(a.getTarget(), 1) > 10)
                mQs.add(block);
        }

        // Exactly one overall sentence is added: abnormal wins over borderline, and the normal
        // case adds a second cautionary sentence.
        if(!allEmpty(abnormal))
            normNotes.add(NOTE_ABNORMAL);
        else if(!allEmpty(borderline))
            normNotes.add(NOTE_BORDERLINE);
        else {
            normNotes.add(NOTE_NORMAL);
            normNotes.add(NOTE_NORMAL2 + (test.isVisual() ? NOTE_NORMAL2_VISUAL : ""));
        }

        String paragraph = "";
        // Builds one sentence per measure with any borderline or abnormal groups, such as
        // "borderline in Q2 and abnormal in Q4"; measures with neither add nothing.
        for(Map.Entry<Norms, String> entry : normalityPhraseNotes.entrySet()) {
            final Norms      norm   = entry.getKey();
            final Set<Group> bQs    = borderline.get(norm);
            final Set<Group> aQs    = abnormal.get(norm);
            String          phrase  = "";

            if(!bQs.isEmpty()) {
                phrase  = "borderline in " + join(", ", bQs);
                if(!aQs.isEmpty())
                    phrase += " and ";
            }

            if(!aQs.isEmpty())
                phrase += "abnormal in " + join(", ", aQs);

            if(!phrase.isEmpty())
                paragraph += MessageFormat.format(entry.getValue(), phrase);
        }

        if(!antQs.isEmpty())
            paragraph += MessageFormat.format(NOTE_ANTICIPATORY, join(", ", antQs));

        if(!mQs.isEmpty())
            paragraph += MessageFormat.format(NOTE_MULTIPLE, join(", ", mQs));


        // Each template starts with a space, so trim removes the leading one.
        if(paragraph.length() > 0)
            normNotes.add(paragraph.trim());

        boolean child = test.getAge() < 12.5;
        Analysis total = analysis(Group.T);

        // Because && binds tighter than ||, the note needs an abnormal commission score with fewer
        // than 5 commission responses, or an abnormal omission score with fewer than 5 omissions,
        // in the total group.
        if(!child && (
                !abnormal.get(Norms.COMMISSION).isEmpty() &&
                  total.getCommissionTimes().getResponseCount() < 5 ||
                !abnormal.get(Norms.OMISSION).isEmpty() &&
                  total.getOmission() < 5))
            normNotes.add(NOTE_ADULT_ERRORS);

        // Blocks not normal on all four measures; a borderline score counts as not normal here.
        final Set<Group> abnormalQuarters = EnumSet.copyOf(blocks);
        final Set<Group> normalQuarters =
            EnumSet.copyOf(normal.get(Norms.VARIABILITY));

        normalQuarters.retainAll(normal.get(Norms.RESPONSE));
        normalQuarters.retainAll(normal.get(Norms.COMMISSION));
        normalQuarters.retainAll(normal.get(Norms.OMISSION));

        abnormalQuarters.removeAll(normalQuarters);

        // Only exact quarter sets have messages, so format 6 halves never match.
        if(quarterPatterns.containsKey(abnormalQuarters))
            patternNotes.add(quarterPatterns.get(abnormalQuarters));

        // A single flagged block adds this note in addition to any quarter-pattern message.
        if(abnormalQuarters.size() == 1)
            patternNotes.add(NOTE_DISTRACTION);

        // Blocks with a superb response time whose commission score is not normal.
        Set<Group> quickQs = EnumSet.copyOf(superb.get(Norms.RESPONSE));
        quickQs.removeAll(normal.get(Norms.COMMISSION));
        if(!quickQs.isEmpty())
            patternNotes.add(MessageFormat.format(NOTE_QUICK, join(", ", quickQs)));

        // Blocks with a superb commission score whose response time is not normal, unless that
        // covers every graded block.
        Set<Group> safeQs =  EnumSet.copyOf(superb.get(Norms.COMMISSION));
        safeQs.removeAll(normal.get(Norms.RESPONSE));
        if(!safeQs.isEmpty() && !safeQs.equals(blocks))
            patternNotes.add(MessageFormat.format(NOTE_SAFE, join(", ", safeQs)));

        // Blocks normal on variability, commission and omission but not on response time, limited
        // to the graded blocks.
        Set<Group> slowQuarters =  EnumSet.copyOf(normal.get(Norms.VARIABILITY));
        slowQuarters.retainAll(normal.get(Norms.COMMISSION));
        slowQuarters.retainAll(normal.get(Norms.OMISSION));
        slowQuarters.removeAll(normal.get(Norms.RESPONSE));
        slowQuarters.retainAll(blocks);

        // Four blocks can only occur with format 1, since format 6 grades two halves.
        if(slowQuarters.size() == 4) {
            patternNotes.add(NOTE_SLUGGISH);
        }

    }

    public Validity getValidity() {
        return getValidity(validityNotes);
    }

    /**
     * Returns the live list, so edits by a caller change later getValidity results.
     */
    public List<ValidityNote> getValidityNotes() {
        return validityNotes;
    }

    public List<String> getResponseValidityNotes() {
        return responseNotes;
    }

    public List<String> getOtherNotes() {
		return otherNotes;
    }

    /**
     * Null for groups not graded by checkNorms.
     */
    public Normality getNormality(Group g) {
        return normality.get(g);
    }

    /**
     * Worst grade over every graded group, including the total; an empty map gives NORMAL.
     */
    public Normality getNormality() {
        Normality result = Normality.NORMAL;

        for(Normality value : normality.values())
            if(value.ordinal() > result.ordinal())
                result = value;

        return result;
    }

    public List<String> getNormNotes() {
        return normNotes;
    }

    /**
     * The three ACI parts each use a different measure: response time in Half 1, d-prime in Half 2
     * and variability in the total.
     */
    public double getACI_H1() {
        return zscore(Norms.RESPONSE, Group.H1);
    }

    public double getACI_H2() {
        return zscore(Norms.DPRIME, Group.H2);
    }

    public double getACI_T() {
        return zscore(Norms.VARIABILITY, Group.T);
    }

    /**
     * Sums the three parts and adds a fixed offset of 1.8; for example, -0.9, -0.8 and -0.5 give
     * -0.4. Missing data returns 0, which matchesADHD treats as not matching.
     */
    public double getACI() {
        if (norms == null || !analysis(Group.H1).isUsable() || !analysis(Group.H2).isUsable()) {
            return 0;
        }
        return getACI_H1() + getACI_H2() + getACI_T() + 1.8;
    }

    public ACIState getACIState() {
        // Missing data is reported before the auditory type, so an auditory test without usable
        // halves is NA-DATA.
        if (norms == null || !analysis(Group.H1).isUsable() || !analysis(Group.H2).isUsable()) {
            return ACIState.NA_DATA;
        } else if (!test.isVisual()) {
            return ACIState.NA_TYPE;
        } else {
            return matchesADHD() ? ACIState.NWNL : ACIState.NORMAL;
        }
    }

    /**
     * Only a strictly negative ACI matches.
     */
    public boolean matchesADHD() {
        return getACI() < 0;
    }

    /**
     * False as soon as any analysed group has too few correct or too many anticipatory responses.
     */
    public boolean getMaxResponseValidity() {
        for (Analysis a : analysisMap.values())
            if (a.insufficientCorrect() || a.excessiveAnticipatory())
                return false;
        return true;
    }

    /**
     * An abnormal overall grade or an NWNL ACI rules out full response validity before per-group
     * checks run.
     */
    public boolean getFinalResponseValidity() {
        if (getNormality() == Normality.ABNORMAL)
            return false;
        if (getACIState() == ACIState.NWNL)
            return false;
        return getMaxResponseValidity();
    }

    /**
     * More than 30 omissions in the total group.
     */
    public boolean hasExcessiveOmissions() {
        return analysis(Group.T).getOmission() > 30;
    }

    /**
     * More than 10 commission responses in Half 1.
     */
    public boolean hasExcessiveCommissions() {
        return analysis(Group.H1).getCommissionTimes().getResponseCount() > 10;
    }

    /**
     * A Half 2 response-time skew above 100.
     */
    public boolean hasExcessiveSkew() {
        return analysis(Group.H2).getSkew() > 100;
    }

    /**
     * Needs more than 6 commission responses in Half 2; then the mean commission time must exceed
     * the mean correct time by more than 75, so 480 against 400 is flagged and 470 against 400 is
     * not.
     */
    public boolean hasSlowCommissionErrors() {
        Analysis h2 = analysis(Group.H2);
        if (h2.getCommissionTimes().getResponseCount() <= 6)
            return false;
        return h2.getCommissionTimes().getMean() - h2.getCorrectResponse().getMean() > 75.0;
    }

    /**
     * Checks run in order: test type, then age, then an abnormal result that also matches the ACI
     * pattern; any single rule flagged gives CAUTION.
     */
    public String getPerformanceValidity() {
        if (!test.isVisual())
            return "NA-AUDITORY";
        if (test.getAge() < 17)
            return "NA-AGE";
        if (getNormality() == Normality.ABNORMAL && matchesADHD()) {
            if (hasExcessiveOmissions() || hasExcessiveCommissions() || hasExcessiveSkew() || hasSlowCommissionErrors())
                return "CAUTION";
            return "OK";
        } else
            return "NA-NORMAL";
    }

    /**
     * Follows the same gating as getPerformanceValidity and adds the flag count and reason list
     * when any rule is flagged.
     */
    public String getPerformanceValidityNote() {
        if (!test.isVisual())
            return "Performance Validity is not yet available for the Auditory T.O.V.A. test.";
        if (test.getAge() < 17)
            return "Performance Validity is applicable only to ages 17 or above.";
        if (getNormality() == Normality.ABNORMAL && matchesADHD()) {
            String reasons = getPVreasons();
            int count = getPVcount();
            if (count > 0) {
                return "<b>Performance Validity</b> is a measure of unusual patterns of " +
                       "performance that are not typically seen in attention disorders. " +
                       "Performance Validity is only applicable to ages 17 or older and when the  " +
                       "overall test performance is not within normal limits. " +
                       "When the possibility of secondary gain exists, malingering (faking bad) " +
                       "should be ruled out." +
                       " In this test, performance validity was flagged " +
                       count + " out of 4 times: " + reasons + " " +
                       "Only the clinician can determine if the test performance " +
                       "is consistent with an attention disorder and/or the result of " +
                       "malingering or poor effort.";
            } else {
                return "No Performance Validity rules have been flagged.";
            }
        }
        return "Performance Validity is applicable only to outcomes that are outside of normal limits.";
    }

    /**
     * Counts how many of the four performance-validity rules are flagged, from 0 to 4.
     */
    private int getPVcount() {
        return
           (hasExcessiveOmissions() ? 1 : 0) +
           (hasExcessiveCommissions() ? 1 : 0) +
           (hasExcessiveSkew() ? 1 : 0) +
           (hasSlowCommissionErrors() ? 1 : 0);
    }

    /**
     * Each flagged rule adds a clause ending in ", "; the last separator then becomes "." and the
     * one before it " and ". For example, "a, b, c, " turns into "a, b and c.", and a single
     * clause simply ends with ".".
     */
    private String getPVreasons() {
        StringBuilder sb = new StringBuilder();
        if (hasExcessiveOmissions()) {
            sb.append("omission errors were greater than 30 in the Total, ");
        }
        if (hasExcessiveCommissions()) {
            sb.append("commission errors were greater than 30 in Half 1, ");
        }
        if (hasExcessiveSkew()) {
            sb.append("the response time skew in Half 2 was greater than 100 ms, ");
        }
        if (hasSlowCommissionErrors()) {
            sb.append("the commission error response time in Half 2 was more than 75 ms slower than the correct response time, ");
        }
        int i = sb.length();
        if (i > 0) {
            i = sb.lastIndexOf(", ");
            sb.replace(i, i+2, ".");
            i = sb.lastIndexOf(", ");
            if (i >= 0) {
                sb.replace(i, i+2, " and ");
            }
        }
        return sb.toString();
    }

    /**
     * Flags a total-group commission or omission z-score below -11/3, about -3.667, which is a
     * standard score of roughly 45.
     */
    public boolean hasExcessiveErrorsSEI() {
        if (zscore(Norms.COMMISSION, Group.T) < -11 / 3.0)
            return true;
        if (zscore(Norms.OMISSION, Group.T) < -11 / 3.0)
            return true;
        return false;
    }

    /**
     * Standard deviation of correct response times in the total group of 180 or more.
     */
    public boolean hasExcessiveVariabilitySEI() {
        return analysis(Group.T).getCorrectResponse().getStddev() >= 180.0;
    }

    /**
     * Needs more than 6 post-commission responses in Half 2, with a mean no slower than the mean
     * correct response time.
     */
    public boolean hasFastPostCommissionSEI() {
        Analysis h2 = analysis(Group.H2);
        if (h2.getPostCommission().getResponseCount() <= 6)
            return false;
        return h2.getPostCommission().getMean() <= h2.getCorrectResponse().getMean();
    }

    /**
     * Same minimum count as the performance rule, but here any commission mean at or above the
     * correct mean is flagged.
     */
    public boolean hasSlowCommissionSEI() {
        Analysis h2 = analysis(Group.H2);
        if (h2.getCommissionTimes().getResponseCount() <= 6)
            return false;
        return h2.getCommissionTimes().getMean() >= h2.getCorrectResponse().getMean();
    }

    /**
     * Counts how many of the four exaggeration rules are flagged, from 0 to 4.
     */
    public int getSymptomExaggerationIndex() {
        return
           (hasExcessiveErrorsSEI() ? 1 : 0) +
           (hasExcessiveVariabilitySEI() ? 1 : 0) +
           (hasFastPostCommissionSEI() ? 1 : 0) +
           (hasSlowCommissionSEI() ? 1 : 0);
    }

    /**
     * Same gating as performance validity; an index of 0 or 1 gives OK, and 2, 3 or 4 step up
     * through NOTE, CAUTION and WARNING.
     */
    public String getSymptomExaggeration() {
        if (!test.isVisual())
            return "NA-AUDITORY";
        if (test.getAge() < 17)
            return "NA-AGE";
        if (getNormality() == Normality.ABNORMAL && matchesADHD()) {
            switch (getSymptomExaggerationIndex()) {
                case 2: return "NOTE";
                case 3: return "CAUTION";
                case 4: return "WARNING";
                default: return "OK";
            }
        } else
            return "NA-NORMAL";
    }

    public List<String> getPatternNotes() {
        return patternNotes;
    }

    /**
     * Chooses the summary from overall validity: NOTE and VALID use normality and the ACI, CAUTION
     * uses normality alone, and INVALID reaches the final return.
     */
    public String getSummary() {
        String end = "";
        switch (getValidity()) {
            case NOTE:
                // There is deliberately no break here: NOTE continues into the VALID branch with
                // this sentence appended to its result.
                end = " However, please see the Session and Response Validity section.";
            case VALID:
                if (test.isScreening()) {
                    // Screening gives only two outcomes, and anything other than normal with a
                    // non-matching ACI leads to referral.
                    if (getNormality() == Normality.NORMAL && !matchesADHD()) {
                        return SCREENING_NORMAL + end;
                    } else {
                        return SCREENING_ABNORMAL + end;
                    }
                } else {
                    switch (getNormality()) {
                        case NORMAL:     return (matchesADHD() ? SUMMARY_ATTENTION : SUMMARY_NORMAL) + end;
                        case BORDERLINE: return (matchesADHD() ? SUMMARY_BORDERLINE_ATT : SUMMARY_BORDERLINE) + end;
                        case ABNORMAL:   return (matchesADHD() ? SUMMARY_ADHD : SUMMARY_ABNORMAL) + end;
                    }
                }
            case CAUTION:
                // Caution summaries ignore the ACI; only the borderline case has a separate
                // screening wording.
                switch (getNormality()) {
                    case NORMAL:     return SUMMARY_CAUTION_NORMAL;
                    case BORDERLINE: return (test.isScreening() ? SCREENING_BORDERLINE : SUMMARY_CAUTION_BORDER);
                    case ABNORMAL:   return SUMMARY_CAUTION;
                }
        }
        return SUMMARY_INVALID;
    }
}
