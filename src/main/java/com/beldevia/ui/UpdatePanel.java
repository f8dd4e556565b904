/*
 * Builds an update-status view as a deck of cards, one per Panels constant, each added under the
 * constant's toString name. A "switch" button beside the deck steps through the cards in enum
 * order, wrapping back to the first. The fields cl and index are shared between the constructor's
 * setup and that button's action. setVersion can be called at any time after construction to put
 * the version into the up-to-date label and the install button.
 */
package com.beldevia.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class UpdatePanel extends JPanel {
	private enum Panels { DOWNLOADING, VERIFYING, READY_TO_INSTALL, UP_TO_DATE, NO_CONNECTION, BLANK };
	/**
	 * Kept as a field so the switch action can call show on the deck; both gaps are 5 pixels.
	 */
	private final CardLayout cl = new CardLayout(5,5);

	private final JProgressBar progress = new JProgressBar();
	private final JLabel status = new JLabel("Processing...");
	private final JButton installButton;
	private final JLabel upToDate = new JLabel();
	
	/**
	 * Position in Panels.values() of the visible card; 0 matches DOWNLOADING, the first card
	 * added, which CardLayout shows at start.
	 */
	private int index = 0;
	
	public UpdatePanel() {
		// Final so the anonymous switch action can refer to the deck.
		final JPanel p = new JPanel(cl);
		add(p);
		
		JPanel downloadingPanel = new JPanel(new FlowLayout());
		{
			JPanel statusPanel = new JPanel(new BorderLayout());
			statusPanel.add(progress, BorderLayout.NORTH);
			
			statusPanel.add(CenterPanel.wrap(status), BorderLayout.CENTER);
			
			downloadingPanel.add(statusPanel);
			JButton b = new JButton(new AbstractAction("Cancel download...") {				
				public void actionPerformed(ActionEvent event) {
				}
			});
			downloadingPanel.add(b);
		}
		p.add(downloadingPanel,Panels.DOWNLOADING.toString());

		JPanel verifyingPanel = new JPanel(new BorderLayout());
		{
			JProgressBar fakeProgress = new JProgressBar();
			// Indeterminate mode animates without a value, since this bar is never given progress.
			fakeProgress.setIndeterminate(true);
			verifyingPanel.add(fakeProgress, BorderLayout.NORTH);
			verifyingPanel.add(CenterPanel.wrap(new JLabel("Verifying update...")),BorderLayout.CENTER);
		}
		p.add(verifyingPanel,Panels.VERIFYING.toString());
		
		JPanel installPanel = new JPanel(new FlowLayout());
		{
			JButton b = new JButton(new AbstractAction("View ReadMe") {				
				public void actionPerformed(ActionEvent event) {
				}
			});
			installPanel.add(b);
			// Held in a field so setVersion can replace this initial label with the version.
			installButton = new JButton(new AbstractAction("Install whatever") {				
				public void actionPerformed(ActionEvent event) {
				}
			});
			installPanel.add(installButton);
		}
		p.add(installPanel,Panels.READY_TO_INSTALL.toString());

		JPanel upToDatePanel = new JPanel();
		upToDatePanel.add(upToDate);
		p.add(upToDatePanel,Panels.UP_TO_DATE.toString());

		JPanel noConnectionPanel = new JPanel();
		noConnectionPanel.add(new JLabel("Unable to check for T.O.V.A. updates (no Internet connection)."));
		p.add(noConnectionPanel,Panels.NO_CONNECTION.toString());
		
		p.add(new JPanel(),Panels.BLANK.toString());
		
		add(new JButton(new AbstractAction("switch") {
			
			public void actionPerformed(ActionEvent arg0) {
				// Wraps around: with six constants, index 5 becomes 6, resets to 0, and
				// DOWNLOADING shows again.
				index++;
				if(index >= Panels.values().length) {
					index = 0;
				}
				// Names match the keys used when adding, so each constant picks its own card.
				cl.show(p, Panels.values()[index].toString());
			}
		}));
	}
	
	public void setVersion(String version) {
		// For version "2.1" the label ends "(v. 2.1) is up-to-date." and the button reads "Install
		// 2.1".
		upToDate.setText("T.O.V.A. software (v. "+version+") is up-to-date.");
		installButton.setText("Install " + version);
	}
}
