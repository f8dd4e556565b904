/*
 * Dialog for entering one treatment and appending it to a list supplied by the caller. Radio
 * buttons choose the treatment type. Each button's action command holds an index that
 * actionPerformed stores in selectedTreatment, which switches between a medication card (name,
 * dose in mg, interval in hours) and an other-treatment card (name only). Every field has a
 * document listener that flags or clears its ValidityLabel. The medication labels share one
 * ValidityChecker and the other-treatment label uses a second one. OK consults the checker for the
 * selected card and only builds and adds a Medication when nothing is invalid.
 */
package com.beldevia.ui;

import com.beldevia.data.Medication;
import com.beldevia.util.Platform;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class NewTreatment extends TDialog implements ActionListener {
   private final ButtonGroup group = new ButtonGroup();
   private final LabelledPanel fieldsPanel = new LabelledPanel();
   /**
    * 0 or 1 shows the medication card and 2 shows the other-treatment card; the same value indexes
    * descriptions.
    */
   private int selectedTreatment = 0;
   private final ValidityLabel medNameLabel;
   private final ValidityLabel otherNameLabel;
   private final ValidityLabel doseChecker;
   private final ValidityLabel timeChecker;
   private final JTextField medName;
   private final JTextField otherName;
   private final JTextField dose;
   private final JTextField time;
   private final CardLayout cl;
   private final JPanel cards;
   private final Box row1;
   /**
    * Next action-command index handed out by addRadioButton; its toString becomes the command
    * text.
    */
   private Integer radioButtonCount = 0;
   private static final String MED = "Med";
   private static final String NON_MED = "Non";
   /**
    * Indexed by selectedTreatment, so the order here must match the command indexes of the radio
    * buttons.
    */
   private final String[] descriptions = new String[]{"Non-challenge medication is medication that is not being used to treat attention (e.g., antidepressants)", "Challenge medication is medication being used to treat attention (e.g., methylphenidate)", "Other treatment is non-medication treatment for attention (e.g. neurofeedback)"};
   private final NarrowOptionMessage description;

   public NewTreatment(TOVAWindow parent, final List<Medication> meds, boolean screening) {
      super(parent.asWindow(), "Add treatment", true);
      // Starts on the first description, matching the initially selected button, whose command is
      // 0.
      this.description = NarrowOptionMessage.get(this.descriptions[0], 2, 40);
      this.cards = new JPanel();
      this.cards.setLayout(this.cl = new CardLayout());
      this.fieldsPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
      LeftBox top = new LeftBox(BoxLayout.Y_AXIS);
      final ValidityChecker medChecker = new ValidityChecker();
      this.row1 = Box.createHorizontalBox();
      if (screening) {
         this.addRadioButton("Medication", 'm').setSelected(true);
         // Skipping index 1 gives Medication the command 0 and Other treatment the command 2, so
         // in both modes 2 still means the other-treatment card.
         ++this.radioButtonCount;
         this.addRadioButton("Other treatment", 't');
      } else {
         this.addRadioButton("Non-challenge medication", 'n').setSelected(true);
         this.addRadioButton("Challenge medication", 'h');
         this.addRadioButton("Other treatment", 't');
      }

      top.add(this.row1);
      top.setBorder(BorderFactory.createTitledBorder("Treatment type"));
      top.add(TPanel.wrap(this.description));
      JPanel group1 = new JPanel(new BorderLayout(5, 0));
      group1.setBorder(BorderFactory.createEmptyBorder(0, 5, 2, 5));
      this.medName = new JTextField();
      // Registered with medChecker, which OK consults whenever a medication type is selected.
      this.medNameLabel = new ValidityLabel(medChecker, "Medication", this.medName);
      MaxLength.limit(this.medName);
      ChangeWatcher medNameWatcher = new ChangeWatcher() {
         public void changed() {
            // Whitespace-only text counts as empty because of the trim.
            boolean empty = NewTreatment.this.medName.getText().trim().equals("");
            if (empty) {
               NewTreatment.this.medNameLabel.flagError("You must enter a medication name.");
            } else {
               NewTreatment.this.medNameLabel.clearError();
            }

         }
      };
      this.medName.getDocument().addDocumentListener(medNameWatcher);
      group1.add(this.medName);
      this.fieldsPanel.add(group1, this.medNameLabel);
      this.dose = new JTextField(5);
      this.doseChecker = new ValidityLabel(medChecker, "Medication Dose", this.dose);
      this.dose.getDocument().addDocumentListener(new ChangeWatcher() {
         public void changed() {
            NewTreatment.this.recheckDose();
         }
      });
      JPanel group2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
      group2.add(this.dose);
      group2.add(new JLabel("mg"));
      this.fieldsPanel.add(group2, this.doseChecker);
      this.time = new JTextField(5);
      this.timeChecker = new ValidityLabel(medChecker, "Interval Since Dose", this.time);
      this.time.getDocument().addDocumentListener(new ChangeWatcher() {
         public void changed() {
            NewTreatment.this.recheckTime();
         }
      });
      JPanel group3 = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
      group3.add(this.time);
      group3.add(new JLabel("hours"));
      this.fieldsPanel.add(group3, this.timeChecker);
      final ValidityChecker otherChecker = new ValidityChecker();
      this.otherName = new JTextField();
      // Registered with otherChecker, which OK consults only when selectedTreatment is 2.
      this.otherNameLabel = new ValidityLabel(otherChecker, "Treatment", this.otherName);
      ChangeWatcher otherNameWatcher = new ChangeWatcher() {
         public void changed() {
            boolean empty = NewTreatment.this.otherName.getText().trim().equals("");
            if (empty) {
               NewTreatment.this.otherNameLabel.flagError("You must enter a treatment name.");
            } else {
               NewTreatment.this.otherNameLabel.clearError();
            }

         }
      };
      this.otherName.getDocument().addDocumentListener(otherNameWatcher);
      // The fields start empty: flag them now, so OK on an untouched form shows their errors
      // instead of parsing empty text.
      medNameWatcher.changed();
      otherNameWatcher.changed();
      this.recheckDose();
      this.recheckTime();
      MaxLength.limit(this.otherName);
      LabelledPanel nonMedPanel = new LabelledPanel();
      nonMedPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
      nonMedPanel.add(this.otherName, this.otherNameLabel);
      // MED and NON_MED are the card keys that actionPerformed passes to the CardLayout.
      this.cards.add(this.fieldsPanel, MED);
      this.cards.add(nonMedPanel, NON_MED);
      JPanel buttons = new JPanel();
      JButton b = new JButton(new AbstractAction("OK") {
         public void actionPerformed(ActionEvent e) {
            ValidityChecker vc = NewTreatment.this.selectedTreatment == 2 ? otherChecker : medChecker;
            // If displayInvalidFields reports invalid fields, the dialog is repacked and stays
            // open, and nothing is added to meds.
            if (vc.displayInvalidFields()) {
               NewTreatment.this.pack();
            } else {
               Medication med;
               if (NewTreatment.this.selectedTreatment == 2) {
                  med = new Medication(NewTreatment.this.otherName.getText().trim(), NewTreatment.this.selectedTreatment);
               } else {
                  // Uses the same parsers as recheckDose and recheckTime, so text those accept
                  // parses here as well, e.g. a time of "1:30" becomes 1.5 hours. The dose is
                  // passed untrimmed, and Double.parseDouble ignores surrounding whitespace.
                  med = new Medication(NewTreatment.this.medName.getText().trim(), Double.parseDouble(NewTreatment.this.dose.getText()), NewTreatment.parseHours(NewTreatment.this.time.getText()), NewTreatment.this.selectedTreatment);
               }

               // The caller sees the new treatment only through its own list, and Cancel leaves
               // that list unchanged.
               meds.add(med);
               NewTreatment.this.dispose();
            }
         }
      });
      // Mnemonics are set only when not running on macOS.
      if (!Platform.isMac()) {
         b.setMnemonic('O');
      }

      buttons.add(b);
      // Pressing Enter in the dialog triggers OK.
      this.getRootPane().setDefaultButton(b);
      b = new JButton(new AbstractAction("Cancel") {
         public void actionPerformed(ActionEvent e) {
            NewTreatment.this.dispose();
         }
      });
      if (!Platform.isMac()) {
         b.setMnemonic('C');
      }

      buttons.add(b);
      buttons.add(this.getHelpButton());
      this.add(top, BorderLayout.NORTH);
      this.add(this.cards, BorderLayout.CENTER);
      this.add(buttons, BorderLayout.SOUTH);
      this.pack();
      this.setLocationRelativeTo(null);
      this.setVisible(true);
   }

   /**
    * Adds the button to the group and to the first row, using the current radioButtonCount as its
    * action command, then advances the count. This dialog is the listener for the button's clicks.
    */
   private JRadioButton addRadioButton(String str, char mnemonic) {
      JRadioButton r = new JRadioButton(str);
      r.setMnemonic(mnemonic);
      r.addActionListener(this);
      r.setActionCommand(this.radioButtonCount.toString());
      ++this.radioButtonCount;
      this.group.add(r);
      this.row1.add(r);
      return r;
   }

   public void actionPerformed(ActionEvent e) {
      // The command is the index that addRadioButton assigned, e.g. "2" for Other treatment.
      this.selectedTreatment = Integer.parseInt(e.getActionCommand());
      this.cl.show(this.cards, this.selectedTreatment == 2 ? NON_MED : MED);
      this.description.setText(this.descriptions[this.selectedTreatment]);
      // Rechecking after a switch clears the dose and interval errors when the other-treatment
      // card is chosen, and restores them on returning to a medication type.
      this.recheckDose();
      this.recheckTime();
   }

   /**
    * Clears the dose error first. An empty or non-numeric dose is flagged only while a medication
    * type is selected; index 2 leaves the label clear.
    */
   private void recheckDose() {
      this.doseChecker.clearError();
      if (this.selectedTreatment != 2) {
         String doseStr = this.dose.getText().trim();
         if (doseStr.equals("")) {
            this.doseChecker.flagError("You must enter a dose.");
            return;
         }

         try {
            Double.parseDouble(doseStr);
         } catch (NumberFormatException e) {
            this.doseChecker.flagError("You must enter a valid dose.");
            return;
         }
      }

   }

   /**
    * Follows the same pattern as recheckDose but parses with parseHours, so "1:30" is valid while
    * "1:" or "abc" are flagged.
    */
   private void recheckTime() {
      this.timeChecker.clearError();
      if (this.selectedTreatment != 2) {
         String timeStr = this.time.getText().trim();
         if (timeStr.equals("")) {
            this.timeChecker.flagError("You must enter an interval.");
            return;
         }

         try {
            parseHours(timeStr);
         } catch (NumberFormatException e) {
            this.timeChecker.flagError("You must enter a valid interval.");
            return;
         }
      }

   }

   // Accepts either plain hours or "hours:minutes".
   private static double parseHours(String interval) {
      // Only the first colon splits the text: "1:30" gives 1 + 30/60 = 1.5 and "2" gives 2.0. With
      // a second colon, as in "1:2:3", the minutes parse gets "2:3" and throws
      // NumberFormatException.
      int colon = interval.indexOf(":");
      double minutes = 0.0D;
      if (colon >= 0) {
         minutes = Double.parseDouble(interval.substring(colon + 1));
         interval = interval.substring(0, colon);
      }

      // Minutes are not range-checked, so "1:90" gives 2.5.
      return Double.parseDouble(interval) + minutes / 60.0D;
   }
}
