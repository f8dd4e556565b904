package com.beldevia.ui.binding;

import com.jgoodies.binding.value.AbstractConverter;
import com.jgoodies.binding.value.ValueModel;

import java.util.Calendar;

/**
 * Converts a Calendar to a Date for use with JFormattedTextField.  Setting
 * the value is not supported.
 */
public class CalendarConverter extends AbstractConverter {

	public CalendarConverter(ValueModel subject) {
		super(subject);
	}

	@Override
	public Object convertFromSubject(Object calendar) {
		if(calendar == null) return null;
		// getTime returns a new Date, so later changes to the same Calendar show only when the
		// subject fires again.
		return ((Calendar)calendar).getTime();
	}

	@Override
	public void setValue(Object date) {
		throw new UnsupportedOperationException("can't set calendars");
	}
}
