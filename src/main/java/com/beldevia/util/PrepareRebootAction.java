package com.beldevia.util;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** Action that prepares the system and reboots into the PTE session. */
final class PrepareRebootAction extends AbstractAction {

    PrepareRebootAction(PTESession session) {
        super();
        this.session = session;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        session.prepareAndReboot();
    }

    private final PTESession session;
}
