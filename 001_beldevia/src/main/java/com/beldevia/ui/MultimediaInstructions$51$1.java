/*
 * Slide that paints greenAuditoryTarget at (830, 185) and greenCheck at (290, 337), the same
 * drawing as $49$1. Both calls pass no component to paintIcon.
 */
package com.beldevia.ui;

import java.awt.Graphics2D;

import javax.swing.ImageIcon;

final class MultimediaInstructions$51$1
  extends MultimediaInstructions.Slide
{
  MultimediaInstructions$51$1(MultimediaInstructions$51 event, ImageIcon background)
  {
    super(background);
  }
  
  public void paintIcons(Graphics2D g)
  {
    MultimediaInstructions.greenAuditoryTarget.paintIcon(null, g, 830, 185);
    MultimediaInstructions.greenCheck.paintIcon(null, g, 290, 337);
  }
}
