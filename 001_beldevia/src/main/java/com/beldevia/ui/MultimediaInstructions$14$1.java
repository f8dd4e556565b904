/*
 * Slide that paints a visual nontarget through MultimediaInstructions.drawVisualNontarget at (563,
 * 342), drawing exactly what $12$1 draws.
 */
package com.beldevia.ui;

import java.awt.Graphics2D;

import javax.swing.ImageIcon;

final class MultimediaInstructions$14$1
  extends MultimediaInstructions.Slide
{
  MultimediaInstructions$14$1(MultimediaInstructions$14 event, ImageIcon background)
  {
    super(background);
  }
  
  public void paintIcons(Graphics2D g)
  {
    MultimediaInstructions.drawVisualNontarget(g, 563, 342);
  }
}
