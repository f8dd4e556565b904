/*
 * Timed instruction event that shows the SquaresFlash body through MultimediaInstructions.text
 * with a true header flag. It differs from $12 only in building slide MultimediaInstructions$14$1,
 * which paints the same nontarget.
 */
package com.beldevia.ui;

import com.beldevia.reports.layout.Text;

import java.awt.Container;

import javax.swing.ImageIcon;

final class MultimediaInstructions$14
  extends MultimediaInstructions.TimedEvent
{
  MultimediaInstructions$14(ImageIcon background, int time)
  {
    super(background, time);
  }
  
  public void addHeaders(Container c)
  {
    super.addHeaders(c, true);
  }
  
  /**
   * Each call returns a new slide built around the given background, so slides are not shared
   * between calls.
   */
  public MultimediaInstructions.Slide makeSlide(ImageIcon background)
  {
    return new MultimediaInstructions$14$1(this, background);
  }
  
  public void addContent(Container b)
  {
    b.add(new Text(MultimediaInstructions.text(MultimediaInstructions.localized("SquaresFlash")), MultimediaInstructions.paraAlign, 40, 210, 10));
  }
}
