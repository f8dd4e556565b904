/*
 * Exposes a Calendar value model as a java.util.Date for Date-based views, passing null through
 * unchanged.
 */
package com.beldevia.ui;

import com.jgoodies.binding.value.AbstractConverter;
import com.jgoodies.binding.value.ValueModel;

import java.util.Calendar;

public class CalendarConverter extends AbstractConverter {

	public CalendarConverter(ValueModel subject) {
		super(subject);
	}

	@Override
	public Object convertFromSubject(Object calendar) {
		if (calendar == null)
			return null;
		return ((Calendar) calendar).getTime();
	}

	@Override
	public void setValue(Object date) {
		// Every write throws, so views bound here must stay read-only.
		throw new UnsupportedOperationException("can't set calendars");
	}

}
