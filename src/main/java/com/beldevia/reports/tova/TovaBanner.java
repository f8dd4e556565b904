/*
 * Draws the blue banner: a vector logo built once from relative path commands, a blue bar from the
 * logo to the right edge, the label in white at the right end and, for screening reports, a
 * centered caption. setFontRenderContext must run before painting, since it creates the screening
 * layout that paintComponent draws and it fixes the component's size around the logo height and
 * label width. As a Transferable the banner exports its label as a plain string.
 */
package com.beldevia.reports.tova;

import com.beldevia.reports.layout.FontComponent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

/**
 * Blue 'T.O.V.A.' band.
 */
public class TovaBanner extends JComponent implements FontComponent, Transferable {
  private static final Font LABEL_FONT = TovaStyle.deriveFont(Font.BOLD, 14);

  private static final Font SCREENING_FONT = TovaStyle.deriveFont(Font.BOLD, 10);

  /**
   * Diameter of the logo circle and also the fixed height of the whole component.
   */
  private static final int LOGO_HEIGHT = 34;

  private static final Shape logo;

  static {
    // Even-odd winding makes nested contours alternate: the circle is filled, the square inside it
    // is cut out, and the small square inside that is filled again; the inner contours of the
    // letters are cut out the same way.
    GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD);

    // Draw a circle and annulus.
    path.append(new Ellipse2D.Float(0, 0, LOGO_HEIGHT, LOGO_HEIGHT), false);
    // The 22 pixel square spans 6 to 28, leaving 6 pixels on each side within the 34 pixel circle.
    path.append(new Rectangle(6, 6, 22, 22), false);
    path.append(new Rectangle(14, 9, 6, 6), false);

    // Fill in the 'T.O.V.A.' text.
    path.moveTo(36.286, 6.367);
    // Each l adds its offset to the current point, so this edge runs from x 36.286 to 56.751.
    l(path, 20.465, 0);
    l(path, 0, 5.387);
    l(path, -6.870, 0);
    l(path, 0, 16.416);
    l(path, -6.726, 0);
    l(path, 0, -16.416);
    l(path, -6.870, 0);
    path.closePath();
    path.moveTo(65.878, 12.546);
    c(path, 0.822, -0.962, 1.912, -1.442, 3.270, -1.442);
    c(path, 1.417, 0, 2.540, 0.473, 3.367, 1.420);
    c(path, 0.828, 0.947, 1.242, 2.446, 1.242, 4.499);
    c(path, 0, 2.438, -0.397, 4.129, -1.189, 5.071);
    c(path, -0.793, .941, -1.914, 1.412, -3.359, 1.412);
    c(path, -1.407, 0, -2.520, -0.480, -3.337, -1.443);
    c(path, -0.817, -0.961, -1.226, -2.543, -1.226, -4.744);
    path.curveTo(64.644, 15.099, 65.054, 13.508, 65.878, 12.546);
    path.closePath();
    path.moveTo(59.418, 23.643);
    c(path, 1, 1.695, 2.305, 2.934, 3.915, 3.716);
    c(path, 1.609, 0.782, 3.641, 1.173, 6.097, 1.173);
    c(path, 2.417, 0, 4.434, -0.452, 6.053, -1.359);
    c(path, 1.620, -0.906, 2.857, -2.174, 3.714, -3.803);
    c(path, 0.856, -1.630, 1.285, -3.719, 1.285, -6.265);
    c(path, 0, -3.507, -0.980, -6.232, -2.941, -8.179);
    c(path, -1.961, -1.947, -4.754, -2.922, -8.377, -2.922);
    c(path, -3.536, 0, -6.294, 0.992, -8.274, 2.974);
    // A quadratic segment, unlike the cubic c calls around it.
    s(path, -2.97, 4.750, -2.97, 8.307);
    path.curveTo(57.918, 19.830, 58.418, 21.950, 59.418, 23.643);
    path.closePath();
    path.moveTo(80.669, 6.367);
    l(path, 7.040, 0);
    l(path, 4.911, 15.691);
    l(path, 4.828, -15.691);
    l(path, 6.833, 0);
    path.lineTo(96.200, 28.170);
    l(path, -7.296, 0);
    path.closePath();
    path.moveTo(111.953, 19.854);
    l(path, 2.392, -7.837);
    l(path, 2.379, 7.837);
    path.closePath();

    path.moveTo(119.243, 28.170);
    l(path, 7.052, 0);
    l(path, -8.162, -21.803);
    l(path, -7.391, 0);
    l(path, -8.204, 21.803);
    l(path, 6.876, 0);
    l(path, 1.104, -3.615);
    l(path, 7.633, 0);
    path.closePath();

