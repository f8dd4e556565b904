/*
 * Writes one test in TOVA 7 format by building a Tova7File from the test and its import file and
 * dumping it to the output. Given several tests, it writes only the first and prints a message
 * about the rest to stderr.
 */
package com.beldevia.reports;

import com.beldevia.data.TestInfo;
import com.beldevia.file.Tova7File;

import java.io.OutputStream;
import java.util.Iterator;

/**
 * Export report in TOVA 7 format
 */
public class ExportTova7 implements Report {
  
  @Override
	public void setProtect(boolean protect) { }
  
  @Override
	public void prepReport(Iterator<TestInfo> tests) { }

  @Override
	public void runReport(Iterator<TestInfo> tests, OutputStream output) throws Exception {
    // Needs at least one test; on an empty iterator, next throws NoSuchElementException.
    TestInfo test = tests.next();
    runReport(test, output);
    if (tests.hasNext()) System.err.print("Can only export one TOVA 7 file at a time!");
  }
  
  @Override
	public void runReport(TestInfo test, OutputStream output) throws Exception {
    Tova7File tova7 = new Tova7File(test, test.getImportFile());
    tova7.dump(output);
  }

	@Override
	public String getExtension() { return ".T7"; }
	
	@Override
	public String getDescription() { return "TOVA 7 File"; }

}
