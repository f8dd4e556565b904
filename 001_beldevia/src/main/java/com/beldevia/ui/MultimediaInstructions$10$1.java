/*
 * Slide that paints one visual target through MultimediaInstructions.drawVisualTarget at the fixed
 * point (563, 342) over its background.
 */
package com.beldevia.ui;

import java.awt.Graphics2D;

import javax.swing.ImageIcon;

final class MultimediaInstructions$10$1
  extends MultimediaInstructions.Slide
{
  MultimediaInstructions$10$1(MultimediaInstructions$10 event, ImageIcon background)
  {
    super(background);
  }
  
  public void paintIcons(Graphics2D g)
  {
    MultimediaInstructions.drawVisualTarget(g, 563, 342);
  }
}
