/*
 * Timed instruction event that builds slide MultimediaInstructions$10$1 and shows the localized
 * SquaresFlash message, passed through MultimediaInstructions.text, as its body.
 */
package com.beldevia.ui;

import com.beldevia.reports.layout.Text;

import java.awt.Container;

import javax.swing.ImageIcon;

final class MultimediaInstructions$10
  extends MultimediaInstructions.TimedEvent
{
  MultimediaInstructions$10(ImageIcon background, int time)
  {
    super(background, time);
  }
  
  public void addHeaders(Container c)
  {
    // Header flag is true here, as in the other SquaresFlash events $12 and $14.
    super.addHeaders(c, true);
  }

  public MultimediaInstructions.Slide makeSlide(ImageIcon background) {
    return new MultimediaInstructions$10$1(this, background);
  }

  public void addContent(Container b) {
    // The same paraAlign and Text arguments appear in every event body here, so only the message
    // key and the formatter change between events.
    b.add(new Text(MultimediaInstructions
      .text(MultimediaInstructions.localized("SquaresFlash")), MultimediaInstructions.paraAlign, 40, 210, 10));
  }
}
