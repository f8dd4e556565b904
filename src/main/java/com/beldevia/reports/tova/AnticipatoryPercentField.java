/*
 * Formats the share of anticipatory responses, target and nontarget combined, among all target and
 * nontarget trials as a percentage.
 */
package com.beldevia.reports.tova;

import com.beldevia.reports.Analysis;
import com.beldevia.reports.Group;

final class AnticipatoryPercentField extends AnalyzedDataPage.NormedField {
	final AnalyzedDataPage page;

	AnticipatoryPercentField(AnalyzedDataPage page, String header) {
		super(header);
		this.page = page;
	}

	@Override
	public String getField(Group g, Analysis a) {
		// Multiplying by 100.0 first keeps the division in floating point, so 3 + 1 anticipatory
		// out of 80 + 20 trials gives 4.0.
		double r = 100.0
				* (a.getAnticipatoryTarget() + a.getAnticipatoryNontarget())
				/ (a.getTarget() + a.getNontarget());
		return AnalyzedDataPage.percentFormat().format(r);
	}
}
