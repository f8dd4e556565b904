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
 * Frame that provides manual control over the EEG interface.  The user clicks 
 * on checkboxes to turn the corresponding EEG interface output lines on and 
 * off.  When the user closes this frame, the control task stops.
 *  
 */
public class EEGControlFrame extends TFrame implements ItemListener, USBDCommand {
	
    /** Current output line states (one bit per boolean output line). */
    private volatile int state = 0;
    
    private Component switchBtn, stimOnBtn, stimTypeBtn, adminBtn;
       
    public EEGControlFrame() {
        super("Manual EEG Interface Control");
        // This frame is queued as the device command. On lost connection it shows the error and
        // disposes, which also stops the control loop.
        USBD.queue(new USBD.ExceptionHandler() {
            public void lostConnection(Exception e) {
                new ErrorDialog(e);
                EEGControlFrame.this.dispose();
            }
        }, this);
        add(new JLabel(
                "Click on the checkboxes to turn the EEG interface outputs on and off."), 
                BorderLayout.NORTH);
        Box checkboxes = Box.createVerticalBox();
        // Bit numbers passed here must match the source-to-bit mapping in itemStateChanged.
        checkboxes.add(switchBtn = makeBitToggle(0, "Microswitch pressed"));
        checkboxes.add(stimOnBtn = makeBitToggle(1, "Stimulus on"));
        checkboxes.add(stimTypeBtn = makeBitToggle(2, "Stimulus type"));
        checkboxes.add(adminBtn = makeBitToggle(3, "Administering test"));
        add(checkboxes, BorderLayout.CENTER);

        // multifunction buttons
        JPanel buttons = new JPanel();
        buttons.add(getHelpButton());
        buttons.add(new JButton(new DisposeAction(this, "Close")));
        add(buttons, BorderLayout.SOUTH);
        
        pack();
        setLocationRelativeTo(null);
        setVisible(true);        
    }
    
    /** Makes a single toggle button to control one of the output lines. */
    public Component makeBitToggle(int bit, String label) {
        JCheckBox b = new JCheckBox("Bit " + bit + ": " + label);
        // The mnemonic is the bit's digit key, so bit 2 gets '2'.
        b.setMnemonic('0' + bit);
        b.addItemListener(this);
        return b;
    }

    public void itemStateChanged(ItemEvent e) {

        // determine which bit to change
        int bit;
        // Sources are matched by identity against the stored toggles; events from any other
        // component are ignored.
        if (e.getSource() == switchBtn) {
            bit = 0;
        } else if (e.getSource() == stimOnBtn) {
            bit = 1;
        } else if (e.getSource() == stimTypeBtn) {
            bit = 2;
        } else if (e.getSource() == adminBtn) {
            bit = 3;
        } else
            return;

        // Update the digital data lines  
        if (e.getStateChange() == ItemEvent.SELECTED) {
            // For example, checking only bit 2 sets the state to 4 (binary 0100).
            state |= 1 << bit;
        } else if (e.getStateChange() == ItemEvent.DESELECTED) {
            state &= ~(1 << bit);
        }
    }

    /** {@link USBDCommand} implementation.*/
    public void run(USBD device) throws IOException, USBDException {
        // The value -1 never equals a real state (0 to 15), so the first pass always sends the
        // current state, even 0.
        int lastState = -1;
        int current;
        
        //first we must be sure of where to output the signal before we start it
        SystemPrefs prefs = SystemPrefs.get();
        // The output destination is configured before any output is sent, so the first write goes
        // to the selected line.
        USBDCommands.setEEGsetup(prefs.getEEGIsolated(),prefs.getEEGOutputVoltageLine(),prefs.getEEGdac()).run(device);
        
        // once the frame is disposed, state will be -1 and the command will stop
        while ((current = state) >= 0) {

            // only do something if the state changed since last time
            if (current != lastState) {

                // tell the hardware to turn on/off appropriate bits
                USBDCommands.setEEGoutput(current).run(device);
                // The state is polled every 100 ms, so toggles that cancel out within one interval
                // may never reach the hardware.
                lastState = current;

            }

            // wait a tenth of a second before trying again
            USBD.delay(100L);
        }
    }

    /** Stops the control task when this frame is closed.*/
    public void dispose() {
        // Setting the state to -1 fails the loop's state >= 0 test, so run() returns within one
        // delay interval.
        super.dispose();

        // this will cause the USBDCommand.run() method to return
        state = -1;

    }
}
