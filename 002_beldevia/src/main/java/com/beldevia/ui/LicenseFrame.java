/*
 * Shows the license text of a pending download in a scrolling read-only area and asks the user to
 * accept it before the update is installed. Agree closes the window and then calls the download's
 * update, Disagree explains that the update cannot proceed and closes, and the constructor packs,
 * centres and shows the window itself.
 */
package com.beldevia.ui;

import com.beldevia.util.DownloadUpdate;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;

public class LicenseFrame extends TFrame {
	public LicenseFrame(final DownloadUpdate download) {
		super("Exit and install this update?");
		setPreferredSize(new Dimension (800, 600) );
		setLayout(new BorderLayout());

		// The 50 rows by 10 columns hint does not set the window size, because pack uses the 800
		// by 600 preferred size set on the frame and the scroll pane fills the centre.
		JTextArea ta = new JTextArea(download.getLicenseText(), 50, 10);
		// Wrapping at word boundaries lets long license lines fit the width without horizontal
		// scrolling.
		ta.setLineWrap(true);
		ta.setWrapStyleWord(true);
		ta.setEditable(false);

		JScrollPane sp = new JScrollPane(ta);
		sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		Border paneEdge = BorderFactory.createEmptyBorder(10,10,10,10);
		sp.setBorder(paneEdge);

		JLabel l = new JLabel("<html><body>In order to install this version, you must review and accept the following license agreement. Would you like to exit the T.O.V.A. and install the new version?</body></html>");
		add(l, BorderLayout.NORTH);

		add(sp, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel(new BorderLayout());

		{
			// The one variable is reassigned to each new button so each mnemonic call applies to
			// the button just created.
			JButton b;
			
			buttonPanel.add(b = new JButton(new DisposeAction(this, "Cancel")), BorderLayout.WEST);
			b.setMnemonic(KeyEvent.VK_C);

			Box eastButtons = Box.createHorizontalBox();
			{
				eastButtons.add(b = new JButton(new AbstractAction("Agree") {
					public void actionPerformed(ActionEvent e) {
						// The window is disposed before the update starts.
						dispose();
						download.update();
					}
				}));
				b.setMnemonic(KeyEvent.VK_A);

				eastButtons.add(b = new JButton(new AbstractAction("Disagree") {
					public void actionPerformed(ActionEvent e) {
						JOptionPane.showMessageDialog(thisWindow, "You cannot update the T.O.V.A. without agreeing to this license.", "Update Canceled", JOptionPane.INFORMATION_MESSAGE);
						dispose();
					}
				}));
				b.setMnemonic(KeyEvent.VK_D);
				
				// At this point b holds the Disagree button, so pressing Enter triggers Disagree,
				// not Agree.
				getRootPane().setDefaultButton(b);
			}
			buttonPanel.add(eastButtons, BorderLayout.EAST);

		}

		add(buttonPanel, BorderLayout.SOUTH);

		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
}
