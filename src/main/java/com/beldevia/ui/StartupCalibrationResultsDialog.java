/*
 * Decides at startup what to do with a new monitor calibration of one type. Empty or unchanged
 * data is ignored, a GOOD result is saved to SystemPrefs without asking, and MORE_DATA and
 * BAD_ZEROS are only logged. Any other result opens a document-modal dialog with summary and
 * details tabs, which lets the user reject the data or save it anyway. The constructor calls
 * setVisible only in that last branch.
 */
package com.beldevia.ui;

import com.beldevia.data.SystemPrefs;
import com.beldevia.util.MonitorCalibration;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.apache.log4j.Logger;

/**
 * Dialog to show the results of a monitor calibration routine at startup.
 * See also CalibrationResultsDialog.
 */
@SuppressWarnings("serial")
public class StartupCalibrationResultsDialog extends TDialog {
	private static final Logger logger = Logger.getLogger(StartupCalibrationResultsDialog.class);
	
	private static String recommend = "<br><br>We recommend that you reject this calibration data and do not save it for future use.<br><br>For more information and tips, please choose 'Help'.";
	
	public StartupCalibrationResultsDialog(final MonitorCalibration calibration, final String type) {
		super(SubjectsFrame.getMainWindow(), "Calibration Failed", Dialog.ModalityType.DOCUMENT_MODAL);
		final List<Double> calibrationData = calibration.getCalibrationSeconds();
		if (calibrationData.isEmpty()) {
			logger.warn("No calibration data found!");
			return;
		} 
		// Data equal to the stored list for this type has already been seen, so nothing is saved
		// or shown.
		if (SystemPrefs.get().getCalibration(type).equals(calibrationData))
			{ logger.info("No new calibration results"); return; } // keep the old result
		// Every case but the default returns before any component is added, leaving the dialog
		// empty and unshown.
		MonitorCalibration.Result result = calibration.getCurrentResult();
		switch (result) {
		case GOOD:
			setTitle("Calibration Succeeded");
			// keep this data
			logger.info("Found calibration data");
			// The title set above is never seen, since this path does not show the dialog.
			SystemPrefs.get().setCalibration(type, calibrationData);
			return;
		case MORE_DATA:
			logger.warn("Found unexpected MORE_DATA calibration");
			return;
		case BAD_ZEROS:
			logger.info("Found BAD_ZEROS calibration");
			return;
		// Results not handled above, such as BAD_SLOPE, BAD_VAR or BAD_TIME, land here.
		default:
			// reject or save data
			
			logger.info("Found bad calibration data");
			JTabbedPane tabs = new JTabbedPane();
			tabs.add("Summary", makeSummary(calibration));
			tabs.add("Details", CalibrationResultsDialog.makeDetails(calibration));
			add(tabs);
			
			JPanel buttons = new JPanel();
			JButton b = new JButton(new AbstractAction("Reject calibration data") {
				public void actionPerformed(ActionEvent arg0) {
					dispose();
				}
			});
			b.setMnemonic(KeyEvent.VK_R);
			buttons.add(b);
			// Saving stores the same list a GOOD result would. Rejecting only closes the window,
			// leaving the stored calibration unchanged.
			b = new JButton(new AbstractAction("Save calibration data") {
				public void actionPerformed(ActionEvent arg0) {
					dispose();
					SystemPrefs.get().setCalibration(type, calibrationData);
				}
			});
			b.setMnemonic(KeyEvent.VK_S);
			buttons.add(b);
			buttons.add(getHelpButton());
			add(buttons, BorderLayout.SOUTH);
			
			
			pack();
			setLocationRelativeTo(null);
			// Document-modal: blocks input to the main window's document until a button disposes
			// the dialog.
			setVisible(true);
		}
	}
	
	/** only called on bad data at startup */
	@SuppressWarnings("fallthrough")
	public Component makeSummary(MonitorCalibration calibration) {
		StringBuilder message = new StringBuilder("<html>");
		// The constructor calls this only from its default branch. From there it reaches the
		// BAD_SLOPE, BAD_VAR and BAD_TIME cases, each of which appends the shared advice to
		// reject.
		switch (calibration.getCurrentResult()) {
		// only called on bad data
		case GOOD: message.append("<b>Calibration succeeded.</b><br><br>"); // fall through
		case MORE_DATA: 
			
		case BAD_ZEROS: message.append("<b>Calibration failed.</b><br><br>"); break;
		case BAD_SLOPE: 
			message.append("<b>Calibration failed.</b><br><br>The calibration data " +
					"returned from the Precision Test Environment (PTE) had too much drift " +
					"over the course of the calibration.");
			message.append(recommend);
			break;
		case BAD_VAR: 
			message.append("<b>Calibration failed.</b><br><br>The calibration " +
					"data returned from the Precision Test Environment (PTE) is too " +
					"variable to be used.");
			message.append(recommend);
			break;
		case BAD_TIME: 
			message.append("<b>Calibration failed.</b><br><br>The calibration data "+
					"returned from the Precision Test Environment (PTE) is not valid " +
					"because the calibration routine could not determine if this display " +
					"could be used.");
			message.append(recommend);
			break;
		}
		JLabel l = new JLabel(message.toString());
		l.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		// The fixed preferred size makes the HTML wrap at 800 pixels rather than run as one long
		// line.
		l.setPreferredSize(new Dimension(800, 600));
		return l;
	}

}
