package com.beldevia.ui;

import com.beldevia.data.TestInfo;

/**
 * An Action that lets the user edit Session Info
 */
public class EditSessionAction extends SingleSelectionAction<TestInfo>
{
    public EditSessionAction(String label,
                             Selection<TestInfo> selection)
    {
        super(label, selection);
    }

    @Override
    protected void perform(TestInfo session)
    {
        // The dialog gets the result of TestInfo.loadLazy for the selected session, not the
        // selected object itself.
        new EditSessionInfo(TestInfo.loadLazy(session));
    }
}
