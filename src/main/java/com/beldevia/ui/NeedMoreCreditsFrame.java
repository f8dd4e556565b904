package com.beldevia.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shown instead of the new test window when the device has no test credits left and tests are
 * limited to the credits. Offers to order credits.
 */
public class NeedMoreCreditsFrame extends TFrame {

	public NeedMoreCreditsFrame(int credits) {
		super("More Test Credits Needed");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		JLabel message = new JLabel("<html>You have " + (credits <= 0 ? "no" : Integer.toString(credits))
				+ " test credits remaining.<br>You will not be able to administer tests without test credits.");
		message.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		add(message, BorderLayout.CENTER);

		JPanel buttons = new JPanel();
		JButton b = new JButton(new AbstractAction("Order credits") {
			public void actionPerformed(ActionEvent e) {
				dispose();
				SubjectsFrame.getMainWindow().orderCredits();
			}
		});
		b.setMnemonic(KeyEvent.VK_O);
		buttons.add(b);
		getRootPane().setDefaultButton(b);
		b = new JButton(new DisposeAction(this, "Cancel"));
		b.setMnemonic(KeyEvent.VK_C);
		buttons.add(b);
		add(buttons, BorderLayout.SOUTH);

		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
}
