/*
 * Walks a component tree depth-first. Every JComponent is made non-opaque and not double-buffered,
 * and each FontComponent, at any depth, is handed the same FontRenderContext.
 */
package com.beldevia.reports.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.font.FontRenderContext;

import javax.swing.JComponent;

public class LayoutUtils {
    public static void setFontRenderContext(FontRenderContext frc, Component c) {
        if (c instanceof JComponent) {
            JComponent jc = (JComponent)c;
            jc.setOpaque(false);
            jc.setDoubleBuffered(false);
        }
        if (c instanceof FontComponent)
            ((FontComponent)c).setFontRenderContext(frc);
        if (c instanceof Container)
            for (Component child: ((Container)c).getComponents())
                setFontRenderContext(frc,child);
    }
}
