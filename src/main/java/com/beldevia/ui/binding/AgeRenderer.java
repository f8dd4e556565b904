package com.beldevia.ui.binding;

import com.beldevia.data.SubjectInfo;

/**
 * Renders a decimal age as an age string
 */
public class AgeRenderer extends FormattedRenderer<Double> {

	/**
	 * Only Double cell values are formatted; anything else renders unchanged.
	 */
	public AgeRenderer() {
		super(Double.class);
	}

	@Override
	protected Object format(Double age) {
		return SubjectInfo.ageString(age.doubleValue());
	}
}
