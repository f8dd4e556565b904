package com.beldevia.data;

import com.beldevia.db.DB;
import com.beldevia.db.Persistent;
import com.beldevia.util.Period;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subject information for a test.
 */
public class SubjectInfo extends BoundBean implements Persistent<SubjectInfo>, CustomFieldContainer, Cloneable {

	// Persistent state
	private Long subjectid;

	@Override
	public SubjectInfo load() {
		return (SubjectInfo) DB.getCurrentSession().get(getClass(), subjectid);
	}

	public Long getId() {
		return subjectid;
	}

	@Override
	public boolean equals(Object o) {
		// Identity is the database id only, so other fields are ignored; a subject not saved yet
		// equals only itself.
		if (o instanceof SubjectInfo) {
			SubjectInfo s = (SubjectInfo) o;
			return subjectid == null ? s == this : subjectid.equals(s.subjectid);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Subjects with no id all hash to 0.
		if (subjectid == null) {
			return 0;
		}

		return subjectid.hashCode();
	}

	private int subjectNumber;
	private String first, last;
	private Calendar birthDate;
	private boolean male = true;
	private boolean blind = false;
	private Map<FieldDef, String> customFields;

	public void setSubjectNumber(int subject) {
		subjectNumber = subject;
	}

	public int getSubjectNumber() {
		return subjectNumber;
	}

	public void setFirstName(String first) {
		this.first = first;
	}

	public String getFirstName() {
		return first;
	}

	public void setLastName(String last) {
		this.last = last;
	}

	public String getLastName() {
		return last;
	}

	public void setBirthDate(Calendar birthDate) {
		this.birthDate = birthDate;
	}

	public Calendar getBirthDate() {
		return birthDate;
	}

	public void setMale(boolean male) {
		this.male = male;
	}

	public boolean isMale() {
		return male;
	}

	/** A blind subject's tests are backed up under the blind upload setting. */
	public void setBlind(boolean blind) {
		this.blind = blind;
	}

	public boolean isBlind() {
		return blind;
	}

	public void setCustomFields(Map<FieldDef, String> customFields) {
		this.customFields = customFields;
	}

	@Override
	public Map<FieldDef, String> getCustomFields() {
		// The map is created on first use, so callers can add to it directly and the field holds
		// their changes.
		if (customFields == null) {
			customFields = new HashMap<FieldDef, String>();
		}
		return customFields;
	}

	/**
	 * @param full_name
	 *            A string in the form "First [Middle [Middle2 [etc.]]] Last" or
	 *            a string in the form "Last, First [Middle [Middle2 [etc.]]]"
	 */
	public void setName(String full_name) {
		// A null name throws here.
		full_name = full_name.trim();
		String[] parsed;
		// Only the first two comma-separated parts are used, so "Smith, John" gives last "Smith"
		// and first "John"; any text after a second comma is dropped.
		parsed = full_name.split(",");
		if (parsed.length > 1) {
			setLastName(parsed[0].trim());
			setFirstName(parsed[1].trim());
		} else {
			// Without a comma the last word is the last name and the rest are first names: "John
			// Paul Smith" gives first "John Paul" and last "Smith". A single word sets first to
			// null, and an empty string sets both to null.
			parsed = full_name.split("[ \t]+");
			int last = parsed.length - 1;
			if (last > 0) {
				StringBuffer firstNames = new StringBuffer(parsed[0]);
				for (int i = 1; i < last; i++)
					firstNames.append(' ').append(parsed[i]);
				setFirstName(firstNames.toString());
			} else {
				setFirstName(null);
			}
			if (parsed[last].length() > 0) {
				setLastName(parsed[last]);
			} else {
				setLastName(null);
			}
		}
	}

	/**
	 * @return The name in the form "First [Middle [Middle2 [etc.]]] Last".
	 */
	public String getName() {
		List<String> l = new ArrayList<String>();
		String first = getFirstName();
		if (first != null) {
			l.add(first);
		}
		String last = getLastName();
		if (last != null) {
			l.add(last);
		}
		// Null name parts are left out, and an empty string is returned when both are null.
		if (l.size() == 0) {
			return "";
		} else {
			StringBuffer full = new StringBuffer(l.get(0));
			for (int i = 1; i < l.size(); i++)
				full.append(' ').append(l.get(i));
			return full.toString();
		}
	}

	/**
	 * @return subject's age now, as a fraction of years
	 * @see #ageString()
	 */
	public double getAge() {
		return getAge(new GregorianCalendar());
	}

	/**
	 * @return subject's age at {@code now}, as a fraction of years
	 * @see #ageString(Calendar)
	 */
	public double getAge(Calendar now) {
		return getAge(now, getBirthDate());
	}

	/**
	 * Calculates age as a fraction of years.<br />
	 * <br />
	 * If {@code then} is null, it returns 0.0
	 * 
	 * @param now
	 *            the ending time
	 * @param then
	 *            the start time
	 * @return the difference between the two dates as a fraction of years;
	 *         returns 0.0 if {@code then} is null
	 */
	public static double getAge(Calendar now, Calendar then) {
		// A subject with no birth date reports age 0.0.
		if (then == null) {
			return 0.0;
		}
		// a time before the birth date gives a negative age, not an error
		if (now.before(then))
			return -getAge(then, now);
		return new Period(now, then).toYears();
	}

	/**
	 * @param age
	 *            the age in years
	 * @return an age description of {@code age}
	 * @deprecated Use {@link #ageString(Calendar, Calendar)}
	 */
	@Deprecated
	public static String ageString(double age) {
		// Months are counted as 30 days, so 10.5 becomes "10y 6m 0d" and 2.25 becomes "2y 3m 0d".
		int years = (int) age;
		age -= years;
		int months = (int) (age * 12);
		age = age * 12 - months;
		int days = (int) Math.round(age * 30.0);
		return String.format("%dy %dm %dd", years, months, days);
	}

	public static String ageString(Calendar now, Calendar then) {
		// a date before the birth date is shown, not thrown
		if (then == null)
			return new Period(0, 0, 0).toString();
		if (now.before(then))
			return "You are a time traveller!";
		return new Period(now, then).toString();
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
			// The checked exception is wrapped so callers need not handle it.
			return (SubjectInfo) super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}

}
