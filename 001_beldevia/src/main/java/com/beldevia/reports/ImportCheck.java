package com.beldevia.reports;

import com.beldevia.data.TestInfo;

import java.io.OutputStream;
import java.util.Iterator;

public class ImportCheck
    implements Report
{
    /**
     * Drains the iterator and writes nothing to out; extension and description are empty.
     */
    public void runReport(Iterator<TestInfo> tests, OutputStream out)
    {
        while(tests.hasNext())
        {
            // grab the next test
           tests.next();
        }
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
