/*
 * Sound event built from a background, a sound name and a time that shows slide
 * MultimediaInstructions$4$1. Its body is the localized PressToContinue message passed through
 * MultimediaInstructions.text.
 */
package com.beldevia.ui;

import com.beldevia.reports.layout.Text;

import java.awt.Container;

import javax.swing.ImageIcon;

final class MultimediaInstructions$4
  extends MultimediaInstructions.SoundEvent
{
  MultimediaInstructions$4(ImageIcon background, String sound, int time)
  {
    super(background, sound, time);
  }
  
  public MultimediaInstructions.Slide makeSlide(ImageIcon background)
  {
    return new MultimediaInstructions$4$1(this, background);
  }
  
  public void addHeaders(Container c)
  {
    // The header flag is true here; $35 uses the same slide drawing and body with false.
    super.addHeaders(c, true);
  }
  
  public void addContent(Container b)
  {
    b.add(new Text(MultimediaInstructions.text(MultimediaInstructions.localized("PressToContinue")), MultimediaInstructions.paraAlign, 40, 210, 10));
  }
}
