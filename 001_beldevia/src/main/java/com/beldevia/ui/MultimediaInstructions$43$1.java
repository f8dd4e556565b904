/*
 * Slide that paints greenAuditoryTarget at (830, 185), which is the same drawing as $39$1.
 */
package com.beldevia.ui;

import java.awt.Graphics2D;

import javax.swing.ImageIcon;

final class MultimediaInstructions$43$1
  extends MultimediaInstructions.Slide
{
  MultimediaInstructions$43$1(MultimediaInstructions$43 event, ImageIcon background)
  {
    super(background);
  }
  
  public void paintIcons(Graphics2D g)
  {
    MultimediaInstructions.greenAuditoryTarget.paintIcon(null, g, 830, 185);
  }
}
