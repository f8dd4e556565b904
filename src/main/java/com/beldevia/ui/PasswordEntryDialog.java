/*
 * Shows a modal dialog with two password fields and, when both match, keeps the encrypted form of
 * the new password for the caller. The constructor shows the dialog and returns only after it is
 * hidden, so the caller reads the outcome with getPassword afterwards. canceled starts true and
 * only a successful OK clears it, so Cancel, closing the window, or a failed encryption followed
 * by closing all make getPassword return null.
 */
package com.beldevia.ui;

import com.jgoodies.binding.value.ValueModel;
import com.beldevia.util.CheckPassword;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/** Creates a dialog for a user to type in or change the lock password. */
public class PasswordEntryDialog extends TDialog {

	private final JPasswordField pass1, pass2;
	private String password = "";
	private boolean canceled;

	/**
	 * Lets the Cancel action reach the dialog from inside its anonymous class.
	 */
	private final TDialog thisDialog = this;

	/**Does not return until the dialog's completed one way or another.
	 * Pack the dialog and display it
	 * @param parent the owner of the dialog
	 */
	public PasswordEntryDialog(final Window parent, final ValueModel passwordModel) {
		super(parent,"Password", true);
		canceled = true;
		final JPanel p = new JPanel();
		p.setLayout(new BorderLayout());
		p.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		LabelledPanel lp;
		p.add(new JLabel("Please enter the new password."),BorderLayout.NORTH);
		lp = new LabelledPanel();
		lp.add("New password",                   pass1 = new JPasswordField());
		lp.add("Again, please",                  pass2 = new JPasswordField());
		p.add(lp,BorderLayout.CENTER);
		final Box buttonPanel = Box.createHorizontalBox();
		JButton b;
		buttonPanel.add(b=new JButton(new AbstractAction("OK") {
			public void actionPerformed(final ActionEvent e) {
				final String newPass = new String(pass1.getPassword());
				// Two empty fields also match, so an empty password is encrypted and accepted.
				if (newPass.equals(new String(pass2.getPassword()))) {
					try {
						// Only the result of CheckPassword.encrypt is stored, not the typed text;
						// if it throws, the dialog stays open and canceled stays true.
						password = CheckPassword.encrypt(newPass);
						canceled = false;
						setVisible(false);
					} catch (final Exception ex) { 
						new ErrorDialog(ex,"Set password failed.");
					}
				} else {
					JOptionPane.showMessageDialog(PasswordEntryDialog.this,
                            "The entered passwords do not match. Please try again.",
                            "Passwords Don't Match", JOptionPane.ERROR_MESSAGE);
					// Both fields are cleared so the user types the pair again.
					pass1.setText("");
					pass2.setText("");
				}
			}
		})); b.setMnemonic(KeyEvent.VK_O);
		buttonPanel.add(b=new JButton(new AbstractAction("Cancel") {
			public void actionPerformed(final ActionEvent e) {
				canceled = true;
				thisDialog.setVisible(false);
			}
		})); b.setMnemonic(KeyEvent.VK_C);
		buttonPanel.add(getHelpButton());
		p.add(buttonPanel,BorderLayout.SOUTH);
		add(p);
		pack();
		setLocationRelativeTo(null);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// The dialog is modal, so this call blocks until OK or Cancel hides it or the window is
		// closed.
		setVisible(true);
	}

	/**Return the password the user entered or null if s/he canceled.
	 */
	public String getPassword() {
		// The value is the encrypted password, not what was typed.
		if (canceled) return null;
		return password;
	}
}
