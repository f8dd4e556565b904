/*
 * Renders a number as the label at its integer index: with labels "Low" and "High", the value 1
 * shows "High".
 */
package com.beldevia.ui;

public class EnumRenderer extends FormattedRenderer<Number>
{
	public EnumRenderer(final String... labels)
    {
		super( Number.class );
	    this.labels = labels;
    }

	private final String[] labels;

	@Override protected Object format(final Number orig)
    { return labels[orig.intValue()]; }
}
