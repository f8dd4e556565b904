/*
 * Tone event built from a background and an AudioInputStream that it passes to ToneEvent. It shows
 * slide MultimediaInstructions$39$1 and the localized ToneTarget message through
 * MultimediaInstructions.text.
 */
package com.beldevia.ui;

import com.beldevia.reports.layout.Text;

import java.awt.Container;

import javax.sound.sampled.AudioInputStream;
import javax.swing.ImageIcon;

final class MultimediaInstructions$39
  extends MultimediaInstructions.ToneEvent
{
  MultimediaInstructions$39(ImageIcon background, AudioInputStream tone)
  {
    super(background, tone);
  }
  
  public void addHeaders(Container c)
  {
    // Every tone event here passes false to the inherited addHeaders, unlike the visual-square and
    // visual target or nontarget events.
    super.addHeaders(c, false);
  }
  
  public MultimediaInstructions.Slide makeSlide(ImageIcon background)
  {
    return new MultimediaInstructions$39$1(this, background);
  }
  
  public void addContent(Container b)
  {
    b.add(new Text(MultimediaInstructions.text(MultimediaInstructions.localized("ToneTarget")), MultimediaInstructions.paraAlign, 40, 210, 10));
  }
}
