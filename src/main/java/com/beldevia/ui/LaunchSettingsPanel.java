/*
 * Lays out launch-setting controls in a vertical box, binding each control straight to one of the
 * caller's value models, so choices write through without any save step here. PTE options sit in
 * an indented sub-box whose children are enabled only while the launch option model holds PTE; a
 * listener on that model keeps them in step. Boot-method radio buttons are added only when
 * SystemPrefs offers more than one boot method. Below these come a language combo box over a fixed
 * set of locales and a checkbox for muting instruction audio.
 */
package com.beldevia.ui;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.list.SelectionInList;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.SystemPrefs;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JRadioButton;

/**
 * A panel that presents launch settings in a launch-form-friendly way. The
 * settings are bound to the given value models; persistent settings are kept
 * in the {@link SystemPrefs} class.
 */
@SuppressWarnings("serial")
public class LaunchSettingsPanel extends LeftBox {

    /**
     * Each model must hold the value type its control expects: a LaunchOption, a BootMethod, a
     * Locale and two booleans.
     */
    public LaunchSettingsPanel(String title, final ValueModel launchOptionModel, final ValueModel bootMethodModel,
            final ValueModel localeModel, final ValueModel rebootLaterModel, final ValueModel quietModel) {
        super(BoxLayout.Y_AXIS);

        add(new JLabel(title));
        AbstractButton r;
        // external testing
        add(r = BasicComponentFactory.createRadioButton(launchOptionModel, SystemPrefs.LaunchOption.EAV, "External Audio/Video (EAV)"));
        r.setMnemonic(KeyEvent.VK_E);
        // internal testing, all on-screen
        add(r = BasicComponentFactory.createRadioButton(launchOptionModel, SystemPrefs.LaunchOption.PTE, "Precision Test Environment (PTE)"));
        r.setMnemonic(KeyEvent.VK_P);
        final LeftBox pteOptionsBox = new LeftBox(BoxLayout.Y_AXIS);
        // The 24-pixel left inset indents the PTE options beneath the PTE radio button.
        pteOptionsBox.setBorder(BorderFactory.createEmptyBorder(0, 24, 0, 0));

        // offer a choice of boot methods when more than one is available
        addPTEBootMethods(bootMethodModel, launchOptionModel, pteOptionsBox);

        // reboot later
        pteOptionsBox.add(Box.createVerticalStrut(5));
        pteOptionsBox.add(r = BasicComponentFactory.createCheckBox(rebootLaterModel, "Reboot later"));
        r.setMnemonic(KeyEvent.VK_L);
        add(pteOptionsBox);

        add(Box.createVerticalStrut(20));
        Box b = Box.createHorizontalBox();
        b.add(new JLabel("Instructions language:"));
        // The combo box offers only these locales; a locale held by the model outside this array
        // has no matching entry.
        Locale[] locales = { new Locale("en"), new Locale("es"), new Locale("fr", "FR"), new Locale("de", "DE"), new Locale("da", "DK"),
                new Locale("sv", "SE"), new Locale("ko", "KR"), new Locale("he", "IL") };
        b.add(BasicComponentFactory.createComboBox(new SelectionInList(locales, localeModel), new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                Locale l = (Locale) value;
                // The combo shows the language name in the default locale, so "fr" with "FR"
                // appears as the same text as plain French; a null selection renders as an empty
                // cell.
                return super.getListCellRendererComponent(list, l == null ? null : l.getDisplayLanguage(), index, isSelected, cellHasFocus);
            }
        }));
        b.add(Box.createHorizontalGlue());
        add(b);

        add(Box.createVerticalStrut(10));
        add(r = BasicComponentFactory.createCheckBox(quietModel, "Disable audio for instructions"));
        r.setMnemonic(KeyEvent.VK_D);

        // enable/disable PTE options via launchOptionModel
        launchOptionModel.addValueChangeListener(new PropertyChangeListener() {
            {
                // Running the handler once at construction sets the PTE options' enabled state
                // from the current value instead of waiting for the first change.
                propertyChange(new PropertyChangeEvent(this, null, null, launchOptionModel.getValue()));
            }

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // The identity test works because LaunchOption constants are singletons; any other
                // value, null included, disables the options.
                boolean enabled = evt.getNewValue() == SystemPrefs.LaunchOption.PTE;
                // Only components already in the box are toggled, so anything added to it later
                // keeps its own enabled state.
                for (Component c : pteOptionsBox.getComponents()) {
                    c.setEnabled(enabled);
                }
            }
        });
    }

    public static void addPTEBootMethods(final ValueModel bootMethodModel, final ValueModel launchOptionModel, Container pteOptionsBox) {
        // With zero or one boot method nothing is added, leaving the PTE box with just the strut
        // and the reboot-later checkbox.
        if (SystemPrefs.BootMethod.getValuesList().size() <= 1) {
            // only one boot method, so there's nothing for the user to choose
            return;
        }
        for (SystemPrefs.BootMethod b : SystemPrefs.BootMethod.getValuesList()) {
            JRadioButton rb = BasicComponentFactory.createRadioButton(bootMethodModel, b, b.getLabel());
            // Each boot method supplies its own label and mnemonic, so the keys are defined by the
            // method itself.
            rb.setMnemonic(b.getMnemonic());
            pteOptionsBox.add(rb);
        }
    }

}
