/*
 * Slide that paints redAuditoryNontarget at (830, 350), the same position used by $41$1 and $47$1.
 */
package com.beldevia.ui;

import java.awt.Graphics2D;

import javax.swing.ImageIcon;

final class MultimediaInstructions$45$1
  extends MultimediaInstructions.Slide
{
  MultimediaInstructions$45$1(MultimediaInstructions$45 event, ImageIcon background)
  {
    super(background);
  }
  
  public void paintIcons(Graphics2D g)
  {
    MultimediaInstructions.redAuditoryNontarget.paintIcon(null, g, 830, 350);
  }
}
