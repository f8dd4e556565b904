/*
 * Slide that paints redAuditoryNontarget at (830, 350), which is 165 pixels below the spot where
 * greenAuditoryTarget is drawn at y = 185.
 */
package com.beldevia.ui;

import java.awt.Graphics2D;

import javax.swing.ImageIcon;

final class MultimediaInstructions$41$1
  extends MultimediaInstructions.Slide
{
  MultimediaInstructions$41$1(MultimediaInstructions$41 event, ImageIcon background)
  {
    super(background);
  }
  
  public void paintIcons(Graphics2D g)
  {
    MultimediaInstructions.redAuditoryNontarget.paintIcon(null, g, 830, 350);
  }
}
