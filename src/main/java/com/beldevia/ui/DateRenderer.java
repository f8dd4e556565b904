/*
 * Renders Calendar values as text by formatting their Date with the DateFormat given at
 * construction.
 */
package com.beldevia.ui;

import java.text.DateFormat;
import java.util.Calendar;

public class DateRenderer extends FormattedRenderer<Calendar> {
	private final DateFormat fmt;

	public DateRenderer(DateFormat fmt) {
		super(Calendar.class);
		this.fmt = fmt;
	}

	@Override
	protected Object format(Calendar calendar) {
		return fmt.format(calendar.getTime());
	}
}
