package com.beldevia.ui;

import com.beldevia.util.FileAttachment;

import java.io.File;

/**
 * This is the window to attach clinical records and reports to you send T.O.V.A. Interpretation Support.
 */
public class InterpretationSupportFrame extends ContactFrame {
	private static final String detailsLabelText =
		"<html>Please detail your questions or concerns about the attached session(s) or the T.O.V.A. report in general.</html>";

	public InterpretationSupportFrame(String specialTitle) {
		// Only the title "Export" turns on the fifth flag. The no-argument form passes "" and a
		// null title would throw.
		super("Interpretation Support", "", detailsLabelText, true, specialTitle.equals("Export"), 
		      "https://support-upload.example/scripts/upload/"); 
		attach(orderingKeys);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
	
	public InterpretationSupportFrame() {
		this(""); 
	}
	
	public static void sendExport(File exportFile) { // An exported interpretation set is sent up like a normal interpretation request.
		// The constructor already shows the window, so the export attachment is added after it is
		// visible.
		InterpretationSupportFrame ts = new InterpretationSupportFrame("Export");
		ts.attach(new FileAttachment("Attached sessions") {
			@Override
			public File getFile() throws Exception {
				return super.file = exportFile; // force the name of the file to the exportFile.
			}
		});
	}	
}
