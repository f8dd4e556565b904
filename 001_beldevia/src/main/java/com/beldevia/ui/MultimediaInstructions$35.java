/*
 * Sound event built from a background, a sound name and a time, all passed to the three-argument
 * SoundEvent constructor. It shows slide MultimediaInstructions$35$1 and the localized
 * PressToContinue message.
 */
package com.beldevia.ui;

import com.beldevia.reports.layout.Text;

import java.awt.Container;

import javax.swing.ImageIcon;

final class MultimediaInstructions$35
  extends MultimediaInstructions.SoundEvent
{
  MultimediaInstructions$35(ImageIcon background, String sound, int time)
  {
    super(background, sound, time);
  }
  
  public MultimediaInstructions.Slide makeSlide(ImageIcon background)
  {
    return new MultimediaInstructions$35$1(this, background);
  }
  
  public void addHeaders(Container c)
  {
    // The header flag is false here, while $4 shows the same arrow and message with true, so this
    // flag is the only difference in what the two events display.
    super.addHeaders(c, false);
  }
  
  public void addContent(Container b)
  {
    b.add(new Text(MultimediaInstructions.text(MultimediaInstructions.localized("PressToContinue")), MultimediaInstructions.paraAlign, 40, 210, 10));
  }
}
