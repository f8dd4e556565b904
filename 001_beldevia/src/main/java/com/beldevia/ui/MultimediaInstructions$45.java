/*
 * Tone event with a false header flag that shows the nontarget slide MultimediaInstructions$45$1.
 * Its body is the same localized TonesPlay message that $43 shows with its target slide.
 */
package com.beldevia.ui;

import com.beldevia.reports.layout.Text;

import java.awt.Container;

import javax.sound.sampled.AudioInputStream;
import javax.swing.ImageIcon;

final class MultimediaInstructions$45
  extends MultimediaInstructions.ToneEvent
{
  MultimediaInstructions$45(ImageIcon background, AudioInputStream tone)
  {
    super(background, tone);
  }
  
  public void addHeaders(Container c)
  {
    super.addHeaders(c, false);
  }
  
  public MultimediaInstructions.Slide makeSlide(ImageIcon background)
  {
    // A new slide is created on each call, so the background given here is the one the slide
    // paints under its icon.
    return new MultimediaInstructions$45$1(this, background);
  }
  
  public void addContent(Container b)
  {
    b.add(new Text(MultimediaInstructions.text(MultimediaInstructions.localized("TonesPlay")), MultimediaInstructions.paraAlign, 40, 210, 10));
  }
}
