/*
 * A modal dialog that records one treatment. Three radio buttons pick its kind, and the chosen
 * index switches a card layout between two forms: a medication form with a name, a dose in mg and
 * an interval in hours, or a single name field for other treatments. Each form feeds its own
 * ValidityChecker through document listeners that flag or clear errors as the user types. The OK
 * action checks only the visible form, then builds a Medication and appends it to both the history
 * list and the list model passed in.
 */
package com.beldevia.ui;

import com.beldevia.data.Medication;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class NewTreatment extends TDialog implements ActionListener {

    private final ButtonGroup group = new ButtonGroup();
    private final JRadioButton[] treatmentTypes;
    private final LabelledPanel fieldsPanel = new LabelledPanel();
    // Index of the selected radio button; 2 is "Other treatment", which has no dose or interval.
    private int selectedTreatment = 0;

    /**
     * The three medication-form labels register with one checker and the treatment-name label with
     * another, so each card is validated on its own.
     */
    private final ValidityLabel medNameLabel, otherNameLabel, doseChecker, timeChecker;
    private final JTextField medName, otherName, dose, time;

    private final CardLayout cl;
    private final JPanel cards;
    /**
     * addRadioButton adds each button to this box, so it must be assigned before the buttons are
     * created.
     */
    private final Box row1;

    /**
     * Counter that gives each radio button its action command ("0", "1", "2" in creation order);
     * actionPerformed turns that string back into selectedTreatment.
     */
    private Integer comp = 0;

    private static final String MED = "Med", NON_MED = "Non";

    /** Create a new medication-treatment dialog. */
    public NewTreatment(TOVAWindow parent, final List<Medication> medsHistory, final DefaultListModel medsModel) {
        super(parent.asWindow(), "Add", true);
        cards = new JPanel();
        cards.setLayout(cl = new CardLayout());
        fieldsPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));

        Box top = Box.createVerticalBox();

        final ValidityChecker medChecker = new ValidityChecker();

        // Must come before treatmentTypes is built, because addRadioButton adds to row1.
        row1 = Box.createHorizontalBox();
        treatmentTypes = new JRadioButton[] { addRadioButton("Non-challenge medication", 'n'),
                addRadioButton("Challenge medication", 'h'), addRadioButton("Other treatment", 'o') };
        for (JRadioButton t : treatmentTypes)
            row1.add(t);
        // Matches the initial selectedTreatment of 0; setSelected fires no ActionEvent, so no
        // recheck runs here.
        treatmentTypes[0].setSelected(true);

        top.add(row1);

        JPanel group1 = new JPanel(new BorderLayout(5, 0));
        group1.setBorder(BorderFactory.createEmptyBorder(0, 5, 2, 5));
        medName = new JTextField();
        medNameLabel = new ValidityLabel(medChecker, "Medication", medName);
        MaxLength.limit(medName);
        medName.getDocument().addDocumentListener(new ChangeWatcher() {
            @Override
            public void changed() {
                // Trimmed, so a name made only of spaces counts as empty; this check runs only
                // when the document changes.
                if (medName.getText().trim().equals(""))
                    medNameLabel.flagError("You must enter a medication name.");
                else
                    medNameLabel.clearError();
            }
        });
        group1.add(medName);
        fieldsPanel.add(group1, medNameLabel);

        dose = new JTextField(5);
        doseChecker = new ValidityLabel(medChecker, "Medication Dose", dose);
        dose.getDocument().addDocumentListener(new ChangeWatcher() {
            @Override
            public void changed() {
                recheckDose();
            }
        });
        JPanel group2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
        group2.add(dose);
        group2.add(new JLabel("mg"));
        fieldsPanel.add(group2, doseChecker);

        time = new JTextField(5);
        timeChecker = new ValidityLabel(medChecker, "Interval Since Dose", time);
        time.getDocument().addDocumentListener(new ChangeWatcher() {
            @Override
            public void changed() {
                recheckTime();
            }
        });
        JPanel group3 = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
        group3.add(time);
        group3.add(new JLabel("hours"));
        fieldsPanel.add(group3, timeChecker);

        JPanel p = new JPanel(new BorderLayout(10, 5));
        final ValidityChecker otherChecker = new ValidityChecker();
        otherName = new JTextField();
        otherNameLabel = new ValidityLabel(otherChecker, "Treatment", otherName);
        otherName.getDocument().addDocumentListener(new ChangeWatcher() {
            @Override
            public void changed() {
                if (otherName.getText().trim().equals(""))
                    otherNameLabel.flagError("You must enter a treatment name.");
                else
                    otherNameLabel.clearError();
            }
        });
        MaxLength.limit(otherName);
        p.add(otherNameLabel, BorderLayout.WEST);
        p.add(otherName, BorderLayout.CENTER);
        JPanel nonMedPanel = new JPanel(new BorderLayout());
        nonMedPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        nonMedPanel.add(p, BorderLayout.NORTH);

        cards.add(fieldsPanel, MED);
        cards.add(nonMedPanel, NON_MED);

        JPanel buttons = new JPanel();
        JButton okAdd = new JButton(new AbstractAction("OK") {
            @Override
            public void actionPerformed(ActionEvent e) {

                // Only the visible card's checker is consulted, so errors left in the hidden form
                // never block OK.
                ValidityChecker vc = selectedTreatment == 2 ? otherChecker : medChecker;
                // If invalid fields are reported, the dialog is repacked and stays open without
                // adding anything.
                if (vc.displayInvalidFields()) {
                    pack();
                    return;
                }

                Medication med;
                // Other treatments carry only the name and the kind index; medications also parse
                // the dose and convert the interval with parseHours, relying on the validation
                // above having passed.
                if (selectedTreatment == 2)
                    med = new Medication(otherName.getText().trim(), selectedTreatment);
                else
                    med =
                            new Medication(medName.getText().trim(), Double.parseDouble(dose.getText()),
                                parseHours(time.getText()), selectedTreatment);
                // Both are appended so the caller's data and the displayed list stay in step.
                medsHistory.add(med);
                medsModel.addElement(med);
                dispose();
            }
        });
        okAdd.setMnemonic('k');
        buttons.add(okAdd);
        JButton cancelAdd = new JButton(new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        cancelAdd.setMnemonic('c');
        buttons.add(cancelAdd);

        HelpButton helpButton = getHelpButton();
        // Copies the parent window's help key so this dialog's help button uses the same key.
        helpButton.setKey(parent.getHelpButton().getKey());
        buttons.add(helpButton);

        add(top, BorderLayout.NORTH);
        add(cards, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);

        // Pressing Enter triggers OK.
        this.getRootPane().setDefaultButton(okAdd);

        pack();
        // A null argument centres the dialog on the screen.
        setLocationRelativeTo(null);
        setVisible(true);
    }

    /**
     * Builds one radio button, routes its clicks to this dialog's actionPerformed, tags it with
     * the next comp value, and puts it in the button group so only one can be selected.
     */
    private JRadioButton addRadioButton(String name, char mnemonic) {
        JRadioButton r = new JRadioButton(name);
        r.setMnemonic(mnemonic);
        r.addActionListener(this);
        r.setActionCommand(comp.toString());
        ++comp;
        group.add(r);
        row1.add(r);
        return r;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Parses the button's action command back into an index from 0 to 2; index 2 shows the
        // NON_MED card, and 0 or 1 share the medication card.
        selectedTreatment = new Integer(e.getActionCommand());
        cl.show(cards, selectedTreatment == 2 ? NON_MED : MED);

        // Rechecking after a switch clears the dose and interval errors for other treatments and
        // flags empty or bad values again when switching back to a medication.
        recheckDose();
        recheckTime();
    }

    /**
     * The error is cleared first so only the current problem shows, and it stays clear for other
     * treatments; an empty dose gets one message, and an unparsable one such as "5mg" gets the
     * other.
     */
    private void recheckDose() {
        doseChecker.clearError();
        if (selectedTreatment == 2)
            return;
        String doseStr = dose.getText().trim();
        if (doseStr.equals("")) {
            doseChecker.flagError("You must enter a dose.");
            return;
        }
        try {
            Double.parseDouble(doseStr);
        } catch (NumberFormatException e) {
            doseChecker.flagError("You must enter a valid dose.");
            return;
        }
    }

    /**
     * Validates with the same parseHours that OK uses, so any interval accepted here converts
     * without error later.
     */
    private void recheckTime() {
        timeChecker.clearError();
        if (selectedTreatment == 2)
            return;
        String timeStr = time.getText().trim();
        if (timeStr.equals("")) {
            timeChecker.flagError("You must enter an interval.");
            return;
        }
        try {
            parseHours(timeStr);
        } catch (NumberFormatException e) {
            timeChecker.flagError("You must enter a valid interval.");
            return;
        }
    }

    /**
     * An optional colon splits hours from minutes: "1:30" gives minutes 30 and hours "1",
     * returning 1 + 30/60 = 1.5, while "2" returns 2.0. ":30" leaves an empty hours part and
     * throws NumberFormatException, and "1:2:3" throws because "2:3" is not a number.
     */
    private static double parseHours(String interval) {
        double minutes = 0;
        int colon = interval.indexOf(":");
        if (colon >= 0) {
            minutes = Double.parseDouble(interval.substring(colon + 1));
            interval = interval.substring(0, colon);
        }
        return Double.parseDouble(interval) + minutes / 60;
    }
}
