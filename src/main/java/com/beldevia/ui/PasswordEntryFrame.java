package com.beldevia.ui;

import com.jgoodies.binding.value.ValueModel;
import com.beldevia.util.CheckPassword;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * Dialog used to enter and confirm a new password.
 */
public class PasswordEntryFrame extends JDialog {
    private final JPasswordField pass1, pass2;
    private String password = "";
    /**
     * Starts true, so closing the window without pressing OK leaves getPassword returning null.
     */
    private boolean canceled = true;
    /**
     * Lets the anonymous Cancel action reach the dialog, since this inside the action is the
     * action.
     */
    private JDialog thisDialog = this;

    /**
     * Create and show the password entry dialog.
     * @param parent the frame managing the dialog
     * @param passwordModel the value model for the password; not
     * written by this dialog.
     */
    public PasswordEntryFrame(JFrame parent, ValueModel passwordModel) {
        // Modal, so setVisible(true) at the end blocks the constructor until the dialog is hidden
        // or closed. getPassword is read after that.
        super(parent, "Enter the new password", true);
        setLayout(new BorderLayout());
        LabelledPanel lp = new LabelledPanel();
        lp.add("New password", pass1 = new JPasswordField());
        lp.add("Again, please", pass2 = new JPasswordField());
        add(lp, BorderLayout.CENTER);
        Box buttonPanel = Box.createHorizontalBox();
        buttonPanel.add(new JButton(new AbstractAction("OK") {
                public void actionPerformed(ActionEvent e) {
                    String newPass = new String(pass1.getPassword());
                    // Both entries are compared as Strings. Two empty fields match, and an empty
                    // password is encrypted like any other.
                    if (newPass.equals(new String(pass2.getPassword()))) {
                        try {
                            password = CheckPassword.encrypt(newPass);
                            // Cleared only after encryption succeeds. If encryption throws,
                            // canceled stays true and getPassword returns null.
                            canceled = false;
                            setVisible(false);
                        } catch (Exception ex) {
                            new ExceptionDialog(ex, "Set password failed.");
                        }
                    } else {
                        JOptionPane.showMessageDialog
                            (PasswordEntryFrame.this,
                             "The entered passwords do not match. Please try again.",
                             "Passwords Don't Match", JOptionPane.ERROR_MESSAGE);
                        // Both fields are emptied so the user retypes the password and its
                        // confirmation.
                        pass1.setText("");
                        pass2.setText("");
                    }
                }
            }));
        buttonPanel.add(new JButton(new AbstractAction("Cancel") {
                public void actionPerformed(ActionEvent e) {
                    canceled = true;
                    thisDialog.setVisible(false);
                }
        }));
        add(buttonPanel, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(null);
        // Closing the window disposes the dialog without touching canceled.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setVisible(true);
    }

    /**
     * Get the encrypted new password.
     * @return the encrypted new password or <tt>null</tt> if the user
     * canceled or there was an error setting the password.
     */
    public String getPassword() {
        if (canceled) return null;
        return this.password;
    }
}
