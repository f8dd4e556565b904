/*
 * Shows the medications in a scrolling list, with Add Treatment and Remove buttons below it that
 * both work on the same ArrayListModel passed in. The list reads that model directly, so entries
 * added or removed there show up in it. Remove acts on the medications currently selected in the
 * list.
 */
package com.beldevia.ui;

import com.jgoodies.binding.list.ArrayListModel;
import com.beldevia.data.Medication;
import com.beldevia.util.Platform;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;

/**
 * Lists medications and supports adding and removing treatments.
 */
public class MedicationPanel extends JPanel {

	private final JList medsList;

	public MedicationPanel(final TOVAWindow parent,
			final ArrayListModel<Medication> meds) {

		super(new BorderLayout(6, 6));

		// set up JList display
		medsList = new JList(meds);
		medsList.setVisibleRowCount(5);
		add(new JScrollPane(medsList), BorderLayout.CENTER);
		// Links the list's selection model to the same medication model, so the Remove action can
		// be given the selected Medication objects.
		final Selection<Medication> selection = new SelectionHolder<Medication>(medsList.getSelectionModel(), null,
				new TypedIndirectListModel<Medication>((ListModel) meds));

		final JPanel buttons = new JPanel();

		final JButton addMed = new JButton(new AbstractAction("Add Treatment") {

			@Override
			public void actionPerformed(ActionEvent e) {
				new NewTreatment(parent, meds);
			}
		});
		if (!Platform.isMac())
			addMed.setMnemonic(KeyEvent.VK_A);

		final JButton removeMed = new JButton(new MultiSelectionAction<Medication>("Remove", selection) {

			@Override
			public void perform(List<Medication> selection) {
				// The list here is a copy of the selection, so removing entries from meds during
				// this loop does not change what the loop visits.
				for (Medication med : selection) {
					meds.remove(med);
				}
			}
		});
		if (!Platform.isMac())
			removeMed.setMnemonic(KeyEvent.VK_R);

		buttons.add(addMed);
		buttons.add(removeMed);

		add(buttons, BorderLayout.SOUTH);
	}
}
