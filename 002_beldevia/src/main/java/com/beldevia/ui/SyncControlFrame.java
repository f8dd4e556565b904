/*
 * Lets the user set four sync output bits by checkbox and sends them to the device. The frame
 * queues itself as a device command. Its run loop sends the sync setup once, then polls the shared
 * state field and sends it whenever it changes. Checkbox events on the UI thread set or clear bits
 * in state, and dispose sets state to -1, which ends the loop.
 */
package com.beldevia.ui;

import com.beldevia.data.SystemPrefs;
import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBDCommand;
import com.beldevia.usbd.USBDCommands;
import com.beldevia.usbd.USBDException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A frame that allows the user to set the output bits of the sync interface by hand.
 */
public class SyncControlFrame extends TFrame implements ItemListener, USBDCommand {
	/**
	 * Field initializers run before the constructor body, so these are set before the frame is
	 * queued to the device.
	 */
	private final int vout = SystemPrefs.get().getSyncVdac();
	private final boolean analog = SystemPrefs.get().getSyncAnalog();
	/**
	 * Written by the event thread and read by the device thread, hence volatile. Bits 0 to 3 hold
	 * the outputs and -1 means stop.
	 */
	private volatile int state = 0;
	private Component switchBtn, stimOnBtn, stimTypeBtn, adminBtn;
	private JLabel statusMsg = new JLabel();

	public SyncControlFrame() {
		super("Manual Sync Interface Control");

		// On a lost connection the error is shown and the frame disposed, which also stops the run
		// loop.
		USBD.queue(new USBD.ExceptionHandler() {
			public void lostConnection(Exception e) {
				new ErrorDialog(e);
				dispose();
			}
		},this);

		Box b = Box.createVerticalBox();
		b.add(new JLabel("The configuration settings of the T.O.V.A. Synchronization Interface can be changed"));
		b.add(new JLabel("by going to Preferences > Advanced > Sync interface. For reference:"));
		b.add(Box.createVerticalStrut(10));
		// For example, vout 100 is shown as 2.0 V.
		b.add(new JLabel("   Vout is set to "+ vout +", which is an output voltage of "+ (vout/50.0) +" V."));
		b.add(new JLabel("   The output mode is set to "+ (analog ? "analog." : "digital.")));
		b.add(Box.createVerticalStrut(10));
		b.add(new JLabel("For more information on the sync interface, please see the T.O.V.A. Synchronization Interface manual."));
		b.add(Box.createVerticalStrut(20));
		add(b, BorderLayout.NORTH);

		Box checkboxes = Box.createVerticalBox();
		checkboxes.add(new JLabel("Click on the checkboxes below to set/clear the output bits:"));
		checkboxes.add(Box.createVerticalStrut(10));
		checkboxes.add(switchBtn   = makeBitToggle(0, "Microswitch pressed"));
		checkboxes.add(stimOnBtn   = makeBitToggle(1, "Stimulus on"));
		checkboxes.add(stimTypeBtn = makeBitToggle(2, "Stimulus type"));
		checkboxes.add(adminBtn    = makeBitToggle(3, "Administering test"));
		
		if (analog) {
			checkboxes.add(Box.createVerticalStrut(10));
			checkboxes.add(statusMsg);
			updateStatusMessage();
		}
		
		add(checkboxes, BorderLayout.CENTER);

		JPanel buttons = new JPanel();
		buttons.add(getHelpButton());
		buttons.add(new JButton(new DisposeAction(this,"Close")));
		add(buttons, BorderLayout.SOUTH);

		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	public Component makeBitToggle(int bit, String label) {
		JCheckBox b = new JCheckBox("Bit "+ bit +": "+ label);
		// The mnemonic is the bit's digit, '0' to '3'.
		b.setMnemonic('0'+bit);
		b.addItemListener(this);
		return b;
	}

	public void itemStateChanged(ItemEvent e) {
		int bit;
		if (e.getSource()==switchBtn) { bit = 0; }
		else if (e.getSource()==stimOnBtn) { bit = 1; }
		else if (e.getSource()==stimTypeBtn) { bit = 2; }
		else if (e.getSource()==adminBtn) { bit = 3; }
		else { return; }

		// Selecting sets the bit and deselecting clears it; with bits 0 and 3 selected, state is
		// 9.
		if      (e.getStateChange()==ItemEvent.SELECTED  ) { state |=   1<<bit; }
		else if (e.getStateChange()==ItemEvent.DESELECTED) { state &= ~(1<<bit); }
		else { return; }
		
		updateStatusMessage();
	}

	public void updateStatusMessage() {
		if (analog) {
			// For example, state 8 and vout 100 give 8*100/50.0/16 = 1.0 V.
			statusMsg.setText("Analog output setting = "+ state +", current output = "+ (state*vout/50.0/16) +" V.");
		}
	}

	public void run(USBD device) throws IOException, USBDException {
		// -1 never equals a valid state, so the first pass always sends the initial value.
		int lastState = -1;
		
		USBDCommands.setupSync(analog,vout).run(device);

		while (state >= 0) {
			if (state != lastState) {
				USBDCommands.setSyncOutput(state).run(device);
				lastState = state;
			}
			// Pauses between polls; a change made during the pause is sent on the next pass.
			USBD.pause();
		}
	}

	public void dispose() {
		super.dispose();
		// A negative state ends the while loop in run at its next check.
		state = -1;
	}
}
