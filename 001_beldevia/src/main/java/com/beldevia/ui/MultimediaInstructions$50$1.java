/*
 * Slide that paints redAuditoryNontarget at (830, 250) and redX at (290, 340). The icon sits at y
 * = 250 here, not at the 350 used on the tone nontarget slides.
 */
package com.beldevia.ui;

import java.awt.Graphics2D;

import javax.swing.ImageIcon;

final class MultimediaInstructions$50$1
  extends MultimediaInstructions.Slide
{
  MultimediaInstructions$50$1(MultimediaInstructions$50 event, ImageIcon background)
  {
    super(background);
  }
  
  public void paintIcons(Graphics2D g)
  {
    MultimediaInstructions.redAuditoryNontarget.paintIcon(null, g, 830, 250);
    MultimediaInstructions.redX.paintIcon(null, g, 290, 340);
  }
}
