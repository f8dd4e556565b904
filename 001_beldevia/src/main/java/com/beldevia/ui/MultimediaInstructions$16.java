/*
 * Sound event built from a background and a sound name that shows slide
 * MultimediaInstructions$16$1. It uses a true header flag and the localized PressVisualTarget
 * message as its body.
 */
package com.beldevia.ui;

import com.beldevia.reports.layout.Text;

import java.awt.Container;

import javax.swing.ImageIcon;

final class MultimediaInstructions$16
  extends MultimediaInstructions.SoundEvent
{
  MultimediaInstructions$16(ImageIcon background, String sound)
  {
    super(background, sound);
  }
  
  public void addHeaders(Container c)
  {
    super.addHeaders(c, true);
  }
  
  public MultimediaInstructions.Slide makeSlide(ImageIcon background)
  {
    return new MultimediaInstructions$16$1(this, background);
  }
  
  public void addContent(Container b)
  {
    // This body goes through MultimediaInstructions.html where most events here call text, so the
    // two formatters can render this message differently.
    b.add(new Text(MultimediaInstructions.html(MultimediaInstructions.localized("PressVisualTarget")), MultimediaInstructions.paraAlign, 40, 210, 10));
  }
}
