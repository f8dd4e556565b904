/*
 * Opens a Clinical Support contact window with fixed settings passed to ContactFrame, then packs,
 * centers and shows it.
 */
package com.beldevia.ui;

public class ClinicalSupportFrame extends ContactFrame {
    public ClinicalSupportFrame() {
      super("Clinical Support", "", null, true, false, "https://clinical-support.example/scripts/upload/");
      pack();
      setLocationRelativeTo(null);
      setVisible(true);
    }
}
