/*
 * Slide that paints greenAuditoryTarget at (830, 185), further right than the visual icons drawn
 * at x = 750.
 */
package com.beldevia.ui;

import java.awt.Graphics2D;

import javax.swing.ImageIcon;

final class MultimediaInstructions$39$1
  extends MultimediaInstructions.Slide
{
  MultimediaInstructions$39$1(MultimediaInstructions$39 event, ImageIcon background)
  {
    super(background);
  }
  
  public void paintIcons(Graphics2D g)
  {
    MultimediaInstructions.greenAuditoryTarget.paintIcon(null, g, 830, 185);
  }
}
