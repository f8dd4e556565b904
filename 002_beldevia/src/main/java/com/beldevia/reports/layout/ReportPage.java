/*
 * A single report page laid out with BorderLayout and named by its title. It forwards target
 * widths to its header and body, lays out its tree when validated, and paints with antialiasing.
 */
package com.beldevia.reports.layout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

public class ReportPage extends AbstractReflowable {
    public ReportPage(String title) {
        super(new BorderLayout());
        setName(title);
    }

    @Override public void setTargetWidth(int width) {
        super.setTargetWidth(width);
        BorderLayout layout = (BorderLayout)getLayout();
        Component c = layout.getLayoutComponent(this,BorderLayout.NORTH);
        if (c instanceof Reflowable) {
            ((Reflowable)c).setTargetWidth(width);
        }
        c = layout.getLayoutComponent(this,BorderLayout.CENTER);
        if (c instanceof Reflowable) {
            ((Reflowable)c).setTargetWidth(width);
        }
    }

    /**
     * Calls validateTree directly, so layout runs even when Container.validate would treat the
     * page as already valid.
     */
    public @Override void validate() {
        validateTree();
    }

    @Override public void paint(Graphics g) {
        // Hints are set on a copy of the graphics that is disposed afterwards, so the caller's
        // Graphics keeps its own settings.
        Graphics2D g2d = (Graphics2D)g.create();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        super.paint(g2d);
        g2d.dispose();
    }
}
