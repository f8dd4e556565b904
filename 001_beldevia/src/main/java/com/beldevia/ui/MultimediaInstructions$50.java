/*
 * Sound event with a false header flag that shows slide MultimediaInstructions$50$1. Its body is
 * the localized IgnoreAuditoryNontarget message passed through MultimediaInstructions.html, which
 * mirrors $17 for the auditory case.
 */
package com.beldevia.ui;

import com.beldevia.reports.layout.Text;

import java.awt.Container;

import javax.swing.ImageIcon;

final class MultimediaInstructions$50
  extends MultimediaInstructions.SoundEvent
{
  MultimediaInstructions$50(ImageIcon background, String sound)
  {
    super(background, sound);
  }
  
  public void addHeaders(Container c)
  {
    super.addHeaders(c, false);
  }
  
  public MultimediaInstructions.Slide makeSlide(ImageIcon background)
  {
    // This pairs the cross-marked nontarget slide with the ignore message, as $49 pairs the
    // check-marked target slide with the press message.
    return new MultimediaInstructions$50$1(this, background);
  }
  
  public void addContent(Container b)
  {
    b.add(new Text(MultimediaInstructions.html(MultimediaInstructions.localized("IgnoreAuditoryNontarget")), MultimediaInstructions.paraAlign, 40, 210, 10));
  }
}
