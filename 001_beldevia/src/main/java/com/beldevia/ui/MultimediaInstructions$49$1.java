/*
 * Slide that paints greenAuditoryTarget at (830, 185) and greenCheck at (290, 337). It pairs the
 * auditory icon with the same check mark placement the visual press slides use.
 */
package com.beldevia.ui;

import java.awt.Graphics2D;

import javax.swing.ImageIcon;

final class MultimediaInstructions$49$1
  extends MultimediaInstructions.Slide
{
  MultimediaInstructions$49$1(MultimediaInstructions$49 event, ImageIcon background)
  {
    super(background);
  }
  
  public void paintIcons(Graphics2D g)
  {
    MultimediaInstructions.greenAuditoryTarget.paintIcon(null, g, 830, 185);
    MultimediaInstructions.greenCheck.paintIcon(null, g, 290, 337);
  }
}
