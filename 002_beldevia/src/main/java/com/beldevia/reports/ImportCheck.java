/*
 * Implements Report with no effect: the protection flag and report arguments are ignored, and the
 * extension and description are empty.
 */
package com.beldevia.reports;

import com.beldevia.data.TestInfo;

import java.io.OutputStream;
import java.util.Iterator;

public class ImportCheck implements Report
{

    public ImportCheck() {}
    
    @Override
    public void setProtect(boolean protect) {}

    /**
     * The iterator is never advanced and nothing is written to the output stream.
     */
    @Override
    public void runReport(Iterator<TestInfo> tests, OutputStream output) {}
    
    @Override
    public String getExtension() {
        return "";
    }
    
    @Override
    public String getDescription() {
        return "";
    }

}
