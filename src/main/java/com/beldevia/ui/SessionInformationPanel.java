/*
 * Builds a read-only summary of one test session. Date, time, tester, comments and custom fields
 * come through labels bound to a JGoodies presentation model over the test. The recording
 * configuration and any import details are plain labels read once from the test. Names in the
 * read-only session-field preference suppress the session-number row and matching custom fields.
 * All rows are added in the constructor in a fixed order, and optional rows appear only when their
 * data is present.
 */
package com.beldevia.ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.FieldDef;
import com.beldevia.data.Medication;
import com.beldevia.data.Prefs;
import com.beldevia.data.TestInfo;
import com.beldevia.db.CustomFields;

import java.awt.BorderLayout;
import java.awt.Component;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

public class SessionInformationPanel extends JPanel
{
	/**
	 * Created once with the default locale and shared by every panel for date, time, date-time and
	 * whole-number labels.
	 */
	private static final DateFormat dateFormat = DateFormat.getDateInstance();
	private static final DateFormat timeFormat = DateFormat.getTimeInstance();
	private static final DateFormat dateTimeFormat = DateFormat.getDateTimeInstance();
	private static final NumberFormat numberFormat = NumberFormat.getIntegerInstance();

	public SessionInformationPanel (TestInfo test)
	{
		setLayout (new BorderLayout());
		JPanel fields = new LabelledPanel();
		PresentationModel<TestInfo> testModel = new PresentationModel<TestInfo> (test);

		// This one set controls both the session-number row and the custom-field rows below.
		Set<String> hiddenFields = Prefs.getPrefs().getReadOnlySessionFields();

		// date-only and time-only views of date model
		ValueModel dateModel = new CalendarConverter (testModel.getModel ( "date" ) );
		fields.add ("Test Date:", BasicComponentFactory.createLabel (dateModel, dateFormat));
		fields.add ("Test Time:", BasicComponentFactory.createLabel (dateModel, timeFormat));
		if (! hiddenFields.contains("Session number"))
			fields.add ("Session number:", BasicComponentFactory.createLabel (testModel.getModel ( "session" ), numberFormat) );
		fields.add ("Tester:", BasicComponentFactory.createLabel (testModel.getModel ("tester")));

		JLabel medlabel = new JLabel("Medications:",SwingConstants.TRAILING );
		medlabel.setAlignmentY( Component.TOP_ALIGNMENT);
		// Copies the medications into a new list and sets that copy on the model, so the
		// medication panel shows the list just stored through the medications property.
		List<Medication> meds = new ArrayList( test.getMedications() );
		testModel.getModel("medications").setValue( meds );
		// Uses the label-component overload so the caption can be top-aligned beside the
		// multi-line medication panel.
		fields.add(new MedicationPanel(meds,false),medlabel );

		JTextArea commentsText = BasicComponentFactory.createTextArea (testModel.getModel ("comments"));
		commentsText.setWrapStyleWord (true);
		commentsText.setLineWrap (true);
		commentsText.setRows (8);
		// Bound to comments but not editable; word wrapping and eight rows inside a scroll pane
		// keep long comments readable.
		commentsText.setEditable (false);
		fields.add ("Comments:", new JScrollPane (commentsText));

		ValueModel customFieldsModel = testModel.getModel ("customFields");
		// Custom fields come from the session field list in CustomFields, and each visible one is
		// read from the shared customFields model through a MapValueAdapter.
		for (FieldDef customField : CustomFields.getFields().getSessionFields() )
		{
			if (hiddenFields.contains (customField.getName()))
				continue;
			ValueModel model = new MapValueAdapter (customFieldsModel, customField);
			fields.add (customField + ":", BasicComponentFactory.createLabel (model));
		}

		// test configuration
		fields.add ("Format:", new JLabel ( formatString (test.getFormat())) );
		// Shows the session number again among the configuration rows, using the same integer
		// format.
		fields.add ("Session:", BasicComponentFactory.createLabel (testModel.getModel ( "session" ), numberFormat) );
		fields.add ("Serial number:", new JLabel(test.getSerial() ) );
		fields.add ("Version:", new JLabel(test.getVersion()) );
		if (test.getDeviceVersions() != null)
			fields.add ("Device versions:", new JLabel(test.getDeviceVersions()) );
		List<Integer> calibration = test.getCalibrationTimes();
		if (calibration != null && calibration.size() > 0)
		{
			// Joins the times with commas and no spaces, so [100, 250, 400] becomes "100,250,400";
			// a null or empty list leaves the row out.
			StringBuffer times = new StringBuffer().append(calibration.get(0));
			for (int i = 1; i < calibration.size(); ++i)
				times.append(",").append (calibration.get(i));
			fields.add ("Calibration times (ms):", new JLabel(times.toString ()));
		}
		fields.add ("Inter-stimulus interval:", new JLabel( Integer.toString(test.getIsi()) ));
		fields.add ("On time:", new JLabel( Integer.toString(test.getOnTime()) ));
		fields.add ("Off time:", new JLabel( Integer.toString(test.getOffTime()) ));
		// Shown as a fixed 150, not read from the test.
		fields.add ("Anticipatory time:", new JLabel( Integer.toString(150) ));

		// only shown for imported sessions
		if (test.getImportFile() != null)
			fields.add ("Import file:", new JLabel( test.getImportFile()) );
		// Goes through a CalendarConverter like the test date, but shows date and time together in
		// one label.
		if (test.getImportDate() != null)
			fields.add ("Import date:", BasicComponentFactory.createLabel (new CalendarConverter(testModel.getModel("importDate")), dateTimeFormat) );

		// getErrors must not return null; an empty list leaves the row out, otherwise each entry
		// becomes one row of a scrolling list.
		if (! test.getErrors().isEmpty())
			fields.add ("Import log:", new JScrollPane (new JList (test.getErrors().toArray())));

		add (fields, BorderLayout.CENTER);
	}

	/**
	 * Maps a format code to a caption: 1 gives "Standard", 6 gives "Short form", and any other
	 * code, such as 3, gives "Test format 3".
	 */
	private static String formatString ( int format )
	{
		switch (format)
		{
			case 1: return "Standard";
			case 6: return "Short form";
			default: return "Test format " + format;
		}
	}
}
