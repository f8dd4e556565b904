/*
 * A vertical Box that passes a target width to each direct Reflowable child, without storing the
 * width itself.
 */
package com.beldevia.reports.layout;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;

public class ReflowableBox extends Box implements Reflowable {
    public ReflowableBox() {
        super(BoxLayout.Y_AXIS);
    }

    public void setTargetWidth(int width) {
        for (Component c: getComponents()) {
            if (c instanceof Reflowable) {
                ((Reflowable)c).setTargetWidth(width);
            }
        }
    }
}
