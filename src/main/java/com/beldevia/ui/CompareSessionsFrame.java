/*
 * Builds a window that shows one ComparisonPage for the given tests. Each test is loaded first,
 * the page is laid out at a fixed width and height, and then the window is packed, centred and
 * shown.
 */
package com.beldevia.ui;

import com.beldevia.data.TestInfo;
import com.beldevia.reports.layout.LayoutUtils;
import com.beldevia.reports.tova.ComparisonPage;

import java.awt.Dimension;
import java.awt.font.FontRenderContext;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.WindowConstants;

/**
 * A frame for displaying a {@link ComparisonPage}.
 */
public class CompareSessionsFrame extends TFrame {

    private static final int pageWidth = 612;
    private static final int pageHeight = 792;

    public CompareSessionsFrame(List<TestInfo> tests) {
        super("Compare Tests");

        //Load the data, if necessary.
        List<TestInfo> loaded = new ArrayList<TestInfo>(tests.size());
        // Keeps the input order, with one loaded entry per test.
        for (TestInfo test : tests)
            loaded.add(TestInfo.loadLazy(test));

        //Create the comparison page panel
        ComparisonPage page;
        try {
            page = new ComparisonPage(loaded, false);
        }
        catch (IOException e) {
            // On failure the error dialog is shown and the constructor returns early, so this
            // frame is never filled, packed or made visible.
            new ExceptionDialog(e);
            return;
        }
        // Uses the identity transform with antialiasing on and fractional metrics off.
        LayoutUtils.setFontRenderContext(new FontRenderContext(null, true, false), page);
        page.setTargetWidth(pageWidth);
        // Equal minimum, preferred and maximum sizes stop layout managers from stretching or
        // shrinking the page.
        Dimension size = new Dimension(pageWidth, pageHeight);
        page.setMinimumSize(size);
        page.setPreferredSize(size);
        page.setMaximumSize(size);

        //Display the frame
        add(page);
        // Closing the window releases it rather than only hiding it.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }
}
