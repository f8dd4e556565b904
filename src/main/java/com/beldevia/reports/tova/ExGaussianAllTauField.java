package com.beldevia.reports.tova;

import com.beldevia.reports.Analysis;

/**
 * A histogram field whose value for each analysis is element 2 of the array from getExGaussianAll.
 */
final class ExGaussianAllTauField extends HistogramPage.AbstractField {
	final HistogramPage page;

	ExGaussianAllTauField(HistogramPage page, String name) {
		super(name);
		this.page = page;
	}
	
	@Override
	public double getValue(Analysis a) {
		return a.getExGaussianAll()[2];
	}
}
