/*
 * Renders Boolean cells as one of two strings that the caller supplies.
 */
package com.beldevia.ui;

/** Renders text instead of true/false. */
public class BooleanRenderer extends FormattedRenderer<Boolean> {
	/**
	 * t is shown for true and f for false.
	 */
	private final String t, f;

	public BooleanRenderer(String t, String f) {
		super(Boolean.class);
		this.t = t;
		this.f = f;
	}

	@Override
	protected Object format(Boolean orig) {
		return (orig) ? t : f;
	}
}