    logo = path;
  }

  /**
   * Relative lineTo: the offset is added to the current point, and the sum is cast to float for
   * GeneralPath.
   */
  private static void l(GeneralPath path, double x, double y) {
    Point2D p = path.getCurrentPoint();
    path.lineTo((float) (x + p.getX()), (float) (y + p.getY()));
  }

  /**
   * Relative cubic: all three control points are offset from the same starting point, not from
   * each other.
   */
  private static void c(GeneralPath path, double x1, double y1, double x2, double y2, double x3,
      double y3) {
    Point2D p = path.getCurrentPoint();
    path.curveTo((float) (x1 + p.getX()), (float) (y1 + p.getY()),
        (float) (x2 + p.getX()), (float) (y2 + p.getY()),
        (float) (x3 + p.getX()), (float) (y3 + p.getY()));
  }

  /**
   * Relative quadratic: both points are offset from the current point.
   */
  private static void s(GeneralPath path, double x1, double y1, double x2, double y2) {
    Point2D p = path.getCurrentPoint();
    path.quadTo((float) (x1 + p.getX()), (float) (y1 + p.getY()),
        (float) (x2 + p.getX()), (float) (y2 + p.getY()));
  }

  private final String label;

  private boolean isScreening;

  /**
   * Built only to measure the label's advance for sizing; paintComponent builds its own from the
   * graphics context.
   */
  private TextLayout layout;

  /**
   * Left null unless the banner is a screening banner.
   */
  private TextLayout screening;

  /**
   * Create the 'T.O.V.A.' band.
   * 
   * @param label String to be printed on the right-hand side of the band.
   */
  public TovaBanner(String label, boolean isScreening) {
    this.label = label;
    this.isScreening = isScreening;
  }

  /**
   * override from FontComponent
   */
  public void setFontRenderContext(FontRenderContext context) {
    layout = new TextLayout(label, LABEL_FONT, context);
    if (isScreening) {
      screening = new TextLayout("Screening Report", SCREENING_FONT, context);
    }

    Dimension size = new Dimension();
    // The 134 pixels cover the logo and the slanted start of the bar near x 133.4, plus 5 pixels
    // of right margin; a label advance of 60 gives a width of 199.
    size.width = 134 + (int) layout.getAdvance() + 5;
    size.height = LOGO_HEIGHT;
    setMinimumSize(size);
    setPreferredSize(size);
    // Width may grow without limit so the bar stretches, while the height stays at the logo
    // height.
    setMaximumSize(new Dimension(Integer.MAX_VALUE, size.height));
  }

  public void paintComponent(Graphics g) {
    final int width = getWidth();
    final int height = getHeight();

    // Works on a copy so the color changes stay local; the copy is disposed at the end.
    Graphics2D gc = (Graphics2D) g.create();

    // Draw the 'T.O.V.A.' logo.
    gc.setColor(TovaStyle.TOVA_BLUE);
    gc.fill(logo);

    // Fill in the blue line to the right.
    GeneralPath bar = new GeneralPath();
    // The bar spans roughly y 6.1 to 28.2, and its left edge slants from (133.443, 28.193) up to
    // (125.298, 6.302).
    bar.moveTo(width, 28.162);
    bar.lineTo(133.443, 28.193);
    bar.lineTo(125.298, 6.302);
    bar.lineTo(width, 6.098);
    bar.closePath();
    gc.fill(bar);

    // Layout the label text.
    TextLayout layout = new TextLayout(label, LABEL_FONT, gc.getFontRenderContext());
    Rectangle2D bounds = layout.getBounds();

    // Draw the text in white on top of the blue bar.
    gc.setColor(Color.WHITE);
    // Right-aligns the glyph bounds 5 pixels from the edge, and places the baseline so descenders
    // end at y 26, inside the bar's bottom.
    layout.draw(gc, (float) (width - bounds.getMaxX() - 5), 26 - layout.getDescent());
    if (isScreening) {
      bounds = screening.getBounds();
      // Centers the caption's bounding box in the component, then shifts it 2 pixels down; width /
      // 2 uses integer division.
      screening.draw(gc, (float) (width / 2 - bounds.getCenterX()), (float) (height / 2
          - bounds.getCenterY() + 2));
    }
    gc.dispose();
  }

  public boolean isDataFlavorSupported(DataFlavor flavor) {
    // Compares by reference, so only the shared stringFlavor constant itself is accepted.
    if (flavor == DataFlavor.stringFlavor) {
      return true;
    } else {
      return false;
    }
  }

  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[] { DataFlavor.stringFlavor };
  }

  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
    if (!isDataFlavorSupported(flavor)) {
      throw new UnsupportedFlavorException(flavor);
    }
    // The clipboard receives only the label text, not the drawn banner.
    return label;
  }

}
