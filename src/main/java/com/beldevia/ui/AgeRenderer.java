/*
 * Renders Double age cells as text through the SubjectInfo age formatter.
 */
package com.beldevia.ui;

import com.beldevia.data.SubjectInfo;

public class AgeRenderer extends FormattedRenderer<Double> {

	public AgeRenderer() {
		super(Double.class);
	}

	@Override
	protected Object format(Double age) {
		return SubjectInfo.ageString(age);
	}

}
