/*
 * Shows a modal dialog that collects one medication or treatment and, on OK, appends it to both
 * the caller's list and list model. The chosen radio button's index is the treatment code:
 * selecting a button stores it, shows or hides the dose and interval fields and rechecks them.
 * Each text field revalidates on every document change through its ValidityLabel. All labels are
 * registered with one ValidityChecker, which the OK button consults before it builds the
 * Medication.
 */
package com.beldevia.ui;

import com.beldevia.data.Medication;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class NewMedication extends TDialog implements ActionListener {
    private final ButtonGroup group;
    private final JRadioButton [] treatmentTypes;
    private final JPanel medicationFieldsPanel;
    /**
     * Index of the selected radio button, passed unchanged to Medication as its treatment code, so
     * the button order must match Medication's codes. It starts at 0, matching the button selected
     * in the constructor, because setSelected fires no action event.
     */
    private int selectedTreatment;
    private final ValidityLabel doseChecker;
    private final ValidityLabel timeChecker;
    private final JTextField dose;
    private final JTextField time;
    
    public NewMedication(final List<Medication> meds, final DefaultListModel medsModel) {
        super((JFrame) null, "Add", true);
        Box top = Box.createVerticalBox();
        final ValidityChecker checker = new ValidityChecker();
        
        treatmentTypes = new JRadioButton [] {
            new JRadioButton("Non-challenge medication"),
            new JRadioButton("Challenge medication"),
            new JRadioButton("Other treatment")
        };
        Box row1 = Box.createHorizontalBox();
        group = new ButtonGroup();
        for (int i = 0; i < treatmentTypes.length; ++i) {
            JRadioButton t = treatmentTypes[i];
            group.add(t);
            t.addActionListener(this);
            // The index becomes the action command, which actionPerformed parses back into
            // selectedTreatment.
            t.setActionCommand(new Integer(i).toString());
            // Each mnemonic is the label's first letter: N, C and O.
            t.setMnemonic(t.getText().charAt(0));
            row1.add(t);
        }
        treatmentTypes[0].setSelected(true);
        
        top.add(row1);
        
        final JTextField name = new JTextField();
        final ValidityLabel nameChecker = new ValidityLabel(checker, "Medication Name", name);
        MaxLength.limit(name);
        name.getDocument().addDocumentListener(new ChangeWatcher() {
            @Override
            public void changed() {
                // The text is trimmed, so a name made only of spaces counts as empty.
                if (name.getText().trim().equals("")) {
                    nameChecker.flagError("You must enter a medication name.");
                } else {
                    nameChecker.clearError();
                }
            }
        });
        JPanel row2 = new LabelledPanel();
        row2.add(name, nameChecker);
        top.add(row2);
        
        dose = new JTextField();
        doseChecker = new ValidityLabel(checker, "Medication Dose", dose);
        dose.getDocument().addDocumentListener(new ChangeWatcher() {
            @Override
            public void changed() {
                recheckDose();
            }
        });
        JPanel group2 = new JPanel(new BorderLayout());
        group2.add(dose, BorderLayout.CENTER);
        group2.add(new JLabel("mg"), BorderLayout.EAST);
        medicationFieldsPanel = new LabelledPanel();
        medicationFieldsPanel.add(group2, doseChecker);
        
        time = new JTextField();
        timeChecker = new ValidityLabel(checker, "Interval Since Dose", time);
        time.getDocument().addDocumentListener(new ChangeWatcher() {
            @Override
            public void changed() {
                recheckTime();
            }
        });
        JPanel group3 = new JPanel(new BorderLayout());
        group3.add(time, BorderLayout.CENTER);
        group3.add(new JLabel("hours"), BorderLayout.EAST);
        medicationFieldsPanel.add(group3, timeChecker);
        
        JPanel buttons = new JPanel();
        JButton okAdd = new JButton(new AbstractAction("OK") {
            public void actionPerformed(ActionEvent e) {
                // When a registered field is invalid, the errors are shown and the dialog is
                // repacked, because the error labels can change its size; nothing is added.
                if (checker.displayInvalidFields()) {
                    pack();
                    return;
                }
                final Medication med;
                // Only the name is kept for NON_MED. Otherwise the dose and interval are parsed
                // with the same calls that recheckDose and recheckTime use to validate them.
                if (selectedTreatment == Medication.NON_MED) {
                    med = new Medication(name.getText().trim(), selectedTreatment);
                } else {
                    med = new Medication(name.getText().trim(), 
                            Double.parseDouble(dose.getText()), 
                            parseHours(time.getText()), 
                            selectedTreatment);
                }
                // Adding to both the list and the model keeps the caller's data and the displayed
                // list in step.
                meds.add(med);
                medsModel.addElement(med);
                dispose();
            }
        });
        okAdd.setMnemonic('k');
        buttons.add(okAdd);
        
        JButton cancelAdd = new JButton(new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        cancelAdd.setMnemonic('a');
        buttons.add(cancelAdd);
        
        add(top, BorderLayout.NORTH);
        add(medicationFieldsPanel, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        
        // As the default button, OK is triggered by Enter.
        getRootPane().setDefaultButton(okAdd);
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }

    public void actionPerformed(ActionEvent e) {
        selectedTreatment = Integer.parseInt(e.getActionCommand());
        // The dose and interval panel is shown only for codes below NON_MED. Both fields are then
        // rechecked, so their errors match the newly chosen treatment.
        medicationFieldsPanel.setVisible(selectedTreatment < Medication.NON_MED);
        recheckDose();
        recheckTime();
    }

    private void recheckDose() {
        // Clearing first means that, with NON_MED selected, a hidden dose leaves no error to block
        // OK.
        doseChecker.clearError();
        if (selectedTreatment == Medication.NON_MED) {
            return;
        }
        String doseStr = dose.getText().trim();
        if (doseStr.equals("")) {
            doseChecker.flagError("You must enter a dose.");
            return;
        }
        try {
            Double.parseDouble(doseStr);
        } catch (NumberFormatException e) {
            doseChecker.flagError("You must enter a valid dose.");
        }
    }

    private void recheckTime() {
        timeChecker.clearError();
        if (selectedTreatment == Medication.NON_MED) {
            return;
        }
        String timeStr = time.getText().trim();
        if (timeStr.equals("")) {
            timeChecker.flagError("You must enter an interval.");
            return;
        }
        try {
            parseHours(timeStr);
        } catch (NumberFormatException e) {
            timeChecker.flagError("You must enter a valid interval.");
        }
    }
    
    /**
     * Parses an interval given in hours, optionally as hours:minutes. For example, "1:30" gives 1
     * + 30 / 60.0 = 1.5, and "2.5" gives 2.5. Only the first colon splits, so "1:2:3" fails on
     * "2:3". An empty side, as in ":30", makes parseDouble throw NumberFormatException, which
     * recheckTime reports as invalid.
     */
    private static double parseHours(String interval) {
        double minutes = 0;
        int colon = interval.indexOf(":");
        if (colon >= 0) {
            minutes = Double.parseDouble(interval.substring(colon + 1));
            interval = interval.substring(0, colon);
        }
        return Double.parseDouble(interval) + minutes / 60.0;
    }
}
