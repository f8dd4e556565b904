package com.beldevia.util;

import java.util.Calendar;

/**
 * Ordered field by field: years, then months, days and seconds.
 */
public class Period implements Comparable<Period> {

	private final int years;
	private final int months;
	private final int days;
	private final int seconds;

	public Period(int y, int m, int d){
		years = y;
		months = m;
		days = d;
		seconds = 0;
	}
	
	/**
	 * Constructs a period of time if now is later than then. If then is later than
	 * now, this throws an "IllegalArgumentException." The period is what most
	 * people would consider to be the age between now and the time given in then.
	 * All month lengths are accounted for.
	 * 
	 * @param now
	 *            The later time, which is the reference point for the period
	 * @param then
	 *            The earlier time.
	 * @throws IllegalArgumentException
	 *             If now is before then
	 */
	public Period(Calendar now, Calendar then) throws IllegalArgumentException {
		if(now.before(then))
			throw new IllegalArgumentException("You are a time traveller!");
		
			
		// The clone keeps then unchanged. Each loop steps past now and then backs off one unit.
		// Then 2000-03-10 12:00 and now 2001-05-15 18:00 give 1y 2m 5d and 21600 seconds.
		Calendar c = (Calendar)then.clone();
		int years=0,months=0,days=0;
		while(!c.after(now)){
			c.add(Calendar.YEAR, 1);
			years++;
		}
		c.add(Calendar.YEAR, -1);
		this.years = years - 1;
		
		while(!c.after(now)){
			c.add(Calendar.MONTH, 1);
			months++;
		}
		c.add(Calendar.MONTH,-1);
		this.months = months - 1;
		
		while(!c.after(now)){
			c.add(Calendar.DATE, 1);
			days++;
		}
		c.add(Calendar.DATE,-1);
		this.days = days - 1;
		
		// Only the remainder below one day is left here.
		this.seconds = (int)(now.getTimeInMillis()-c.getTimeInMillis())/1000;
	}
	
	/**
	 * This converts the period to years by assuming that each month is exactly
	 * 1/12 year and that each day is exactly 1/365 year. The number coming out
	 * should be close to accurate for birthday consideration but won't be
	 * perfect
	 */
	public double toYears() {
		// For example, 1y 6m 0d gives 1.5.
		return years + months / 12. + days / 365.;
	}

	public String toString() {
		return String.format("%dy %dm %dd",years,months,days);
	}

	/**
	 * Allows sorting by period
	 */
	public int compareTo(Period o) {
		int c = years-o.years;
		if(c != 0)
			return c;
		c = months - o.months;
		if(c != 0)
			return c;
		c = days - o.days;
		if(c!=0)
			return c;
		
		return seconds - o.seconds;
		
	}


}
