/*
 * Slide that paints redVisualNontarget at (750, 180) and redX at (290, 340). The cross sits three
 * pixels below the spot where greenCheck is drawn at 337.
 */
package com.beldevia.ui;

import java.awt.Graphics2D;

import javax.swing.ImageIcon;

final class MultimediaInstructions$17$1
  extends MultimediaInstructions.Slide
{
  MultimediaInstructions$17$1(MultimediaInstructions$17 event, ImageIcon background)
  {
    super(background);
  }
  
  public void paintIcons(Graphics2D g)
  {
    MultimediaInstructions.redVisualNontarget.paintIcon(null, g, 750, 180);
    MultimediaInstructions.redX.paintIcon(null, g, 290, 340);
  }
}
