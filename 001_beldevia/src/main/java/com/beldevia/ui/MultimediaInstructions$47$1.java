/*
 * Slide that paints redAuditoryNontarget at (830, 350), which is exactly what $45$1 draws.
 */
package com.beldevia.ui;

import java.awt.Graphics2D;

import javax.swing.ImageIcon;

final class MultimediaInstructions$47$1
  extends MultimediaInstructions.Slide
{
  MultimediaInstructions$47$1(MultimediaInstructions$47 event, ImageIcon background)
  {
    super(background);
  }
  
  public void paintIcons(Graphics2D g)
  {
    MultimediaInstructions.redAuditoryNontarget.paintIcon(null, g, 830, 350);
  }
}
