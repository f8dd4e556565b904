/*
 * Shows an update's license text in a wrapped, read-only, always-scrolling area and asks the user
 * to accept it before installing. "Agree" disposes the frame and then asks the UpdateMonitor to
 * install the update. "Disagree" shows a notice and closes, and "Cancel" just closes. If the
 * license file cannot be read, an error dialog appears and the constructor returns before anything
 * is added, packed or shown.
 */
package com.beldevia.ui;

import com.beldevia.util.FileUtility;
import com.beldevia.util.UpdateMonitor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class LicenseFrame extends TFrame {

    public LicenseFrame(final UpdateMonitor download) {
        
        super("Exit and install this update?");
        setPreferredSize(new Dimension(800, 600));
        setLayout(new BorderLayout(10, 10));
        
        final JTextArea ta;
        try {
            // The file is read before any component is added, so a read failure leaves a frame
            // that is never made visible.
            ta = new JTextArea(FileUtility.readTextFile(download.getLicenseFile()), 50, 10);
        } catch (IOException e) {
            new ErrorDialog(e, "License file could not be read.");
            return;
        }
        ta.setLineWrap(true);
        ta.setWrapStyleWord(true);
        ta.setEditable(false);
        JScrollPane sp = new JScrollPane(ta);
        sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
       
        JLabel label = new JLabel("<html><body>In order to install this version, you must review and accept the " +
                "following license agreement. Would you like to exit the T.O.V.A. " +
                "and install the new version?<br><br>" +
                "<b>Warning:</b> You should save your work, disconnect the T.O.V.A. hardware, " +
                "and close all other applications before proceeding.</body></html>"); 
        add(label, BorderLayout.NORTH);
        add(sp, BorderLayout.CENTER);    
        
        final JPanel buttonPanel = new JPanel(new BorderLayout());
        JButton button; 
        // A single button variable is reused so that each new button can get its mnemonic right
        // after it is created.
        buttonPanel.add(button = new JButton(new DisposeAction(this, "Cancel")), BorderLayout.WEST);
        button.setMnemonic('C');
       
        final Box decisionBox = Box.createHorizontalBox();
        decisionBox.add(button = new JButton(new AbstractAction("Agree") {
            public void actionPerformed(ActionEvent e) {
                // The frame is disposed before installUpdate() starts.
                dispose();
                download.installUpdate();
            }
        }));
        button.setMnemonic('A');
        decisionBox.add(button = new JButton(new AbstractAction("Disagree") {
            public void actionPerformed(ActionEvent e) {
                // The message dialog is modal, so the frame is disposed only after the user
                // dismisses the notice.
                JOptionPane.showMessageDialog(thisWindow, "You cannot update the T.O.V.A. without agreeing to this license.", "Update Canceled", JOptionPane.INFORMATION_MESSAGE);
                dispose();
            }
        }));
        button.setMnemonic('D');
        // button now refers to "Disagree", so pressing Enter declines the license rather than
        // accepting it.
        getRootPane().setDefaultButton(button);
        buttonPanel.add(decisionBox, BorderLayout.EAST);
        add(buttonPanel, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }

}
