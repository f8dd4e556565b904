package com.beldevia.usbd;

import com.beldevia.data.TestInfo;
import com.beldevia.ui.ViewTestFrame;

import javax.swing.JOptionPane;

/**
 * Asks the user whether to view the retrieved test results and opens them if so.
 */
final class ViewResultsPrompt implements Runnable {

    ViewResultsPrompt(TestInfo test) {
        super();
        this.test = test;
    }

    @Override
    public void run() {
        int result =
            JOptionPane.showConfirmDialog(null, "View the retrieved test results?",
                "View Report?", JOptionPane.YES_NO_OPTION);
        if (result == JOptionPane.YES_OPTION) {
            new ViewTestFrame(test);
        }
    }

    private final TestInfo test;
}
