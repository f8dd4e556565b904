package com.beldevia.reports;

import com.beldevia.data.TestInfo;

import java.io.OutputStream;
import java.util.Iterator;

/**
 * Generates a report from TestInfo sessions. ReportRunner appends getExtension directly to the
 * output base name.
 */
public interface Report {
	/**
	 * Sets whether the report should be protected from editing.
	 * @param b true will try to protect it
	 */
	public void setProtect(boolean b);
	/** Called before <code>runReport</code>.
	 *
	 * @param tests will be used for <code>runReport</code>
	 */
	public void prepReport(Iterator<TestInfo> tests);
	
	/**
	 * Runs the report.
	 *
	 * @param tests which tests to generate a report for.
	 * @param out write the report here
	 */
	public void runReport(Iterator<TestInfo> tests, OutputStream out)
			throws Exception;
	/** Run report on test.
	 *
	 * @param t The data
	 * @param out write the report here
	 **/
	public void runReport(TestInfo t, OutputStream out) throws Exception;
	
	public String getExtension();
	
	public String getDescription();
}
