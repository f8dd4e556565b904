/*
 * A Report that can also turn a list of TestInfo into AbstractReflowable pages, possibly throwing
 * IOException.
 */
package com.beldevia.reports;

import com.beldevia.data.TestInfo;
import com.beldevia.reports.layout.AbstractReflowable;

import java.io.IOException;
import java.util.List;

public interface ReflowableReport extends Report {

    public List<AbstractReflowable> getReportPages(List<TestInfo> data)
	    throws IOException;

}
