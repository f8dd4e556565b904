/*
 * Shows a dialog for editing one session's launch settings, built on a JGoodies PresentationModel
 * over the LaunchSettings bean held in the given channel. The four bean properties go to a
 * LaunchSettingsPanel as property models, so the panel's controls edit the bean directly. Close
 * only hides the dialog, while Save also copies the four values into the system preferences first.
 */
package com.beldevia.ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.LaunchSettings;
import com.beldevia.data.SystemPrefs;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class LaunchSettingsFrame extends TDialog {

	public LaunchSettingsFrame(ValueModel settingsChannel) {
		super((Frame)null, "Temporary Options", true);
		final PresentationModel<LaunchSettings> settings = new PresentationModel<LaunchSettings>(settingsChannel);
		
		JComponent settingsPanel = new LaunchSettingsPanel(
			"Launch this T.O.V.A. session using:",
			settings.getModel("launchOption"),
			settings.getModel("bootMethod"),
			settings.getModel("rebootLater"),
			settings.getModel("quiet"));
		settingsPanel.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
		
		JPanel buttons = new JPanel();
		JButton b;
		buttons.add(b = new JButton(new AbstractAction("Close") {
			public void actionPerformed(ActionEvent e) {
				LaunchSettingsFrame.this.setVisible(false);
			}
		}));
		b.setMnemonic(KeyEvent.VK_C);
		// Close is the default button, so pressing Enter hides the dialog without writing any
		// preferences.
		getRootPane().setDefaultButton(b);
		buttons.add(b = new JButton(new AbstractAction("Save as defaults") {
			public void actionPerformed(ActionEvent e) {
				SystemPrefs prefs = SystemPrefs.get();
				LaunchSettings s = settings.getBean();
				prefs.setQuiet(s.isQuiet());
				prefs.setLaunchOption(s.getLaunchOption());
				prefs.setBootMethod(s.getBootMethod());
				prefs.setRebootLater(s.isRebootLater());
				prefs.flush();
				// The changed flag is cleared only after the flush, marking the bean as matching
				// the stored defaults.
				s.setChanged(false);
				LaunchSettingsFrame.this.setVisible(false);
			}
		}));
		b.setMnemonic(KeyEvent.VK_S);

		setLayout(new BorderLayout(5, 5));
		add(settingsPanel, BorderLayout.NORTH);
		add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
		// The dialog is shown from inside the constructor, so every component must be added and
		// packed before this call.
		setVisible(true);
	}

	
}
