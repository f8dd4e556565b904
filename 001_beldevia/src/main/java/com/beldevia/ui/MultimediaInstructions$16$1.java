/*
 * Slide that paints greenVisualTarget at (750, 180) and greenCheck at (290, 337). No component is
 * passed to paintIcon, so drawing depends only on the Graphics2D.
 */
package com.beldevia.ui;

import java.awt.Graphics2D;

import javax.swing.ImageIcon;

final class MultimediaInstructions$16$1
  extends MultimediaInstructions.Slide
{
  MultimediaInstructions$16$1(MultimediaInstructions$16 event, ImageIcon background)
  {
    super(background);
  }
  
  public void paintIcons(Graphics2D g)
  {
    MultimediaInstructions.greenVisualTarget.paintIcon(null, g, 750, 180);
    MultimediaInstructions.greenCheck.paintIcon(null, g, 290, 337);
  }
}
