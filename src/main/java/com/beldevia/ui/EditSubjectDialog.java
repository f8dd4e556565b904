/*
 * Shows the subject editing panel in a modal dialog that is titled by whether the subject already
 * has a birth date. Because the dialog is modal, the constructor returns only after it closes, so
 * newSubject can read the saved subject from the panel afterwards.
 */
package com.beldevia.ui;

import com.beldevia.data.SubjectInfo;

import java.awt.Window;

public class EditSubjectDialog extends TDialog
{
    private final EditSubjectPanel subjectPanel;


    /** dialog for entering subject's information */
    public EditSubjectDialog(Window owner, SubjectInfo subject)
    {
        // A null birth date marks a subject that has not been saved yet.
        super(owner, subject.getBirthDate() == null ? "New Subject" : "Edit Subject", true);

        subjectPanel = new EditSubjectPanel(this, subject, true);
        getContentPane().add(subjectPanel);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }

    /** Asks for a new subject; see newSubject(Window, SubjectInfo). */
    public static SubjectInfo newSubject(Window owner)
    {
        return newSubject(owner, new SubjectInfo());
    }

    public static SubjectInfo newSubject(Window owner, SubjectInfo subject)
    {
        EditSubjectDialog d = new EditSubjectDialog(owner, subject);
        // This is null unless a save or the duplicate-resolution callback set the panel's subject.
        return d.subjectPanel.getSubject();
    }
}
