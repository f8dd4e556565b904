/*
 * Opens a window for setting the four sync output bits by hand. The constructor queues this object
 * on the device, describes the current voltage and mode settings, and builds one checkbox per bit.
 * Checkbox changes update a shared bit state, and the queued run loop sends that state to the
 * device whenever it changes. Disposing the frame sets the state negative, which ends the loop.
 */
package com.beldevia.ui;

import com.beldevia.data.SystemPrefs;
import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBDCommand;
import com.beldevia.usbd.USBDCommands;
import com.beldevia.usbd.USBDException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Implements a frame enabling the user to send commands to the sync interface
 * hardware and monitor which bits are currently set.
 */
public class SyncControlFrame extends TFrame implements ItemListener,
        USBDCommand {
	
    /**
     * Output level from system preferences; divided by 50 it gives volts, so 250 means 5.0 V.
     */
    private final int       vout      = SystemPrefs.get().getSyncVdac();
    // set to true if in Analog mode, false if in Digital mode; 
    // as specified by user in Preferences > Advanced > Sync interface
    private final boolean      analog    = SystemPrefs.get().getSyncAnalog();
    /**
     * Holds bits 0 to 3, set by the checkboxes. It is written on the event thread and read by the
     * device loop, which is why it is volatile. A negative value tells run to stop.
     */
    private volatile int    state     = 0;
    private Component       switchBtn;
    private Component       stimOnBtn;
    private Component       stimTypeBtn;
    private Component       adminBtn;
    private JLabel          statusMsg = new JLabel();

    public SyncControlFrame(int syncVersion) {
        super("Manual Sync Interface v" + syncVersion + " Control");
        // If the connection is lost while this command runs, the error is shown and the frame
        // closes.
        USBD.queue(new USBD.ExceptionHandler() {
            public void lostConnection(Exception e) {
                new ErrorDialog(e);
                SyncControlFrame.this.dispose();
            }
        }, this);

        Container info = Box.createVerticalBox();
        info
                .add(new JLabel(
                        "The configuration settings of the T.O.V.A. Synchronization Interface can be changed"));
        info
                .add(new JLabel(
                        "by going to Preferences > Advanced > Sync interface. The output settings are currently:"));
        info.add(Box.createVerticalStrut(10));
        
        	// sync interface version 2.0
        if (syncVersion == 2) {
        	info
        		.add(new JLabel(
        				"   Vout is set to " + vout + ", which is an output voltage of " + (vout/50.) + " V."));
        	info
        		.add(new JLabel(
        				"   The output mode is set to " + (analog ? "analog." : "digital.")));
        	
        	// other sync interface versions
        	} else {
        		// For versions other than 2, only the value 250 is described as active high; any
        		// other value is described as passive high.
        		if (vout == 250) {
        			info.add(new JLabel("   Active high: The outputs will be weakly pulled to 5V when active ('high' or '1')"));
        	} else {
        		info.add(new JLabel("   Passive high: The output will be left floating when active (high or '1')"));
        	}
        }
        info.add(Box.createVerticalStrut(10));
        info
                .add(new JLabel(
                        "For more information on the sync interface, please see the T.O.V.A. Synchronization Interface manual."));
        info.add(Box.createVerticalStrut(20));
        add(info, BorderLayout.NORTH);

        Box checkboxes = Box.createVerticalBox();
        checkboxes
                .add(new JLabel(
                        "Click on the checkboxes below to set/clear the output bits:"));
        checkboxes.add(Box.createVerticalStrut(10));
        checkboxes.add(switchBtn = makeBitToggle(0, "Microswitch pressed"));
        checkboxes.add(stimOnBtn = makeBitToggle(1, "Stimulus on"));
        checkboxes.add(stimTypeBtn = makeBitToggle(2, "Stimulus type"));
        checkboxes.add(adminBtn = makeBitToggle(3, "Administering test"));

        if (analog) {
            checkboxes.add(Box.createVerticalStrut(10));
            checkboxes.add(statusMsg);
            updateStatusMessage();
        }

        add(checkboxes, BorderLayout.CENTER);

        JPanel buttons = new JPanel();
        buttons.add(getHelpButton());
        buttons.add(new JButton(new DisposeAction(this, "Close")));
        add(buttons, BorderLayout.SOUTH);

        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }

    public Component makeBitToggle(int bit, String label) {
        JCheckBox b = new JCheckBox("Bit " + bit + ": " + label);
        // "0" plus the bit gives the character codes for the keys 0 to 3, so each box's mnemonic
        // is its bit number.
        b.setMnemonic('0' + bit);
        b.addItemListener(this);
        return b;
    }

    public void itemStateChanged(ItemEvent e) {
        int bit;

        // Maps the source checkbox back to its bit; events from any other source are ignored.
        if (e.getSource() == switchBtn)
            bit = 0;
        else if (e.getSource() == stimOnBtn)
            bit = 1;
        else if (e.getSource() == stimTypeBtn)
            bit = 2;
        else if (e.getSource() == adminBtn)
            bit = 3;
        else
            return;

        if (e.getStateChange() == ItemEvent.SELECTED) {
            // Setting bit 2 when state is 1 gives 5; clearing it again gives 1.
            state |= 1 << bit;
        } else if (e.getStateChange() == ItemEvent.DESELECTED) {
            state &= ~(1 << bit);
        } else
            return;

        updateStatusMessage();
    }

    public void updateStatusMessage() {
		if (analog) {
	        // The analog output is state times vout, divided by 50 and then by 16. With vout 250
	        // and all bits set (15) that is 4.6875 V; with only bit 3 set (8) it is 2.5 V.
	        statusMsg
		        .setText("Analog output setting = "
		                + state
		                + ", current output = "
		                + (state * vout / 50d / 16d) + " V.");
		}
    }

    /**
     * Configures sync mode once, then polls and sends the output only when the state differs from
     * what was last sent. lastState starts at -1, so the initial state 0 is sent on the first
     * pass.
     */
    public void run(USBD usbd) throws IOException, USBDException {
        int lastState = -1;
        USBDCommands.setupSync(analog, vout).run(usbd);
        while (state >= 0) {
            if (state != lastState) {
                USBDCommands.setSyncOutput(state).run(usbd);
                lastState = state;
            }
            USBD.pause();
        }
    }

    public void dispose() {
        super.dispose();
        // The loop in run stops at its next check, after the window itself has been disposed.
        state = -1;
    }
}
