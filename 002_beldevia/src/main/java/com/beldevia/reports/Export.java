/*
 * Saves tests as an XML file by running an export-mode `AnalysisXMLReader` through an identity
 * transformer into the output stream. The protect and interpret settings are passed on to the
 * reader; export is always on.
 */
package com.beldevia.reports;

import com.beldevia.data.TestInfo;
import com.beldevia.xml.SimpleXMLReader;

import java.io.OutputStream;
import java.util.Iterator;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

public class Export implements Report {
	
	private boolean protect;
	private boolean interpret;
	
	@Override
	public void setProtect(boolean protect) {
		this.protect = protect;
	}
	
	public void setInterpret(boolean interpret) {
		this.interpret = interpret;
	}

	@Override
	public void prepReport(Iterator<TestInfo> tests) {
		// We have no expensive setup to perform.
	}

	@Override
	public void runReport(Iterator<TestInfo> tests, OutputStream output)
		throws TransformerException
	{
		AnalysisXMLReader analysis = new AnalysisXMLReader(tests);
		analysis.setProtect(protect);
		analysis.setInterpret(interpret);
		analysis.setExport(true);
		
		// A transformer built without a stylesheet copies the SAX events straight into the stream
		// as XML.
		Transformer id = TransformerFactory.newInstance().newTransformer();
		SAXSource source = SimpleXMLReader.getSource(analysis);
		id.transform(source, new StreamResult(output));
	}

	@Override
	public String getExtension() {
		return ".tova";
	}

	@Override
	public String getDescription() {
		return "T.O.V.A. 8 file";
	}
}
