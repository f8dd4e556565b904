/*
 * Slide that paints greenVisualTarget at (750, 180) and greenCheck at (290, 337), matching what
 * $16$1 draws.
 */
package com.beldevia.ui;

import java.awt.Graphics2D;

import javax.swing.ImageIcon;

final class MultimediaInstructions$18$1
  extends MultimediaInstructions.Slide
{
  MultimediaInstructions$18$1(MultimediaInstructions$18 event, ImageIcon background)
  {
    super(background);
  }
  
  public void paintIcons(Graphics2D g)
  {
    MultimediaInstructions.greenVisualTarget.paintIcon(null, g, 750, 180);
    MultimediaInstructions.greenCheck.paintIcon(null, g, 290, 337);
  }
}
