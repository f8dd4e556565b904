/*
 * Turns a left-button double click into a call to a Swing Action, passing on the mouse event's
 * source, time and modifier keys in the ActionEvent.
 */
package com.beldevia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;

/**
 * Listens for double clicks and fires an Action.
 */
public class DoubleClickAdapter extends MouseAdapter
{
    private final Action action;

    public DoubleClickAdapter(Action action)
    {
        this.action = action;
    }

    @Override
    public void mouseClicked(MouseEvent e)
    {
        // A disabled action ignores every click.
        if (!action.isEnabled())
        {
            return;
        }

        // Only a click count of exactly 2 fires, so the third click of a triple click does not
        // fire again.
        if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1)
        {
            // Maps held keys to ActionEvent masks: Ctrl+Shift gives CTRL_MASK | SHIFT_MASK.
            int actionModifiers = 0;
            if (e.isAltDown())
            {
                actionModifiers |= ActionEvent.ALT_MASK;
            }
            if (e.isMetaDown())
            {
                actionModifiers |= ActionEvent.META_MASK;
            }
            if (e.isControlDown())
            {
                actionModifiers |= ActionEvent.CTRL_MASK;
            }
            if (e.isShiftDown())
            {
                actionModifiers |= ActionEvent.SHIFT_MASK;
            }
            // The action command is null, so the action must not rely on it.
            ActionEvent ae = new ActionEvent(e.getSource(),
                                             ActionEvent.ACTION_PERFORMED,
                                             null,
                                             e.getWhen(),
                                             actionModifiers);

            action.actionPerformed(ae);
        }
    }
}
