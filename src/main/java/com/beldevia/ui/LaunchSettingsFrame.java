/*
 * Builds a dialog for adjusting the launch settings of one session, binding each field of the
 * LaunchSettings bean behind the given value model to a LaunchSettingsPanel through a
 * PresentationModel. Closing only hides the dialog, so edits stay in the bean without being
 * persisted. "Save as defaults" copies every bound property into SystemPrefs and flushes them,
 * then marks the bean unchanged. The constructor ends by laying out, centring and showing the
 * dialog, so creating it is enough to display it.
 */
package com.beldevia.ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.LaunchSettings;
import com.beldevia.data.SystemPrefs;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Frame that allows you to change the launch settings, without
 * changing the settings permanently. A "Save as defaults" button can be used to make the
 * current settings permanent.
 */
@SuppressWarnings("serial")
public class LaunchSettingsFrame extends TDialog {

    @SuppressWarnings("unchecked")
    public LaunchSettingsFrame(Window parent, ValueModel settingsChannel) {
        super(parent, "Temporary Options", true);

        // The property names passed to getModel must match LaunchSettings bean properties; each
        // adapter reads and writes the bean currently held by settingsChannel.
        final PresentationModel<LaunchSettings> settings = new PresentationModel<LaunchSettings>(settingsChannel);
        final JComponent settingsPanel = new LaunchSettingsPanel("Launch this T.O.V.A. session using:", settings.getModel("launchOption"), settings.getModel("bootMethod"),
                settings.getModel("instructionsLocale"), settings.getModel("rebootLater"), settings.getModel("quiet"));
        settingsPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        JPanel buttons = new JPanel();

        JButton b;
        buttons.add(b = new JButton(new AbstractAction("Close") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Hiding rather than saving leaves the edited values in the bean for this session
                // only.
                setVisible(false);
            }
        }));
        b.setMnemonic(KeyEvent.VK_C);
        // Enter triggers Close, so the keyboard default never writes preferences.
        getRootPane().setDefaultButton(b);

        buttons.add(b = new JButton(new AbstractAction("Save as defaults") {
            @Override
            public void actionPerformed(ActionEvent e) {
                SystemPrefs prefs = SystemPrefs.get();

                // now save the settings
                LaunchSettings s = settings.getBean();
                // All five properties shown in the panel are copied, so the stored defaults match
                // what the user sees.
                prefs.setQuiet(s.isQuiet());
                prefs.setLaunchOption(s.getLaunchOption());
                prefs.setBootMethod(s.getBootMethod());
                prefs.setInstructionsLocale(s.getInstructionsLocale());
                prefs.setRebootLater(s.isRebootLater());
                // Flushing after the setters writes the new defaults out in one step.
                prefs.flush();

                // Clearing the changed flag records that the bean now matches the saved defaults.
                s.setChanged(false);

                setVisible(false);
            }
        }));
        b.setMnemonic(KeyEvent.VK_S);

        setLayout(new BorderLayout(5, 5));
        add(settingsPanel, BorderLayout.NORTH);
        add(buttons, BorderLayout.SOUTH);

        pack();
        // A null argument centres the dialog on the screen rather than over the parent.
        setLocationRelativeTo(null);
        setVisible(true);
    }
}
