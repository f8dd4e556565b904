/*
 * Report that walks every supplied test without writing anything to the output stream; the
 * single-test run wraps its test in a one-element iterator and shares the same loop.
 */
package com.beldevia.reports;

import com.beldevia.data.TestInfo;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;

public class ImportCheck
    implements Report
{
    public void runReport(Iterator<TestInfo> tests, OutputStream out)
    {
        // Consumes the iterator to its end; out is never used.
        while(tests.hasNext())
        {
            // grab the next test
           tests.next();
        }
    }

    public void prepReport(Iterator<TestInfo> tests)
    {
    }

    public void runReport(TestInfo test, OutputStream out)
    {
        runReport(Arrays.asList(test).iterator(), out);
    }

    public String getExtension()
    {
        return "";
    }

    public String getDescription() 
    {
        return "";
    }

    public void setProtect(boolean state)
    {
    }

}
