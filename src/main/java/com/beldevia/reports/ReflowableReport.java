package com.beldevia.reports;

import com.beldevia.data.TestInfo;
import com.beldevia.reports.layout.AbstractReflowable;

import java.io.IOException;
import java.util.List;

/**
 * Note that <code>runReport</code> must be overridden by reflowable reports.
 */
public interface ReflowableReport extends Report {
	/**
	 * Set the dimensions for reflow.
	 * @param width width of the document in points
	 * @param height height of the document in points
	 * @param outerMargin in points
	 */
	public void setPageDimensions(int width, int height, int outerMargin);
	/**
	 * Returns the report pages in order from first to last page
	 *
	 * @param tests the tests to print
	 **/
	public List<AbstractReflowable> getReportPages(List<TestInfo> tests)
			throws IOException;
}
