/*
 * Shows a modal dialog where the user either picks an existing subject from a selection table or
 * creates a new one, and returns that subject through selectSubject. The constructor shows the
 * modal dialog itself, so construction blocks until a button or the window close ends it. When it
 * returns, the subject field holds the result.
 */
package com.beldevia.ui;

import com.beldevia.data.SubjectInfo;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A dialog that is used to either select a subject from a list of existing
 * subjects or to add a new subject.
 */
public class SelectSubjectDialog extends JDialog
{
    /**
     * Stays null unless one of the first two buttons sets it, so Cancel or closing the window
     * gives null.
     */
    private SubjectInfo subject = null;
    @SuppressWarnings("LeakingThisInConstructor")
    public SelectSubjectDialog (final Frame owner, String title)
    {
        super (owner, title, true);
        final SelectionTablePanel tablePanel = new SelectionTablePanel();
        add (tablePanel);
        JPanel buttonPanel = new JPanel();
        buttonPanel.add (new JButton (new AbstractAction ("New Subject")
        {
            public void actionPerformed (ActionEvent e)
            {
                // If the new-subject dialog gives back null, this dialog stays open so the user
                // can still select or cancel.
                subject = EditSubjectDialog.newSubject (owner);
                if (subject != null)
                    dispose();
            }
        }));
        buttonPanel.add (new JButton (new AbstractAction ("Select Subject")
        {
            public void actionPerformed (ActionEvent e)
            {
                List<SubjectInfo> selection = tablePanel.getSelectedSubjects();
                // With several rows selected only the first is taken; with none, the click does
                // nothing and the dialog stays open.
                if (selection.size() > 0)
                {
                    subject = selection.get (0);
                    dispose();
                }
            }
        }));
        // Cancel receives only the dialog, so it cannot change subject, which keeps its null
        // default.
        buttonPanel.add (new JButton (new DisposeAction (this, "Cancel")));
        add (buttonPanel, BorderLayout.SOUTH);

        pack();
        // The dialog is modal, so this call does not return until the dialog is disposed, and the
        // result is ready as soon as the constructor finishes.
        setVisible (true);
    }

    public static SubjectInfo selectSubject (Frame owner, String title)
    {
        SelectSubjectDialog d = new SelectSubjectDialog (owner, title);
        return d.subject;
    }

}
