/*
 * Table cell renderer that shows Calendar cells as the Calendar's time formatted with the supplied
 * DateFormat.
 */
package com.beldevia.ui.binding;

import java.text.DateFormat;
import java.util.Calendar;

public class DateRenderer extends FormattedRenderer<Calendar> {

	final private DateFormat fmt;
	public DateRenderer(DateFormat ref) {
		super(Calendar.class);
		this.fmt=ref;
	}

	@Override
	protected Object format(Calendar calendar) {
		return fmt.format(calendar.getTime());
	}
}
