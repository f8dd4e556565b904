/*
 * Button action that saves the owner's first imported subject with the replace flag false, keeping
 * stored info; the owner is reached through the given SaveSubjectThread.
 */
package com.beldevia.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class KeepSubjectInfoAction extends AbstractAction {
    final SaveSubjectThread thread;

    KeepSubjectInfoAction(final SaveSubjectThread thread, final String name) {
        super(name);
        this.thread = thread;
    }

    public void actionPerformed(final ActionEvent e) {
        // Save subject info:
        thread.owner.save(thread.owner.importedSubjects.get(0), false);
    }
}
