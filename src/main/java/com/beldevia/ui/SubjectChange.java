/*
 * Enables the save and revert actions together whenever a watched document gains or loses text or
 * a watched bean reports a property change. The owner turns both off again with disable().
 */
package com.beldevia.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SubjectChange implements DocumentListener, PropertyChangeListener {

    public SubjectChange(Action save, Action revert) {
        this.save = save;
        this.revert = revert;
    }

    // listeners for changes
    public void insertUpdate(DocumentEvent de) { enable(); }
    public void removeUpdate(DocumentEvent de) { enable(); }
    /**
     * Attribute-only changes leave both actions as they are.
     */
    public void changedUpdate(DocumentEvent de) { }
    public void propertyChange(PropertyChangeEvent pce) { enable(); }

    private void enable() {
        save.setEnabled(true);
        revert.setEnabled(true);
    }

    /**
     * Both actions stay disabled until the next text insertion, removal or property change.
     */
    public void disable() {
        save.setEnabled(false);
        revert.setEnabled(false);
    }

    private final Action save, revert;
}
