/*
 * Formats, as a ratio, a participant's normed mean correct-response time over their normed mean
 * commission time, using per-group norms held in two maps.
 */
package com.beldevia.reports.tova;

import com.beldevia.reports.Analysis;
import com.beldevia.reports.Group;
import com.beldevia.util.MeanVariance;

import java.util.Map;

final class ResponseCommissionRatioField extends AnalyzedDataPage.NormedField {
	final AnalyzedDataPage page;

	private final Map responseNorms;

	private final Map commissionNorms;

	ResponseCommissionRatioField(AnalyzedDataPage page, String header,
			Map responseNorms, Map commissionNorms) {
		super(header);
		this.page = page;
		this.responseNorms = responseNorms;
		this.commissionNorms = commissionNorms;
	}

	@Override
	public String getField(Group g, Analysis a) {
		// The Group keys both norm maps, and each value must be a MeanVariance or the cast fails.
		double response = AnalyzedDataPage.standardScore(a.getCorrectResponse()
				.getMean(), (MeanVariance) responseNorms.get(g), 1);
		double commission = AnalyzedDataPage.standardScore(a
				.getCommissionTimes().getMean(), (MeanVariance) commissionNorms
				.get(g), 1);
		// Both scores are doubles, so a commission score of zero gives Infinity or NaN rather than
		// an exception.
		return AnalyzedDataPage.ratioFormat().format(response / commission);
	}
}
