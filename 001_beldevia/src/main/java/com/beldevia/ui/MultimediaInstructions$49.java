/*
 * Sound event built from a background and a sound name, not a tone stream, with a false header
 * flag. It shows slide MultimediaInstructions$49$1 and the localized PressAuditoryTarget message.
 */
package com.beldevia.ui;

import com.beldevia.reports.layout.Text;

import java.awt.Container;

import javax.swing.ImageIcon;

final class MultimediaInstructions$49
  extends MultimediaInstructions.SoundEvent
{
  MultimediaInstructions$49(ImageIcon background, String sound)
  {
    super(background, sound);
  }
  
  public void addHeaders(Container c)
  {
    super.addHeaders(c, false);
  }
  
  public MultimediaInstructions.Slide makeSlide(ImageIcon background)
  {
    return new MultimediaInstructions$49$1(this, background);
  }
  
  public void addContent(Container b)
  {
    // The body goes through html, the same formatter used for the PressVisualTarget and ignore
    // messages.
    b.add(new Text(MultimediaInstructions.html(MultimediaInstructions.localized("PressAuditoryTarget")), MultimediaInstructions.paraAlign, 40, 210, 10));
  }
}
