/*
 * Paints a one-line banner: a fixed vector logo at the left, a blue bar running from the logo to
 * the right edge, and the label in white, right-aligned on the bar. The logo shape is built once
 * in a static block from absolute and relative path steps. setFontRenderContext must be called to
 * set the component's sizes from the label's measured width. The label can also be copied as a
 * plain string through the Transferable methods.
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

public class TovaBanner extends JComponent implements FontComponent, Transferable {

	private static final Font LABEL_FONT = TovaStyle.deriveFont(Font.BOLD, 14);
	
	private static final int LOGO_HEIGHT = 34;

	private static final Shape logo;
	static {
		// Even-odd winding makes nested subpaths alternate between filled and empty, so each shape
		// placed inside another cuts out of, or fills back into, the area around it.
		GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		path.append(new Ellipse2D.Float(0, 0, LOGO_HEIGHT, LOGO_HEIGHT), false);
		// Far square.
		path.append(new Rectangle(6,6,22,22), false);
		// Target
		path.append(new Rectangle(14,9,6,6), false);
		// T
		path.moveTo(36.286, 6.367);
		lineToRelative(path, 20.465, 0.000);
		lineToRelative(path, 0.000, 5.387);
		lineToRelative(path, -6.87, 0.000);
		lineToRelative(path,0.000, 16.416);
		lineToRelative(path,-6.726, 0.000);
		lineToRelative(path,0.000, -16.416);
		lineToRelative(path,-6.87,0.000);
		path.closePath();
		// O
		path.moveTo(65.878, 12.546);
		curveToRelative(path, 0.822, -0.962, 1.912, -1.442, 3.270, -1.442);
		curveToRelative(path, 1.417, 0.000, 2.540, 0.473, 3.367,1.420);
		curveToRelative(path, 0.828, 0.947, 1.242, 2.446, 1.242,4.499);
		curveToRelative(path, 0.000, 2.438, -0.397, 4.129, -1.189,5.071);
		curveToRelative(path, -0.793, 0.941, -1.914, 1.412, -3.359,1.412);
		curveToRelative(path, -1.407, 0.000, -2.520, -0.480, -3.337,-1.443);
		curveToRelative(path, -0.817, -0.961, -1.226, -2.543, -1.226,-4.744);
		path.curveTo(64.644, 15.099, 65.054, 13.508, 65.878, 12.546);
		path.closePath();
		path.moveTo(59.418, 23.643);
		curveToRelative(path, 1.000, 1.695, 2.305, 2.934, 3.915,3.716);
		curveToRelative(path, 1.609, 0.782, 3.641, 1.173, 6.097,1.173);
		curveToRelative(path, 2.417, 0.000, 4.434, -0.452, 6.053, -1.359);
		curveToRelative(path, 1.620, -0.906, 2.857, -2.174, 3.714,-3.803);
		curveToRelative(path, 0.856, -1.630, 1.285, -3.719, 1.285,-6.265);
		curveToRelative(path, 0.000, -3.507, -0.980, -6.232, -2.941,-8.179);
		curveToRelative(path, -1.961, -1.947, -4.754, -2.922, -8.377,-2.922);
		curveToRelative(path, -3.536, 0.000, -6.294, 0.992, -8.274,2.974);
		quadToRelative(path, -2.970, 4.750, -2.970, 8.307);
		path.curveTo(57.918, 19.830, 58.418, 21.950, 59.418,23.643);
		path.closePath();
		// V
		path.moveTo(80.669, 6.367);
		lineToRelative(path, 7.040, 0.000);
		lineToRelative(path, 4.911, 15.691);
		lineToRelative(path, 4.828, -15.691);
		lineToRelative(path, 6.833, 0.000);
		path.lineTo(96.200, 28.170);
		lineToRelative(path, -7.296, 0.000);
		path.closePath();
		// A
		path.moveTo(111.953, 19.854);
		lineToRelative(path, 2.392, -7.837);
		lineToRelative(path, 2.379, 7.837);
		path.closePath();
		path.moveTo(119.243, 28.170);
		lineToRelative(path, 7.052, 0.000);
		lineToRelative(path, -8.162, -21.803);
		lineToRelative(path, -7.391, 0.000);
		lineToRelative(path, -8.204, 21.803);
		lineToRelative(path, 6.876, 0.000);
		lineToRelative(path, 1.104, -3.615);
		lineToRelative(path, 7.633, 0.000);
		path.closePath();
		logo = path;
	}
	
	/**
	 * These relative helpers offset from the path's current point, so each step depends on where
	 * the previous one ended, and reordering steps moves every later point. They need a prior
	 * moveTo, because getCurrentPoint returns null on a path with no points.
	 */
	private static void lineToRelative(GeneralPath path, double x, double y) {
		Point2D p = path.getCurrentPoint();
		path.lineTo((float)(x+p.getX()), (float)(y+p.getY()));
	}
	
	private static void curveToRelative(GeneralPath path, double x1, double y1, double x2, double y2, double x3, double y3) {
		Point2D p = path.getCurrentPoint();
		path.curveTo((float)(x1+p.getX()), (float)(y1+p.getY()), (float)(x2+p.getX()), (float)(y2+p.getY()), (float)(x3+p.getX()), (float)(y3+p.getY()));
	}
	
	private static void quadToRelative(GeneralPath path, double x1, double y1, double x2, double y2) {
		Point2D p = path.getCurrentPoint();
		path.quadTo((float)(x1+p.getX()), (float)(y1+p.getY()), (float)(x2+p.getX()), (float)(y2+p.getY()));
	}

	private final String label;
	
	private TextLayout layout;
	
	public TovaBanner(String label) {
		super();
		this.label = label;
	}
	
	public void setFontRenderContext(FontRenderContext frc) {
		layout = new TextLayout(label, LABEL_FONT, frc);
		
		Dimension size = new Dimension();
		// Width is the fixed 134 plus the label's advance plus 5, the same 5-pixel right inset
		// paintComponent leaves after the text; the height is the logo's.
		size.width = 134 + (int)layout.getAdvance() + 5;
		size.height = LOGO_HEIGHT;
		
		setMinimumSize(size);
		setPreferredSize(size);
		// The maximum width is unbounded so a box layout can stretch the banner across the page,
		// while the height stays fixed.
		setMaximumSize(new Dimension(Integer.MAX_VALUE, size.height));
	}
	
	public void paintComponent(Graphics graphics) {
		int width = getWidth();
		
		// Works on a copy of the Graphics and disposes it, so the color changes made here do not
		// carry over to the caller's Graphics.
		Graphics2D gc = (Graphics2D)graphics.create();
		
		gc.setColor(TovaStyle.TOVA_BLUE);
		gc.fill(logo);
		// The bar's left corners are fixed while its right corners follow the current width, so
		// the bar grows with the component.
		GeneralPath bar = new GeneralPath();
		bar.moveTo(width, 28.162);
		bar.lineTo(133.443, 28.193);
		bar.lineTo(125.298, 6.302);
		bar.lineTo(width, 6.098);
		bar.closePath();
		gc.fill(bar);
		
		// Measures the text again with the painting Graphics' own render context; this local
		// layout hides the field set in setFontRenderContext.
		TextLayout layout = new TextLayout(label, LABEL_FONT, gc.getFontRenderContext());
		Rectangle2D bounds = layout.getBounds();
		
		gc.setColor(Color.WHITE);
		// Right-aligns the text 5 pixels from the edge, with its baseline raised by the descent
		// above y 26; with width 600 and bounds ending at 150, it starts at x 445.
		layout.draw(gc, (float)(width - bounds.getMaxX() - 5), (float)26 - layout.getDescent());
		
		gc.dispose();
	}

	// Implementation of Transferable
	
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// Compares by identity with DataFlavor.stringFlavor, so only that exact instance is
		// accepted.
		if (flavor == DataFlavor.stringFlavor)
			return true;
		return false;
	}
	
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { DataFlavor.stringFlavor };
	}
	
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor))
			throw new UnsupportedFlavorException(flavor);
		// Any supported request returns the label string itself.
		return label;
	}

}
