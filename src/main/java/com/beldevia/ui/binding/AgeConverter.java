package com.beldevia.ui.binding;

import com.jgoodies.binding.value.AbstractConverter;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.SubjectInfo;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Converts a Calendar to a string containing the subject's age
 */
public class AgeConverter extends AbstractConverter {

	public AgeConverter(ValueModel subject) {
		super(subject);
	}

	@Override
	public Object convertFromSubject(Object calendar) {
		// No date yields an empty string rather than a bare " Age: " label.
		if(calendar == null) return "";
		// Age is measured against the current clock at each conversion, not against a stored date.
		return " Age: "+SubjectInfo.ageString(new GregorianCalendar(),(Calendar)calendar);
	}

	@Override
	public void setValue(Object string) {
		// the age is read-only
	}
}
