package com.beldevia.ui;

import com.beldevia.data.SubjectInfo;

/**
 * An Action that lets the user edit Subject Info
 */
public class EditSubjectAction extends SingleSelectionAction<SubjectInfo>
{
    public EditSubjectAction(String label,
                             Selection<SubjectInfo> selection)
    {
        super(label, selection);
    }

    @Override
    protected void perform(SubjectInfo subject)
    {
        // The dialog is modal and owned by the main window, so this call returns only after the
        // dialog closes.
        new EditSubjectDialog(SubjectsFrame.getMainWindow(), subject);
    }
}
