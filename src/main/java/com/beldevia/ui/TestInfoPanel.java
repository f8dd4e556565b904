/*
 * Builds an edit form for one test, bound through a JGoodies PresentationModel. Editable fields
 * write into buffered models that share the presentation model's trigger channel. Nothing reaches
 * the TestInfo bean until Save triggers a commit, after which the bean is updated in the current
 * database session. Format, device data, timing and import log are shown as plain labels, and
 * names listed in the read-only session fields preference are left out of the form.
 */
package com.beldevia.ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.list.ArrayListModel;
import com.jgoodies.binding.value.BufferedValueModel;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.FieldDef;
import com.beldevia.data.Medication;
import com.beldevia.data.Prefs;
import com.beldevia.data.TestInfo;
import com.beldevia.db.DB;
import com.beldevia.db.Transactional;
import com.beldevia.db.TransactionalAspect;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.log4j.Logger;

public class TestInfoPanel extends JPanel {

	/**
	 * 
	 * @param test
	 *            the test to configure this panel for
	 */

	public TestInfoPanel(TestInfo test) {
		super(new BorderLayout());

		final JPanel fields = new LabelledPanel();
		final PresentationModel testModel = new PresentationModel(test);

		// A name in this set hides the session number row or any custom field of that name.
		final Set hiddenFields = com.beldevia.data.Prefs.getPrefs().getReadOnlySessionFields();

		// Both the date and time labels read one unbuffered converted model, so they show the
		// stored date.
		final ValueModel dateModel = new CalendarConverter(
				testModel.getModel("date"));
		fields.add("Test Date:", BasicComponentFactory.createLabel(dateModel,
				DF));
		fields.add("Test Time:", BasicComponentFactory.createLabel(dateModel,
				TF));

		if (!hiddenFields.contains("Session number"))
			fields.add("Session number:", BasicComponentFactory
					.createIntegerField(testModel.getBufferedModel("session")));

		fields.add("Tester:", BasicComponentFactory
				.createTextField(testModel.getBufferedModel("tester")));

		JLabel medlabel = new JLabel("Medications:", javax.swing.SwingConstants.TRAILING);
		medlabel.setAlignmentY(0);
		ArrayListModel<Medication> meds = new ArrayListModel<Medication>(test.getMedications());
		// The list goes into the buffer now and reaches the bean only on commit, so edits made in
		// MedicationPanel are saved with the other fields.
		testModel.getBufferedModel("medications").setValue(meds);
		fields.add(new MedicationPanel(null, meds, test.isScreening()), medlabel);

		JTextArea commentsText = BasicComponentFactory
				.createTextArea(testModel.getBufferedModel("comments"));
		commentsText.setWrapStyleWord(true);
		commentsText.setLineWrap(true);
		commentsText.setRows(8);
		fields.add("Comments:", new JScrollPane(commentsText));

		final ValueModel trigger = testModel.getTriggerChannel();

		final ValueModel customFieldsModel;

		customFieldsModel = testModel.getModel("customFields");
		
		// custom session fields are looked up and added here, so their rows keep their place
		{
		java.util.List customFields = PreferencesFrame.fieldData("SessionFieldDef");
		
		Iterator i = customFields.iterator();
		while (i.hasNext()) {
			FieldDef fd = (FieldDef) i.next();
			if (hiddenFields.contains(fd.getName())) continue; 

			// Each custom field reads and writes its entry in the customFields map through the
			// adapter. Its buffer shares the trigger, so one Save commits these fields along with
			// the fixed ones.
			ValueModel model = new MapValueAdapter(customFieldsModel, fd);
			BufferedValueModel buffer = new BufferedValueModel(model, trigger);
			fields.add(fd.toString() + ":", BasicComponentFactory.createTextField(buffer, false));
		}
		}

		fields.add("Format:", new JLabel(formatString(test
				.getFormat())));


		// This label reads the unbuffered session model, so it keeps showing the saved number
		// until Save commits an edit.
		fields.add("Session:", BasicComponentFactory.createLabel(testModel
				.getModel("session"), NumberFormat.getIntegerInstance()));
		fields.add("Serial number:", new JLabel(test.getSerial()));
		fields.add("Version:", new JLabel(test.getVersion()));
		if (test.getDeviceVersions() != null)
			fields.add("Device versions:", new JLabel(test.getDeviceVersions()));

		List calibration = test.getCalibrationTimes();
		if (calibration != null && calibration.size() > 0) {
			// Joins the times with commas and no spaces, e.g. [12, 15, 9] gives "12,15,9".
			StringBuffer times = new StringBuffer().append(calibration.get(0));
			for (int i = 1; i < calibration.size(); i++)
				times.append(",").append(calibration.get(i));
			fields.add("Calibration times (ms):", new JLabel(times.toString()));
		}
		fields.add("Inter-stimulus interval:", new JLabel(Integer.toString(test
				.getIsi())));
		fields.add("On time:", new JLabel(Integer.toString(test.getOnTime())));
		fields.add("Off time:", new JLabel(Integer
				.toString(test.getOffTime())));
		fields.add("Anticipatory time:", new JLabel(Integer.toString(150)));

		if (test.getImportFile() != null)
			fields.add("Import file:", new JLabel(test.getImportFile()));
		if (!test.getErrors().isEmpty()) {
			JList errorList = new JList(test.getErrors().toArray());
			fields.add("Import log:", new JScrollPane(errorList));
		}



		JPanel buttons = new JPanel();
		JButton saveButton = new JButton(new AbstractAction("Save") {
			public void actionPerformed(ActionEvent e) {
				// The commit must come first so the buffered edits are in the bean when it is
				// updated.
				testModel.triggerCommit();
				save((TestInfo) testModel.getBean());
			}
		});

		buttons.add(saveButton);
		this.add(fields, BorderLayout.CENTER);
		this.add(buttons, BorderLayout.SOUTH);
	}

	@Transactional
	private void save(TestInfo test) {
		// Hands the edited test to the current Hibernate session with update, so its state is
		// written with that session's work.
		DB.getCurrentSession().update(test);
	}

	/**
	 * BufferStateAction logs through this.
	 */
	protected static Logger getLogger() {
		return logger;
	}

	private static Logger logger = Logger.getLogger(TestInfoPanel.class);

	private final static DateFormat DF = DateFormat.getDateInstance();

	private final static DateFormat TF = DateFormat.getTimeInstance();

	/**
	 * Maps the format code to a label: 1 gives "Standard", 6 "Short form", and e.g. 3 falls
	 * through to "Test format 3".
	 */
	private static String formatString(int format) {
		switch (format) {
		case 1:
			return "Standard";
		case 6:
			return "Short form";
		}
		return "Test format " + format;
	}
}
