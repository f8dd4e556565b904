/*
 * Sound event that uses a true header flag and shows slide MultimediaInstructions$18$1. Its body
 * is the localized PressVisualTarget2 message.
 */
package com.beldevia.ui;

import com.beldevia.reports.layout.Text;

import java.awt.Container;

import javax.swing.ImageIcon;

final class MultimediaInstructions$18
  extends MultimediaInstructions.SoundEvent
{
  MultimediaInstructions$18(ImageIcon background, String sound)
  {
    super(background, sound);
  }
  
  public void addHeaders(Container c)
  {
    super.addHeaders(c, true);
  }
  
  public MultimediaInstructions.Slide makeSlide(ImageIcon background)
  {
    return new MultimediaInstructions$18$1(this, background);
  }
  
  public void addContent(Container b)
  {
    // Here the body goes through text, while $16 sends its PressVisualTarget key through html,
    // even though both events show the same icons.
    b.add(new Text(MultimediaInstructions.text(MultimediaInstructions.localized("PressVisualTarget2")), MultimediaInstructions.paraAlign, 40, 210, 10));
  }
}
