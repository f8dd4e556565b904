/*
 * Builds a window of full-width buttons that each start one EAV check (PC sound, audio, video,
 * microswitch) or display calibration, plus a Close button. Every button is created by addFill
 * into the single vertical box, so the buttons appear under the heading label in the order they
 * are added.
 */
package com.beldevia.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;

/**
 * Interface for testing parts of the EAV system.
 * 
 */
public class TestEAV extends HardwareUtils {

	private final Box box;
		
	/**
	 * Construct a TestEAV.
	 */
	public TestEAV() {
		super("Test EAV");
		setLayout(new BorderLayout(10,10));
		
		box = Box.createVerticalBox();
		add(box, BorderLayout.CENTER);
		
		box.add(new JLabel("For testing your EAV connections"));
		box.add(Box.createVerticalStrut(10));

		addFill('s', new AbstractAction("Check PC sound") {
			public void actionPerformed(ActionEvent arg0) {
				MultimediaInstructions.playTestSound();
			}
		});
		
		addFill('a', new AbstractAction("Check EAV audio") {
			public void actionPerformed(ActionEvent arg0) {
				new TestAudio();
			}
		});
		
		addFill('v', new AbstractAction("Check EAV video") {
			public void actionPerformed(ActionEvent arg0) {
				new TestVideo();
			}
		});
		
		addFill('m', new AbstractAction("Check microswitch") {
			public void actionPerformed(ActionEvent arg0) {
				new TestMicroswitch();
			}
		});

		addFill('d', new AbstractAction("Calibrate display") {
			public void actionPerformed(ActionEvent e) {
				// Calibration goes ahead only if the user accepts the instructions.
				if (!CalibrateMonitor.displayCalibrationInstructions(TestEAV.this))
					return;

				// The CalibrateMonitor is final so the callback can read its result from the same
				// instance that ran the calibration; failures go to the handler built by
				// ErrorDialog.usbdHandler.
				final CalibrateMonitor calibrate = new CalibrateMonitor();
				calibrate.runCalibration(
						ErrorDialog.usbdHandler("Calibration failed."),
						new Runnable() {
							public void run() {
								showCalibration(calibrate.getCalibration(), true);
							}
						});
			}
		});

		addFill('c', new DisposeAction(this, "Close"));

		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
	
	private JButton addFill(char mnemonic, Action action) {
		JButton b = new JButton(action);
		b.setAlignmentX(Component.LEFT_ALIGNMENT);
		// A maximum size of Short.MAX_VALUE lets BoxLayout stretch each button to the box width,
		// and left alignment keeps the buttons flush with the label, so all of them line up at one
		// width.
		b.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
		b.setMnemonic(mnemonic);
		box.add(b);
		return b;
	}
	
}
