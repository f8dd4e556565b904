package com.beldevia.ui.binding;

import java.text.AttributedCharacterIterator;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Like SimpleDateFormat but builds 2-digit date components relative to subject age.
 */
public class SmartCalendarFormat extends Format {

	/** The youngest the subject is allowed to be in years */
	public static int MINIMUM_AGE = 4;

	/** The youngest the subject could be given the test date in years */ 
	public static int SEARCH_MINIMUM = 0;

	/** The amount before/after the current date to search for in test date fields */
	public static int TEST_DATE_RANGE = -50;

	/**
	 * Parsing tries these in order, so the longest style is matched first.
	 */
	private static final int[] defaultStyles = {DateFormat.LONG, DateFormat.MEDIUM, DateFormat.SHORT};

	private final DateFormat[] fmts;

	private SmartCalendarFormat(int minimumYears, Locale locale, DateFormat[] fmts) {
		Calendar calendar = Calendar.getInstance(locale);
		// The two-digit-year window covers the 100 years ending minimumYears ago: with 4,
		// "two-digit" years fall 104 to 4 years back; with -50 they fall 50 years either side of
		// now.
		calendar.add(Calendar.YEAR, -minimumYears-100);
		Date centuryStart = calendar.getTime();

		this.fmts = fmts;
		for(DateFormat fmt: fmts) {
			// Other DateFormat kinds keep their own two-digit-year handling.
			if(fmt instanceof SimpleDateFormat) {
				((SimpleDateFormat)fmt).set2DigitYearStart(centuryStart);
			}
		}
	}
	
	/**
	 * Builds a SmartCalendarFormat for the default locale
	 * @param minimumYears
	 * @param styles
	 * @return
	 * @see DateFormat#getDateInstance(int, Locale)
	 */
	public static SmartCalendarFormat getDateInstance(int minimumYears, int... styles) {
		return getDateInstance(minimumYears, Locale.getDefault(), styles);
	}

	/**
	 * Builds a SmartCalendarFormat for the specified locale
	 * @param minimumYears The youngest subject in years
	 * @param styles as passed to DateFormat#getDateInstance(int, Locale)
	 * @return a SmartCalendarFormat
	 * @see SimpleDateFormat#set2DigitYearStart(java.util.Date)
	 * @see DateFormat#getDateInstance(int, Locale)
	 */
	public static SmartCalendarFormat getDateInstance(int minimumYears, Locale locale, int... styles) {
		// Without styles, LONG, MEDIUM and SHORT are used; the first style also decides formatted
		// output.
		if(styles.length == 0) styles = defaultStyles;
		DateFormat[] fmts = new DateFormat[styles.length];
		for(int i=0;i<styles.length;i++) fmts[i] = DateFormat.getDateInstance(styles[i],locale);
		return new SmartCalendarFormat(minimumYears, locale, fmts);
	}

	/**
	 * Builds a SmartCalendarFormat for the default locale
	 * @param minimumYears
	 * @param styles
	 * @return
	 * @see DateFormat#getDateTimeInstance(int, int, Locale)
	 */
	public static SmartCalendarFormat getDateTimeInstance(int minimumYears, int... styles) {
		return getDateTimeInstance(minimumYears, Locale.getDefault(), styles);
	}

	/**
	 * Builds a SmartCalendarFormat for the specified locale
	 * @param minimumYears The youngest subject in years
	 * @param styles as passed to DateFormat#getDateTimeInstance(int, int, Locale)
	 * @return a SmartCalendarFormat
	 * @see SimpleDateFormat#set2DigitYearStart(java.util.Date)
	 * @see DateFormat#getDateTimeInstance(int, int, Locale)
	 */
	public static SmartCalendarFormat getDateTimeInstance(int minimumYears, Locale locale, int... styles) {
		if(styles.length == 0) styles = defaultStyles;
		DateFormat[] fmts = new DateFormat[styles.length];
		// Only the date style varies; the time part is always SHORT.
		for(int i=0;i<styles.length;i++) fmts[i] = DateFormat.getDateTimeInstance(styles[i],DateFormat.SHORT,locale);
		return new SmartCalendarFormat(minimumYears, locale, fmts);
	}

	/**
	 * Returns the locales supported by these formats
	 * @see DateFormat#getAvailableLocales()
	 */
	public static Locale[] getAvailableLocales() {
		return DateFormat.getAvailableLocales();
	}

	
	/**
	 * Formats a Calendar in its Date form using the first format.
	 * Like delegating to DateFormat#format(Object, StringBuffer, FieldPosition).
	 * 
	 * @param obj a Calendar
	 */
	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		// only Calendars are accepted
		if(obj instanceof Calendar) {
			return format((Calendar)obj, toAppendTo, pos);
		} else {
			// Null is rejected here too, since it is not an instance of Calendar.
			throw new IllegalArgumentException("object not a Calendar: "+obj);
		}
	}
	
	/**
	 * @see DateFormat#format(Date, StringBuffer, FieldPosition)
	 */
	public StringBuffer format(Calendar calendar, StringBuffer toAppendTo, FieldPosition pos) {
		// use the first Format
		return fmts[0].format(calendar.getTime(), toAppendTo, pos);
	}
	
	@Override
	public AttributedCharacterIterator formatToCharacterIterator(Object obj) {
		// only Calendars are accepted
		if(obj instanceof Calendar) {
			return formatToCharacterIterator((Calendar)obj);
		} else {
			throw new IllegalArgumentException("object not a Calendar: "+obj);
		}
	}
	
	public AttributedCharacterIterator formatToCharacterIterator(Calendar calendar) {
		// use the first Format
		return fmts[0].formatToCharacterIterator(calendar.getTime());
	}

	/**
	 * Parses a Date into a new Calendar.
	 *
	 * @see DateFormat#parse(String, ParsePosition)
	 * @see DateFormat#parseObject(java.lang.String, java.text.ParsePosition)
	 * @see Format#parseObject(java.lang.String, java.text.ParsePosition)
	 */
	@Override
	public Calendar parseObject(String source, ParsePosition pos) {
		Calendar c;
		for(DateFormat fmt: fmts) {
			// Strict parsing makes an out-of-range field fail and fall through to the next style
			// instead of rolling over.
			fmt.setLenient(false);
			// On failure the index of pos is left unchanged, so every style starts from the same
			// place.
			Date d = fmt.parse(source,pos);
			if(d != null) {
				// use the clone of the first Format as a template for the new dates
				c = (Calendar)this.fmts[0].getCalendar().clone();
				c.setTime(d); // immediately calculates all fields in c
				return c;
			}
		}
		// pos now holds the error index set by the last style tried.
		return null; // no match
	}

	/**
	 * Like parseObject(source, ParsePosition) where the ParsePosition starts at
	 * zero and the error index of the failed ParsePosition is the error index
	 * of the exception (if any).
	 * 
	 * @see DateFormat#parse(String)
	 * @see DateFormat#parseObject(String)
	 */
	@Override
	public Calendar parseObject(String source) throws ParseException {
		ParsePosition pos = new ParsePosition(0);
		Calendar d = parseObject(source,pos);
		// The error index comes from the last style that failed.
		if(d == null) throw new ParseException("can't parse "+source, pos.getErrorIndex());
		return d;
	}
}
