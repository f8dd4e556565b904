/*
 * Shows a startup dialog explaining that the device started because a test PTE session ran, with
 * an OK button that disposes it and the dialog's help button on the bottom row.
 */
package com.beldevia.usbd;

import com.beldevia.ui.TDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

final class StartupNotice implements Runnable {
    @Override
    public void run() {
        final TDialog d = new TDialog(null, "Startup", Dialog.ModalityType.DOCUMENT_MODAL);
        d.setLayout(new BorderLayout());
        d.add(new JLabel("The T.O.V.A. 8 has started up "
                + "because a test PTE session was run."), BorderLayout.CENTER);
        JPanel p = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
        JButton b = new JButton(new AbstractAction("OK") {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Disposing closes the dialog and frees its window resources.
                d.dispose();
            }
        });
        // FlowLayout ignores the constraint and places buttons in add order, so OK sits left of
        // help.
        p.add(b, BorderLayout.WEST);
        b.setMnemonic('o');
        // Enter triggers OK; the help button shares the bottom row.
        d.getRootPane().setDefaultButton(b);
        d.getRootPane().setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));
        p.add(d.getHelpButton());
        d.getHelpButton().setMnemonic('h');
        d.add(p, BorderLayout.SOUTH);

        // Packing comes first so that centering uses the final size.
        d.pack();
        // Null centers the dialog on the screen.
        d.setLocationRelativeTo(null);
        d.setVisible(true);
    }
}
