/*
 * Holds a test subject's personal details (number, name, birth date, sex, plus a map of extra
 * fields keyed by FieldDef) and reloads itself from the current database session by its id.
 * Identity follows the persistence id once one is set. Setters marked @Bound change the bean's
 * properties, and setName parses a single string into first and last names through those setters.
 * Age is derived from the birth date, either as fractional years or as a years-months-days string
 * measured against a given calendar.
 */
package com.beldevia.data;

import com.beldevia.db.DB;
import com.beldevia.db.Persistent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents personal information about the subject of a test.
 * 
 */
public class SubjectInfo extends BoundBean implements Persistent<SubjectInfo>, CustomFieldContainer, Cloneable {
	private Long subjectid; // for persistence

	private int subjectNumber;

	private String first;
	private String last;

	private Calendar birthDate;

	private boolean male = true;

	private Map<FieldDef, String> customFields;

	@Override
	public SubjectInfo load() {
		// Fetches the stored row for subjectid from the current session, so subjectid must already
		// be set.
		return (SubjectInfo) DB.getCurrentSession().get(getClass(), subjectid);
	}

	public Long getId() {
		return subjectid;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof SubjectInfo) {
			SubjectInfo s = (SubjectInfo) o;
			// Unsaved subjects (null id) equal only themselves; hashCode returns 0 for them to
			// stay consistent.
			if (subjectid == null)
				return this == s;
			return subjectid.equals(s.subjectid);
		}
		return false;
	}

	@Override
	public int hashCode() {
		if (subjectid == null)
			return 0;
		return subjectid.hashCode();
	}

	// Personal Information
	public @Bound void setSubjectNumber(int subject) {
		subjectNumber = subject;
	}

	public int getSubjectNumber() {
		return subjectNumber;
	}

	public @Bound void setFirstName(String first) {
		this.first = first;
	}

	public String getFirstName() {
		return first;
	}

	public @Bound void setLastName(String last) {
		this.last = last;
	}

	public String getLastName() {
		return last;
	}

	public @Bound void setBirthDate(Calendar birthDate) {
		this.birthDate = birthDate;
	}

	public Calendar getBirthDate() {
		return birthDate;
	}

	public @Bound void setMale(boolean male) {
		this.male = male;
	}

	public boolean isMale() {
		return male;
	}

	// Custom information
	public @Bound void setCustomFields(Map<FieldDef, String> customFields) {
		this.customFields = customFields;
	}

	@Override
	public Map<FieldDef, String> getCustomFields() {
		// Created lazily so callers always get a map they can add entries to.
		if (customFields == null)
			customFields = new HashMap<FieldDef, String>();
		return customFields;
	}

	public @Bound void setName(String full_name) {
		// A null name fails here with NullPointerException; an empty or blank name sets both names
		// to null.
		full_name = full_name.trim();
		String split[] = full_name.split(",");
		// Comma form is "Last, First": "Doe, Jane" gives last Doe, first Jane; text after a second
		// comma is ignored.
		if (split.length > 1) {
			setLastName(split[0].trim());
			setFirstName(split[1].trim());
		} else {
			split = full_name.split("[ \t]+");
			final int last = split.length - 1;
			// Every word but the last is the first name: "Mary Ann Smith" gives first "Mary Ann",
			// last "Smith"; a single word becomes the last name only.
			if (last > 0) {
				StringBuffer first = new StringBuffer(split[0]);
				for (int i = 1; i < last; i++)
					first.append(' ').append(split[i]);
				setFirstName(first.toString());
			} else {
				setFirstName(null);
			}
			if (split[last].length() > 0)
				setLastName(split[last]);
			else setLastName(null);
		}
	}
	
	public String getName() {
		List<String> l = new ArrayList<String>();
		String first = getFirstName();
		if (first != null)
			l.add(first);
		String last = getLastName();
		if (last != null)
			l.add(last);
		// Null parts are skipped, so a subject with no names yields an empty string.
		if (l.size() == 0)
			return "";
		StringBuffer fullName = new StringBuffer(l.get(0));
		for (int i = 1; i < l.size(); i++) {
			fullName.append(' ').append(l.get(i));
		}
		return fullName.toString();
	}

	public double getAge() {
		return getAge(new GregorianCalendar());
	}

	public double getAge(Calendar now) {
		return getAge(now, getBirthDate());
	}
	
	public static double getAge(Calendar now, Calendar then) {
		// No birth date yields an age of 0 rather than an error.
		if (then == null)
			return 0;
		else
			// years per millisecond, based on a 365.2422-day year
			return (now.getTimeInMillis() - then.getTimeInMillis())
					* 3.1688765e-11;
	}

	@Deprecated
	public static String ageString(double age) {
		// Approximates with 12 months per year and 30 days per month: 2.5 gives "2y 6m 0d".
		int field, years, months, days;
		field = (int) (age);
		age = age - field;
		years = field;
		field = (int) (age * 12);
		months = field;
		age = age * 12 - field;
		days = (int) Math.round(age * 30);
		return String.format("%dy %dm %dd", years, months, days);
	}
	
	public static String ageString(Calendar now, Calendar then) {
		if (then == null)
			return String.format("%dy %dm %dd", 0, 0, 0);
		// A birth date after the reference date returns this message instead of a negative age.
		if (now.before(then))
			return "You are a time traveller!";
		// Works on a copy so the caller's birth date is not advanced.
		Calendar c = (Calendar) then.clone();
		int years, months, days;
		years = months = days = 0;
		
		// Years, then months, then days, because month lengths vary. Each loop stops past
		// now and then backs off one unit.
		while (!c.after(now)) {
			c.add(Calendar.YEAR, 1);
			years++;
		}
		c.add(Calendar.YEAR, -1);
		years -= 1;
		
		while (!c.after(now)) {
			c.add(Calendar.MONTH, 1);
			months ++;
		}
		c.add(Calendar.MONTH, -1);
		months -= 1;
		
		while (!c.after(now)) {
			c.add(Calendar.DAY_OF_MONTH, 1);
			days ++;
		}
		c.add(Calendar.DAY_OF_MONTH, -1);
		days -= 1;
		
		return String.format("%dy %dm %dd", years, months, days);
	}
	
	public String ageString(Calendar testDate) {
		return ageString(testDate, getBirthDate()); 
	}
	
	public String ageString() {
		return ageString(new GregorianCalendar());
	}

	@Override
	public SubjectInfo clone() {
		try {
			// Object.clone copies fields only, so the birth date Calendar and custom field map
			// stay shared with the original.
			return (SubjectInfo) super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}
}
