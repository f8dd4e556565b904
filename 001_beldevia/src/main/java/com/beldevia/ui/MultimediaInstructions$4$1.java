/*
 * Slide that paints only greenArrow at (290, 340), which is the same drawing as $35$1.
 */
package com.beldevia.ui;

import java.awt.Graphics2D;

import javax.swing.ImageIcon;

final class MultimediaInstructions$4$1
  extends MultimediaInstructions.Slide
{
  MultimediaInstructions$4$1(MultimediaInstructions$4 event, ImageIcon background)
  {
    super(background);
  }
  
  public void paintIcons(Graphics2D g)
  {
    MultimediaInstructions.greenArrow.paintIcon(null, g, 290, 340);
  }
}
