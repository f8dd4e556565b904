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
 * Shows a list of medications with buttons to add and remove entries.
 */
@SuppressWarnings("serial")
public class MedicationPanel extends JPanel {

    private final JList medsList;

    /**
     * @param parent The parent window for the new-treatment dialog.
     * @param meds A list model of {@link Medication}.
     * @param isScreening Passed on to the new-treatment dialog.
     */
    public MedicationPanel(final TOVAWindow parent, final ArrayListModel<Medication> meds, final boolean isScreening) {
        super(new BorderLayout(6, 6));

        // The list is bound to the shared model, so changes to meds show immediately, whether they
        // are made here or elsewhere.
        medsList = new JList(meds);
        medsList.setVisibleRowCount(5);
        add(new JScrollPane(medsList), BorderLayout.CENTER);
        // The selection follows the list's selection model and supplies the Remove action with the
        // chosen items.
        final Selection<Medication> selection = new SelectionHolder<Medication>(medsList.getSelectionModel(), null,
                new TypedIndirectListModel<Medication>((ListModel) meds));

        JPanel buttons = new JPanel();
        JButton addMed = new JButton(new AbstractAction("Add Treatment") {
            @Override
            public void actionPerformed(ActionEvent e) {
                new NewTreatment(parent, meds, isScreening);
            }
        });
        // Mnemonics are set only when not running on Mac.
        if (!Platform.isMac()) addMed.setMnemonic(KeyEvent.VK_A);
        JButton removeMed = new JButton(new MultiSelectionAction<Medication>("Remove", selection) {
            @Override
            public void perform(List<Medication> selection) {
                // Items are removed by value, not by index. For each selected item, only the first
                // equal entry in meds is removed.
                for (Medication m : selection) {
                    meds.remove(m);
                }
            }
        });
        if (!Platform.isMac()) removeMed.setMnemonic(KeyEvent.VK_R);
        buttons.add(addMed);
        buttons.add(removeMed);

        add(buttons, BorderLayout.SOUTH);
    }

    /**
     * Shows a copy of the given medications; unless editable, without the add and remove buttons
     * (e.g. on a report page).
     */
    public MedicationPanel(final List<Medication> meds, final boolean editable) {
        this(null, new ArrayListModel<Medication>(meds), false);
        getComponent(1).setVisible(editable);
    }
}
