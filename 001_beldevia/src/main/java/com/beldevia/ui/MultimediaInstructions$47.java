/*
 * Tone event built from a background and an AudioInputStream with a false header flag. It shows
 * slide MultimediaInstructions$47$1 and the localized TonesPlay body; its display matches $45.
 */
package com.beldevia.ui;

import com.beldevia.reports.layout.Text;

import java.awt.Container;

import javax.sound.sampled.AudioInputStream;
import javax.swing.ImageIcon;

final class MultimediaInstructions$47
  extends MultimediaInstructions.ToneEvent
{
  MultimediaInstructions$47(ImageIcon background, AudioInputStream tone)
  {
    super(background, tone);
  }
  
  public void addHeaders(Container c)
  {
    super.addHeaders(c, false);
  }
  
  public MultimediaInstructions.Slide makeSlide(ImageIcon background)
  {
    return new MultimediaInstructions$47$1(this, background);
  }
  
  public void addContent(Container b)
  {
    // The body goes through text, as it does in every tone event here.
    b.add(new Text(MultimediaInstructions.text(MultimediaInstructions.localized("TonesPlay")), MultimediaInstructions.paraAlign, 40, 210, 10));
  }
}
