/*
 * Slide that paints one visual nontarget through MultimediaInstructions.drawVisualNontarget at
 * (563, 342), the same point the target slide $10$1 uses.
 */
package com.beldevia.ui;

import java.awt.Graphics2D;

import javax.swing.ImageIcon;

final class MultimediaInstructions$12$1
  extends MultimediaInstructions.Slide
{
  MultimediaInstructions$12$1(MultimediaInstructions$12 event, ImageIcon background)
  {
    super(background);
  }
  
  public void paintIcons(Graphics2D g)
  {
    MultimediaInstructions.drawVisualNontarget(g, 563, 342);
  }
}
