package com.beldevia.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a version number, in the form major.minor[.patch], with an
 * optional "pre" or "beta" label and a build number.
 */
public class Version implements Comparable<Version> {
	private static final Pattern numberPattern = Pattern
			.compile("\\d+");
	private int major, minor, patch, label, build = 0;
	
	/**
	 * Does a best-effort to recognize a version number string, and converts it
	 * to a version number record.
	 */
	public Version(String v) {
		patch = minor = major = 0;
		
		// A version with no label gets 99, so it sorts after pre (0) and beta (1) of the same
		// number.
		if (v.indexOf("pre") > 0) label = 0;
		else if (v.indexOf("beta") > 0) label = 1;
		else label = 99;
		
		Matcher num = numberPattern.matcher(v);

		if (!num.find())
			return;

		// parseInt throws NumberFormatException for a digit run above Integer.MAX_VALUE.
		major = Integer.parseInt(num.group());
		
		if (!num.find())
			return;

		minor = Integer.parseInt(num.group());

		if (!num.find())
			return;

		// The third number is the patch only when it follows a dot.
		if (v.charAt(num.start() - 1) == '.') {
			patch = Integer.parseInt(num.group());

			if (!num.find())
				return;
		}
		
		build = Integer.parseInt(num.group());

		return;
	}

	/**
	 * Compares two version numbers. Returns a positive number if this one is
	 * greater than the other (is more recent). Returns a negative number if this
	 * one is earlier. Returns 0 if they are equivalent.
	 */
	public int compareTo(Version other) {
		int result;
		
		// All fields are non-negative, so these subtractions cannot overflow.
		result = major - other.major;
		if (result != 0)
			return result;
		
		result = minor - other.minor;
		if (result != 0)
			return result;
		
		result = patch - other.patch;
		if (result != 0)
			return result;
		
		// @TODO: Accommodate other labels?
		result = label - other.label;
		if (result != 0)
			return result;
		
		return build - other.build;
	}
	
	/**
	 * Prints the compareTo result for two version strings given on the command line.
	 */
	public static void main(String[] args) {
		Version v1 = new Version(args[0]);
		Version v2 = new Version(args[1]);
		
		System.out.print(v1.compareTo(v2));
	}
}
