/*
 * A SoundEvent subclass built from the given icon and sound. It adds its headers with the flag
 * true, and its slide paints the visual target at the fixed point (563, 342) over the given
 * background. Its content is an HTML paragraph from the localized SquareTarget string, using the
 * shared paragraph alignment.
 */
package com.beldevia.ui;

import com.beldevia.reports.layout.Text;

import java.awt.Container;
import java.awt.Graphics2D;

import javax.swing.ImageIcon;

final class MultimediaInstructions$7 extends MultimediaInstructions.SoundEvent {
    MultimediaInstructions$7(ImageIcon icon, String sound) {
        super(icon, sound);
    }

    public void addHeaders(Container c) {
        addHeaders(c, true);
    }

    public MultimediaInstructions.Slide makeSlide(ImageIcon bg) {
        return new MultimediaInstructions.Slide(bg) {
            public void paintIcons(Graphics2D g) {
                // The same point is used for the nontarget in MultimediaInstructions$8, so both
                // shapes appear in one place on their slides.
                MultimediaInstructions.drawVisualTarget(g, 563, 342);
            }
        };
    }

    public void addContent(Container b) {
        b.add(new Text(MultimediaInstructions.html(MultimediaInstructions.localized("SquareTarget")), MultimediaInstructions.paraAlign, 40, 210, 10));
    }
}
