/*
 * Measures the span from one calendar instant to another as whole years, then months, then days,
 * plus leftover seconds, by stepping a clone of the start calendar; the result can be shown as
 * text, converted to approximate years, or ordered.
 */
package com.beldevia.util;

import java.util.Calendar;

public class Period implements Comparable<Period> {
    private final int years, months, days, seconds;

    public Period(int y, int m, int d) {
        years = y;
        months = m;
        days = d;
        seconds = 0;
    }
    
    /**
     * Each unit is counted by stepping c forward past now, then back until it is not after now, so
     * it is the most whole units that fit; e.g. then 15 Jan 2020 10:00 and now 20 Mar 2021 09:00
     * give 1y 2m 4d with 82800 seconds left. A null now passes no before/after test, so every
     * field stays zero.
     */
    public Period(Calendar now, Calendar then) {
        if (then == null) {
            seconds = 0;
            days = 0;
            months = 0;
            years = 0;
            return;
        }
        
        Calendar c = (Calendar) then.clone();
        
        int years = 0, months = 0, days = 0;
        
        while(c.before(now)) {
            c.add(Calendar.YEAR, 1);
            years++;
        }
        while(c.after(now)) {
            c.add(Calendar.YEAR, -1);
            years--;
        }
        this.years = years;
        
        while(c.before(now)) {
            c.add(Calendar.MONTH, 1);
            months++;
        }
        while(c.after(now)) {
            c.add(Calendar.MONTH, -1);
            months--;
        }
        this.months = months;
        
        while(c.before(now)) {
            c.add(Calendar.DATE, 1);
            days++;
        }
        while(c.after(now)) {
            c.add(Calendar.DATE, -1);
            days--;
        }
        this.days = days;
        
        if (now == null) {
            seconds = 0;
        } else {
            seconds = (int) (now.getTimeInMillis() - c.getTimeInMillis()) / 1000;
        }
    }
    
    /**
     * Approximates months as twelfths and days as 365ths of a year, ignoring seconds; e.g. 1y 6m
     * 73d gives 1 + 0.5 + 0.2 = 1.7.
     */
    public double toYears() {
        return this.years + (months / 12.0) + (days / 365.0);
    }
    
    @Override
    public String toString() {
        return String.format("%dy %dm %dd", this.years, this.months, this.days);
    }

    /**
     * Returns the first nonzero difference from years down to seconds, so its sign gives the
     * order.
     */
    public int compareTo(Period o) {
        int c = this.years - o.years;
        if (c != 0) return c;
        c = this.months - o.months;
        if (c != 0) return c;
        c = this.days - o.days;
        if (c != 0) return c;
        
        return this.seconds - o.seconds;
    }
}
