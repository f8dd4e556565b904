/*
 * Writes tests as a T.O.V.A. 8 XML file. It builds an AnalysisXMLReader in export mode, copies the
 * protect and interpret flags onto it, and streams its SAX events through an identity Transformer
 * into the output. Each run creates a new reader.
 */
package com.beldevia.reports;

import com.beldevia.data.TestInfo;
import com.beldevia.xml.SimpleXMLReader;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Export report in TOVA 8 format
 */
public class Export implements Report {
  
  private boolean protect;
  
  @Override
  public void setProtect(boolean protect) { this.protect = protect; }
  
  private boolean interpret;
  
  public void setInterpret(boolean interpret) { this.interpret = interpret; }
  
  /**
   * Nothing needs to be prepared before runReport.
   */
  @Override
  public void prepReport(Iterator<TestInfo> tests) { }

  @Override
  public void runReport(Iterator<TestInfo> tests, OutputStream output) throws TransformerException {
    AnalysisXMLReader analysis = new AnalysisXMLReader(tests);
    analysis.setProtect(protect);
    analysis.setInterpret(interpret);
    analysis.setExport(true);
    // A transformer with no stylesheet serializes the SAX events unchanged.
    Transformer id = TransformerFactory.newInstance().newTransformer();
    SAXSource source = SimpleXMLReader.getSource(analysis);
    id.transform(source, new StreamResult(output));
  }
  
  @Override
  public void runReport(TestInfo test, OutputStream output) throws TransformerException {
    // A single test is wrapped in a one-element iterator and goes through the same path as a
    // batch.
    runReport(Arrays.asList(test).iterator(), output);
  }

	@Override
	public String getExtension() { return ".tova"; }
	
	@Override
	public String getDescription() { return "T.O.V.A. 8 file"; }

}
