/*
 * Modal dialog that edits instruction settings through a PresentationModel over the given value
 * channel. The embedded panel writes the locale and quiet properties straight into the bean. Close
 * only hides the dialog, so the edits stay in the bean. "Save as defaults" also copies both values
 * into SystemPrefs, flushes them and clears the bean's changed flag. The constructor ends by
 * showing the dialog.
 */
package com.beldevia.ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.InstructionSettings;
import com.beldevia.data.SystemPrefs;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class InstructionsSettingsFrame extends TDialog {
	public InstructionsSettingsFrame(Window parent, ValueModel settingsChannel) {
		super(parent, "Instructions Options", true);

		// The property names "instructionsLocale" and "quiet" must match InstructionSettings bean
		// properties for the panel's models to bind.
		final PresentationModel<InstructionSettings> instSettings = new PresentationModel<InstructionSettings>(settingsChannel);

		JComponent settingsPanel = new InstructionsSettingsPanel(instSettings.getModel("instructionsLocale"), instSettings.getModel("quiet"));
		settingsPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		JPanel buttons = new JPanel();
		JButton closeButton;
		buttons.add(closeButton = new JButton(new AbstractAction("Close") {
			public void actionPerformed(ActionEvent e) {
				// Hides without reverting, so edits made in the panel remain in the bean.
				setVisible(false);
			}
		}));
		closeButton.setMnemonic('C');
		getRootPane().setDefaultButton(closeButton);

		JButton saveButton;
		buttons.add(saveButton = new JButton(new AbstractAction("Save as defaults") {
			public void actionPerformed(ActionEvent e) {
				SystemPrefs prefs = SystemPrefs.get();
				InstructionSettings s = instSettings.getBean();
				prefs.setInstructionsLocale(s.getInstructionsLocale());
				prefs.setQuiet(s.isQuiet());
				prefs.flush();
				// Cleared only after the prefs are flushed, marking the bean as matching the saved
				// defaults.
				s.setChanged(false);
				setVisible(false);
			}
		}));
		saveButton.setMnemonic('S');

		setLayout(new BorderLayout(5, 5));
		add(settingsPanel, BorderLayout.NORTH);
		add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
}
