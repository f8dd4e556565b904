/*
 * Tone event with a false header flag that shows slide MultimediaInstructions$43$1. Its body is
 * the localized TonesPlay message, which $45 and $47 share even though their slides draw a
 * nontarget.
 */
package com.beldevia.ui;

import com.beldevia.reports.layout.Text;

import java.awt.Container;

import javax.sound.sampled.AudioInputStream;
import javax.swing.ImageIcon;

final class MultimediaInstructions$43
  extends MultimediaInstructions.ToneEvent
{
  MultimediaInstructions$43(ImageIcon background, AudioInputStream tone)
  {
    super(background, tone);
  }
  
  public void addHeaders(Container c)
  {
    super.addHeaders(c, false);
  }
  
  public MultimediaInstructions.Slide makeSlide(ImageIcon background)
  {
    return new MultimediaInstructions$43$1(this, background);
  }
  
  public void addContent(Container b)
  {
    // Only the tone passed to the constructor and the slide separate this event from $45 and $47,
    // because all three show the same TonesPlay text.
    b.add(new Text(MultimediaInstructions.text(MultimediaInstructions.localized("TonesPlay")), MultimediaInstructions.paraAlign, 40, 210, 10));
  }
}
