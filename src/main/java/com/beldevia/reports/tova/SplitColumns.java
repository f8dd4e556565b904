/*
 * Lays out three child components side by side, passing target widths to the outer two.
 */
package com.beldevia.reports.tova;

import com.beldevia.reports.layout.AbstractReflowable;
import com.beldevia.reports.layout.Reflowable;

import java.awt.Component;
import java.awt.LayoutManager;

final class SplitColumns extends AbstractReflowable {
	final AnalyzedDataPage page;

	SplitColumns(AnalyzedDataPage page, LayoutManager layout) {
		super(layout);
		this.page = page;
	}

	@Override
	public void setTargetWidth(int width) {
		// After 24 units are set aside, the first child gets 36% and the third 64%, so 524 gives
		// 180 and 320. Multiplying before dividing stops 36 / 100 truncating to zero.
		Component[] c = getComponents();
		((Reflowable) c[0]).setTargetWidth((width - 24) * 36 / 100);
		((Reflowable) c[2]).setTargetWidth((width - 24) * 64 / 100);
	}
}
