/*
 * Slide that paints only greenArrow at (290, 340), the same point where redX is drawn on other
 * slides.
 */
package com.beldevia.ui;

import java.awt.Graphics2D;

import javax.swing.ImageIcon;

final class MultimediaInstructions$35$1
  extends MultimediaInstructions.Slide
{
  MultimediaInstructions$35$1(MultimediaInstructions$35 event, ImageIcon background)
  {
    super(background);
  }
  
  public void paintIcons(Graphics2D g)
  {
    MultimediaInstructions.greenArrow.paintIcon(null, g, 290, 340);
  }
}
