/*
 * A SoundEvent subclass built from the given icon and sound. It adds its headers with the flag
 * false and builds its slide as a MultimediaInstructions$51$1 bound to this object and the
 * background. Its content is a plain-text paragraph from the localized PressAuditoryTarget2
 * string, placed with the shared paragraph alignment.
 */
package com.beldevia.ui;

import com.beldevia.reports.layout.Text;

import java.awt.Container;

import javax.swing.ImageIcon;

final class MultimediaInstructions$51 extends MultimediaInstructions.SoundEvent {
    MultimediaInstructions$51(ImageIcon icon, String sound) {
        super(icon, sound);
    }

    @Override
    public void addHeaders(Container c) {
        addHeaders(c, false);
    }

    @Override
    public MultimediaInstructions.Slide makeSlide(ImageIcon bg) {
        return new MultimediaInstructions$51$1(this, bg);
    }

    @Override
    public void addContent(Container b) {
        b.add(new Text(MultimediaInstructions.text(MultimediaInstructions.localized("PressAuditoryTarget2")), MultimediaInstructions.paraAlign, 40, 210, 10));
    }
}
