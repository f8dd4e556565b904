/*
 * A histogram field whose value for each analysis is element 1 of the array from getExGaussianAll.
 */
package com.beldevia.reports.tova;

import com.beldevia.reports.Analysis;

final class ExGaussianAllSigmaField extends HistogramPage.AbstractField {
	final HistogramPage page;
	
	ExGaussianAllSigmaField(HistogramPage page, String name) {
		super(name);
		this.page = page;
	}
	
	@Override
	public double getValue(Analysis a) {
		return a.getExGaussianAll()[1];
	}
}
