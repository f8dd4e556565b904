/*
 * Builds a vertical form that binds launch choices to JGoodies value models: two radio buttons for
 * the launch option, an indented box of boot-method radio buttons plus a reboot-later check box,
 * and a separate audio check box. A listener on the launch option model enables the indented box's
 * children only while PTE is selected, and it runs once at construction so the starting state
 * matches the model's current value.
 */
package com.beldevia.ui;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.SystemPrefs.BootMethod;
import com.beldevia.data.SystemPrefs.LaunchOption;

import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class LaunchSettingsPanel extends LeftBox {

	@SuppressWarnings("unchecked")
   public LaunchSettingsPanel(String title, ValueModel launchOptionModel, ValueModel bootMethodModel,
												 ValueModel rebootLaterModel, ValueModel quietModel) {
		super(BoxLayout.Y_AXIS);
		add(new JLabel(title));
		add(BasicComponentFactory.createRadioButton(launchOptionModel, LaunchOption.EAV, 
																								"External Audio/Video (EAV)"));
		add(BasicComponentFactory.createRadioButton(launchOptionModel, LaunchOption.PTE, 
																								"Precision Test Environment (PTE)"));
		final Box pteOptionsBox = Box.createVerticalBox();
		// The 24-pixel left inset indents the PTE options under their radio button.
		pteOptionsBox.setBorder(BorderFactory.createEmptyBorder(0, 24, 0, 0));

		addPTEBootMethods(bootMethodModel, pteOptionsBox);
		
		pteOptionsBox.add(Box.createVerticalStrut(10));
		pteOptionsBox.add(BasicComponentFactory.createCheckBox(rebootLaterModel, "Reboot later"));
		add(pteOptionsBox);
		add(Box.createVerticalStrut(10));
		add(BasicComponentFactory.createCheckBox(quietModel, "Disable audio for instructions"));
      // PTE options are only enabled while PTE is the selected launch option
      launchOptionModel.addValueChangeListener(new PropertyChangeListener() {
	      {
		      // The instance initializer fires the handler once with the current value, because no
		      // change event arrives until the user picks an option.
		      propertyChange(new PropertyChangeEvent(this, null, null, launchOptionModel.getValue()));
	      }
	      
			@Override
         public void propertyChange(PropertyChangeEvent evt) {
	         boolean enabled = (evt.getNewValue() == LaunchOption.PTE);
				// Only direct children of the box are toggled, which covers each boot-method radio
				// button, the strut and the reboot check box.
				for (Component component : pteOptionsBox.getComponents())
					component.setEnabled(enabled);
         }
      });
	}

	/**
	 * Adds one radio button per value from BootMethod.getValuesList, in that order, each selecting
	 * its own value in the shared model and showing that value's label and mnemonic.
	 */
	public static void addPTEBootMethods(ValueModel bootMethodModel, Container pteOptionsBox) {
		for (BootMethod bm : BootMethod.getValuesList()) {
			JRadioButton rb = BasicComponentFactory.createRadioButton(bootMethodModel, bm, bm.getLabel());
			rb.setMnemonic(bm.getMnemonic());
			pteOptionsBox.add(rb);
		}
	}

}
