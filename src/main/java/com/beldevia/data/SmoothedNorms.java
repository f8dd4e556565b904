/*
 * Loads one CSV resource of smoothed norm tables, chosen by test modality and sex, and uses it to
 * turn a test statistic into an equivalent age. The constructor reads the file in pairs of lines
 * and fills a map from norm kind and group to a list of threshold values. effectiveAge then walks
 * one of those lists, where each position stands for a tenth of a year above MIN_AGE.
 */
package com.beldevia.data;

import com.beldevia.reports.Group;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class SmoothedNorms {
	public static final double MIN_AGE = 5.5;
	public static final double MAX_AGE = 19.5;
	
	private static final String sep = ", ";
	
	private Map<Norms, Map<Group, List<Double>>> smoothed;
	
	public SmoothedNorms(boolean visual, boolean male)
		throws FileNotFoundException, UnsupportedEncodingException, IOException 
	{
		String name = "smoothed_norms" + 
		  (visual ? "_visual" : "_auditory") +
		  (male ? "_male" : "_female") + ".csv";

		// The resource is looked up on the system class path; a missing file is reported as
		// FileNotFoundException rather than as a null stream.
		URL url = ClassLoader.getSystemResource(name);
		if (url == null)
			throw new FileNotFoundException(name);

		BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), "US-ASCII"));
		try {
		in.readLine();  // skip the header
		
		smoothed = new EnumMap<Norms, Map<Group, List<Double>>>(Norms.class);
		
		// Records come as a mean line followed by a standard-deviation line; only the mean values
		// are kept. The second read just moves past its partner, and an unpaired last line ends
		// the loop.
		while (true) {
			String mean = in.readLine();
			String stddev = in.readLine();
			if (mean == null || stddev == null)
				break;
			
			// The key is the text before " NRM, "; a line without that marker makes indexOf return
			// -1 and substring throw.
			String header = mean.substring(0, mean.indexOf(" NRM, "));
			Norms n = parseNorm(header);
			Group g = parseGroup(header);
			List<Double> values = parseValues(mean);

			Map<Group, List<Double>> groups = smoothed.get(n);
			if (groups == null) {
				groups = new EnumMap<Group, List<Double>>(Group.class);
				smoothed.put(n, groups);
			}
			// A repeated norm and group pair replaces the values stored earlier.
			groups.put(g, values);
		}
		} finally {
			in.close();
		}
		
	}
	
	private Norms parseNorm(String s) {
		// "COMPER" must be tested before "OMPER", since every commission key also contains
		// "OMPER".
		if (s.contains("RTMEAN"))
			return Norms.RESPONSE;
		else if (s.contains("RTVAR"))
			return Norms.VARIABILITY;
		else if (s.contains("COMPER"))
			return Norms.COMMISSION;
		else if (s.contains("OMPER"))
			return Norms.OMISSION;
		else if (s.contains("DPRIME"))
			return Norms.DPRIME;
		else
			throw new RuntimeException("Unrecognized norm: " + s);
	}

	private Group parseGroup(String s) {
		// Keys ending in T map to Group.T; otherwise the last two characters must name a Group
		// constant, or valueOf throws IllegalArgumentException.
		if (s.endsWith("T"))
			return Group.T;
		else
			return Group.valueOf(s.substring(s.length() - 2));
	}

	private List<Double> parseValues(String csv) {
		ArrayList<Double> l = new ArrayList<Double>();
		
		// The first field, the key, is skipped; each field after a separator is parsed. For
		// example "X NRM, 1.0, 2.5" gives [1.0, 2.5]. The last field has no separator after it, so
		// j becomes -1 and the rest of the line is taken.
		int j, i = csv.indexOf(sep);
		while (i >= 0) {
			i += sep.length();
			j = csv.indexOf(sep, i);
			if (j > i)
				l.add(Double.parseDouble(csv.substring(i, j)));
			else
				l.add(Double.parseDouble(csv.substring(i)));
				
			i = j;
		}
		
		return l;
	}
	
	/**
	 * DPRIME improves as it rises, so the scan advances while stat is above each threshold; the
	 * other norms improve as they fall, so it advances while stat is below. For RESPONSE with
	 * [300, 290, 280] and stat 285, i stops at 2 and the result is 5.5 + 0.2 = 5.7. A stat that
	 * passes every entry gives MIN_AGE + size/10.
	 */
	public double effectiveAge(Norms n, Group g, double stat) {
		List<Double> values = smoothed.get(n).get(g);
		int i = 0;
		if (n == Norms.DPRIME) {
			while (i < values.size() && stat > values.get(i))
				i++;
		} else {
			while (i < values.size() && stat < values.get(i))
				i++;
		}
		
		return MIN_AGE + (i / 10.0);
	}
}
