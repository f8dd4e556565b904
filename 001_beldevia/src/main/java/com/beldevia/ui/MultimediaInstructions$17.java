/*
 * Sound event that shows slide MultimediaInstructions$17$1 with a true header flag. Its body is
 * the localized IgnoreVisualNontarget message passed through MultimediaInstructions.html.
 */
package com.beldevia.ui;

import com.beldevia.reports.layout.Text;

import java.awt.Container;

import javax.swing.ImageIcon;

final class MultimediaInstructions$17
  extends MultimediaInstructions.SoundEvent
{
  MultimediaInstructions$17(ImageIcon background, String sound)
  {
    super(background, sound);
  }
  
  public void addHeaders(Container c)
  {
    super.addHeaders(c, true);
  }
  
  public MultimediaInstructions.Slide makeSlide(ImageIcon background)
  {
    // This pairs the nontarget slide with the ignore message, in the same way $16 pairs the target
    // slide with the press message.
    return new MultimediaInstructions$17$1(this, background);
  }
  
  public void addContent(Container b)
  {
    b.add(new Text(MultimediaInstructions.html(MultimediaInstructions.localized("IgnoreVisualNontarget")), MultimediaInstructions.paraAlign, 40, 210, 10));
  }
}
