/*
 * Turns a bound Calendar value model into read-only age label text, measured against the current
 * date, and ignores writes back through the converter.
 */
package com.beldevia.ui;

import com.jgoodies.binding.value.AbstractConverter;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.SubjectInfo;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class AgeConverter extends AbstractConverter {

	public AgeConverter(ValueModel subject) {
		super(subject);
	}

	@Override
	public Object convertFromSubject(Object calendar) {
		// A null calendar shows as empty text instead of an age.
		if (calendar == null)
			return "";
		return new StringBuilder(" Age: ").append(
				SubjectInfo.ageString(new GregorianCalendar(), (Calendar) calendar)).toString();
	}

	@Override
	public void setValue(Object value) {
	}

}
