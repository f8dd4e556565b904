/*
 * A BorderLayout page that forwards its target width to reflowable components in its north and
 * center areas, validates its whole tree on each validate call, and paints with shape and text
 * antialiasing.
 */
package com.beldevia.reports.layout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

public class ReportPage extends AbstractReflowable {

    public ReportPage (String name) {
        super (new BorderLayout ());
        setName (name);
    }

    /**
     * The south area, where the footer sits, is not given the target width.
     */
    public void setTargetWidth (int width) {
        super.setTargetWidth (width);
        BorderLayout layout = (BorderLayout) getLayout ();
        Component c = layout.getLayoutComponent (this, BorderLayout.NORTH);
        if (c instanceof Reflowable) ((Reflowable) c).setTargetWidth (width);
        c = layout.getLayoutComponent (this, BorderLayout.CENTER);
        if (c instanceof Reflowable) ((Reflowable) c).setTargetWidth (width);
    }

    /**
     * Always runs validateTree, holding the AWT tree lock that validateTree requires.
     */
    public void validate () {
        synchronized (getTreeLock ()) {
            validateTree ();
        }
    }

    /**
     * Paint this component with shape and text antialiasing turned on.
     */
    public void paint (Graphics g) {
        // Hints are set on a copy, so the caller's Graphics is left unchanged; the copy is
        // disposed after painting.
        Graphics2D g2d = (Graphics2D) g.create ();
        g2d.setRenderingHint (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint (RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        super.paint (g2d);
        g2d.dispose ();
    }

}
