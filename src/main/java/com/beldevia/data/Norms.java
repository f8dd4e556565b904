package com.beldevia.data;

import com.beldevia.reports.Analysis;
import com.beldevia.reports.Group;
import com.beldevia.util.MeanVariance;
import com.beldevia.util.StreamNumberIterator;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.net.URL;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Used for computing T-scores for {@link Analysis} data objects.
 * <p>
 * In order to compute t-scores, it's necessary to know the mean and standard deviation
 * of (some statistical summary of) the actual values that were gathered during the
 * norming process, as well as the patient's own scores.  This class only stores
 * the information required to compute the former.
 */
public enum Norms {
	RESPONSE("resp"),
	VARIABILITY("var"),
	COMMISSION("comm"),
	OMISSION("omis"),
	DPRIME("dprime");
	
	/**
	 * The reporting groups of norming data for which t-scores will be computed.
	 */
	static final Group[] groups = {Group.Q1, Group.Q2, Group.Q3, Group.Q4, Group.H1, Group.H2, Group.T};
	
	private final String basename;
	
	private Norms(String basename) {
		this.basename = basename;
	}
	
	/**
	 * Returns the norming figure for this {@code Norms} constant from a given {@link Analysis}.
	 * This method always returns a value; {@code 0.0} is returned if an invalid record is
	 * supplied and the chosen norm is derived directly from the existing data (commission and
	 * omission errors).
	 * @param analysis the {@code Analysis} object to extract a value from
	 * @return the requested value
	 */
	public double getValue(Analysis analysis) {
		switch (this) {
			case RESPONSE:
				return analysis.getCorrectResponse().getMean();
			case VARIABILITY:
				return analysis.getCorrectResponse().getStddev();
			case COMMISSION:
				// Percent of nontargets answered: 3 of 150 gives 2.0. A zero count returns 0.0
				// rather than dividing by zero.
				return analysis.getNontarget() == 0 ? 0.0 :
					(100.0 * analysis.getCommissionTimes().getResponseCount()) / analysis.getNontarget();
			case OMISSION:
				return analysis.getTarget() == 0 ? 0.0 :
					(100.0 * analysis.getOmission()) / analysis.getTarget();
			case DPRIME:
				return analysis.getDPrime();
		}
		return 0.0;
	}
	/**
	 * Generates a norm file name for this norm type and visual/auditory mode.
	 * @param visual if {@code true}, the mode is visual, otherwise auditory
	 * @return the file name
	 */
	static String getFileName(Norms type, boolean visual) {
		// VARIABILITY in visual mode gives vvar.nrm; auditory mode gives avar.nrm.
		return new StringBuilder(visual ? "v" : "a").append(type.basename)
			.append(".nrm").toString();
	}
	/**
	 * Skips over a given count of numbers in a {@code Double} iterator.
	 * This method has no effect if 0 or negative numbers are passed.
	 * @param norm the {@code Iterator<Double>} object
	 * @param count the count
	 */
	private static void skip(Iterator<Double> norm, int count) {
		while (count-- > 0)
			norm.next();
	}
	/**
	 * Pulls the mean and standard deviation from a {@code Double} iterator and
	 * makes a {@link MeanVariance} object from them.
	 * @param norm the {@code Iterator<Double>} object
	 * @return the {@code MeanVariance} object
	 * @throws NoSuchElementException
	 */
	private static MeanVariance nextNorm(Iterator<Double> norm) {
		final double mean = norm.next(), stddev = norm.next();
		return new MeanVariance(-1, mean, stddev);
	}
	/**
	 * Checks the next two values in a {@code Double} iterator to see if they
	 * specify an age range that includes the specified age.
	 * That is: if the next two numbers are a minimum and maximum surrounding
	 * a specified age, returns {@code true}.
	 * @param norm the {@code Iterator<Double>} object
	 * @param age the age to check against
	 * @return {@code true} if the next two values in the iterator are a range containing {@code age}
	 * @throws NoSuchElementException
	 */
	private static boolean ageInRange(Iterator<Double> norm, double age) {
		final double lo = norm.next(), hi = norm.next();
		// Half-open range: with lo 6 and hi 8, age 7.9 matches but 8 falls to the next block.
		return age >= lo && age < hi;
	}
	private static boolean allZero(Map<Group, MeanVariance> map, Iterable<Group> groups) {
		for (Group group : groups) {
			final MeanVariance mv = map.get(group);
			if (Math.abs(mv.getMean()) > 0.001 ||
					Math.abs(mv.getStddev()) > 0.001)
				return false;
		}
		return true;
	}
	static Map<Group, MeanVariance> findNorm(Iterator<Double> norm, double age, boolean male) {
		// The file starts with one number that is not part of any age block.
		norm.next();	// skip the leading value
		// Exits only on a matching block, and a non-matching block is skipped whole (28 numbers).
		// Running out of numbers throws NoSuchElementException, which getNorms reports as
		// EOFException.
		while (true) {
			if (ageInRange(norm, age)) {
				// found the right age group -- now pluck out scores for the correct gender
				if (!male)
					skip(norm, 2);
				final Map<Group, MeanVariance> ret = new EnumMap<Group, MeanVariance>(Group.class);
				ret.put(groups[0], nextNorm(norm));
				for (int i = 1; i < groups.length; ++i) {
					skip(norm, 2);	// skip the other gender's scores
					ret.put(groups[i], nextNorm(norm));
				}
				return ret;
			}
			// found the wrong age group -- skip over its norms
			skip(norm, groups.length * 4);
		}
	}
	static boolean validateFormat(Map<Group, MeanVariance> norm, boolean isShort) {
		final Set<Group>
			set = EnumSet.of(Group.Q3, Group.Q4, Group.H1, Group.H2);
		// Format 6 must have all-zero Q3, Q4, H1 and H2, and format 1 must not; a mismatch rejects
		// the data.
		if (isShort != allZero(norm, set))
			return false;
		if (isShort) {
			// Removal comes first so the renamed entries survive: Q1 and Q2 become H1 and H2,
			// leaving H1, H2 and T.
			norm.keySet().removeAll(set);
			norm.put(Group.H1, norm.remove(Group.Q1));
			norm.put(Group.H2, norm.remove(Group.Q2));
		}
		return true;
	}
	/**
	 * Reads normative data from a file resource and returns a {@code Map} of computed
	 * {@link MeanVariance} objects associated with the appropriate {@link Group} constants.
	 * @param type the norming statistic to read
	 * @param visual if {@code true}, visual norms are requested
	 * @param format the format of the test, either 1 or 6
	 * @param age the subject's age
	 * @param male if {@code true}, male norms are used
	 * @return the norming data
	 * @throws IOException
	 */
	private static Map<Group, MeanVariance> getNorms(Norms type, boolean visual, int format, double age, boolean male)
		throws IOException
	{
		final String normFileName = getFileName(type, visual);
		final URL url = ClassLoader.getSystemResource(normFileName);
		if (url == null) throw new FileNotFoundException(normFileName);
		final Reader in = new BufferedReader(new InputStreamReader(url.openStream(), "US-ASCII"));
		final StreamTokenizer tok = new StreamTokenizer(in);
		// Text after # on a line is ignored.
		tok.commentChar('#');
		try {
			final Map<Group, MeanVariance> ret = findNorm(new StreamNumberIterator(tok), age, male);
			final boolean isShort = format == 6;
			if (!validateFormat(ret, isShort))
				throw new EOFException("no norming data for test format " +
					format + " at age " + age);
			return ret;
		} catch (NoSuchElementException e) {
			throw new EOFException("no valid norm data found for this test");
		} finally {
			in.close();
		}
	}
	public static Map<Norms, Map<Group, MeanVariance>> getNorms(boolean visual, int format, double age, boolean male) throws IOException {
		// Any other format, or any norm type without data, returns null instead of a partial map.
		// A missing file still throws FileNotFoundException, which is not caught here.
		if (format == 1 || format == 6) try {
			final Map<Norms, Map<Group,MeanVariance>> norms = new EnumMap<Norms, Map<Group,MeanVariance>>(Norms.class);
			for (Norms type : values())
				norms.put(type, getNorms(type, visual, format, age, male));
			return norms;
		} catch (EOFException e) {
			// If the norms aren't there, the default action is to just not show anything.
		}
		return null;
	}
}
