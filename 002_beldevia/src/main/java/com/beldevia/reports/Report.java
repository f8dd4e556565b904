package com.beldevia.reports;

import com.beldevia.data.TestInfo;

import java.io.OutputStream;
import java.util.Iterator;

/**
 * Interface implemented by all report generation classes.
 * 
 * Each report type provides a <code>prepReport</code> and a <code>runReport</code>
 * method, along with <code>getExtension</code> and <code>getDescription</code>
 * methods. <code>setProtect</code> controls whether subject names are hidden.
 */
public interface Report {

    /**
     * Setup the report generator before the first test is processed.
     * 
     * The report is allowed to preprocess the data at this time so that
     * runReport has less work to do.
     * 
     * @param input
     *            the Iterator of TestInfo objects to process.
     */
    void prepReport(Iterator<TestInfo> input);

    /**
     * Generate the report.
     * 
     * @param input
     *            The Iterator of TestInfo objects to process.
     * @param output
     *            the OutputStream to write the report into
     */
    void runReport(Iterator<TestInfo> input, OutputStream output) throws Exception;
    
    /**
     * Returns the extension to add to the end of the report file
     * 
     * @return the report file extension
     */
    String getExtension();

    /**
     * Returns a short string containing the name of this report type.
     * 
     * @return the name of this report method
     */
    String getDescription();
    
	/**
	 * Sets whether or not to replace subject names with subject number before
	 * creating the report. This is for use when generating a report that will
	 * be publicly viewable.
	 * 
	 * @param protect
	 *            true to hide subject names
	 */
    void setProtect(boolean protect);

}
