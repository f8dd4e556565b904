/*
 * Table cell renderer that shows Boolean cells as one of two caller-supplied strings.
 */
package com.beldevia.ui.binding;

public class BooleanRenderer extends FormattedRenderer<Boolean> {

	final private String t,f;
	public BooleanRenderer(String t, String f) {
		super(Boolean.class);
		this.t=t;
		this.f=f;
	}

	@Override
	protected Object format(Boolean orig) {
		return orig ? t : f;
	}
}
