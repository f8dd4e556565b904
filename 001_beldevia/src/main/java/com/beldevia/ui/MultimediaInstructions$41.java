/*
 * Tone event built from a background and an AudioInputStream tone, with a false header flag. It
 * shows slide MultimediaInstructions$41$1 and the localized ToneNontarget message through
 * MultimediaInstructions.text.
 */
package com.beldevia.ui;

import com.beldevia.reports.layout.Text;

import java.awt.Container;

import javax.sound.sampled.AudioInputStream;
import javax.swing.ImageIcon;

final class MultimediaInstructions$41
  extends MultimediaInstructions.ToneEvent
{
  MultimediaInstructions$41(ImageIcon background, AudioInputStream tone)
  {
    super(background, tone);
  }
  
  public void addHeaders(Container c)
  {
    super.addHeaders(c, false);
  }
  
  public MultimediaInstructions.Slide makeSlide(ImageIcon background)
  {
    // This pairs the nontarget slide with the nontarget message, in the same way $39 pairs the
    // target slide with ToneTarget.
    return new MultimediaInstructions$41$1(this, background);
  }
  
  public void addContent(Container b)
  {
    b.add(new Text(MultimediaInstructions.text(MultimediaInstructions.localized("ToneNontarget")), MultimediaInstructions.paraAlign, 40, 210, 10));
  }
}
