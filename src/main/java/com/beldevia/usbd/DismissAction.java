/*
 * Named Swing action that disposes the dialog it was built with whenever it fires.
 */
package com.beldevia.usbd;

import com.beldevia.ui.TDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class DismissAction extends AbstractAction {

    DismissAction(String name, TDialog dialog) {
        super(name);
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dialog.dispose();
    }

    private final TDialog dialog;
}
