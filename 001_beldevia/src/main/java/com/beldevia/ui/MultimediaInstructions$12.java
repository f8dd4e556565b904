/*
 * Timed instruction event that builds the nontarget slide MultimediaInstructions$12$1 and shows
 * the same localized SquaresFlash body and true header flag as the target event $10.
 */
package com.beldevia.ui;

import com.beldevia.reports.layout.Text;

import java.awt.Container;

import javax.swing.ImageIcon;

final class MultimediaInstructions$12
  extends MultimediaInstructions.TimedEvent
{
  MultimediaInstructions$12(ImageIcon background, int time)
  {
    super(background, time);
  }
  
  public void addHeaders(Container c)
  {
    super.addHeaders(c, true);
  }
  
  public MultimediaInstructions.Slide makeSlide(ImageIcon background)
  {
    return new MultimediaInstructions$12$1(this, background);
  }
  
  public void addContent(Container b)
  {
    // The body goes through text rather than html, matching $10 and $14, so all three SquaresFlash
    // screens show the same formatted message.
    b.add(new Text(MultimediaInstructions.text(MultimediaInstructions.localized("SquaresFlash")), MultimediaInstructions.paraAlign, 40, 210, 10));
  }
}
