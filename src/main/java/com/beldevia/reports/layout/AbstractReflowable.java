/*
 * A Swing container that can be given a target width, which then overrides the width of its
 * minimum, preferred and maximum sizes while heights still come from the layout.
 */
package com.beldevia.reports.layout;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JComponent;

public class AbstractReflowable extends JComponent implements Reflowable {
    /**
     * -1 means no target width, leaving every size as Swing computes it.
     */
    private int width = -1;

    protected AbstractReflowable(LayoutManager layout) {
        setLayout(layout);
    }

    public void setTargetWidth(int width) {
        this.width = width;
        invalidate();
    }

    public int getTargetWidth() { return width; }

    /**
     * Left and right insets are added: a target of 540 with 5-pixel insets on each side gives 550.
     */
    private Dimension fixWidth(Dimension size) {
        if (width >= 0) {
            Insets insets = getInsets();
            size.width = width + insets.left + insets.right;
        }
        return size;
    }

    @Override
    public Dimension getMinimumSize() {
        return fixWidth(super.getMinimumSize());
    }

    @Override
    public Dimension getPreferredSize() {
        return fixWidth(super.getPreferredSize());
    }

    @Override
    public Dimension getMaximumSize() {
        return fixWidth(super.getMaximumSize());
    }
}
