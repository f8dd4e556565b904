package com.beldevia.reports.tova;

import com.beldevia.reports.layout.FontComponent;
import com.beldevia.util.DownloadUpdate;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;

import javax.swing.JComponent;

@SuppressWarnings("serial")
public class TovaReportFooter extends JComponent implements FontComponent {

	private final Font font = TovaStyle.deriveFont(Font.PLAIN, 8);

	private TextLayout line1;
	private TextLayout line2;
	private TextLayout copyright;
	private TextLayout version;
	private String page;
	/**
	 * Static, so the installed version is looked up by the first footer created and then reused by
	 * all later footers.
	 */
	private static String versionString = null;

	/**
	 * Create a footer showing the given page number out of the total number of pages.
	 */
	public TovaReportFooter(int thisPage, int totalPages) {
		if (versionString == null)
			versionString = "Report Version: " + DownloadUpdate.getInstalledVersion() + "    ";
		// For example, page 2 of 5 gives "Page 2/5", which is appended to the version text.
		page = "Page " + thisPage + "/" + totalPages;
	}

	public void setFontRenderContext(FontRenderContext frc) {
		line1 = new TextLayout("800.555.0100 \u2022 http://www.vendor.example \u2022 info@vendor.example", font, frc);
		line2 = new TextLayout(
				"100 Example Street, Springfield, ST 00000 U.S.A. \u2022 "
						+ "Phone 800.555.0101 or 555.555.0102 \u2022 Fax 800.555.0103 or 555.555.0104", font, frc);
		copyright = new TextLayout("Copyright \u00A9 2010 Example Author. All rights reserved.", font, frc);
		version = new TextLayout(versionString + page, font, frc);
		Insets i = getInsets();
		Dimension d = new Dimension();
		// Width is the wider of the two contact lines plus the left and right insets.
		d.width = (int) Math.ceil(Math.max(line1.getAdvance(), line2.getAdvance())) + i.left + i.right;
		d.height = (int) Math.ceil(height(line1) + height(line2) + Math.max(height(copyright), height(version))) + i.top
				+ i.bottom;
		setMinimumSize(d);
		setPreferredSize(d);
		// Width can grow without limit but height stays fixed, so a layout can stretch the footer
		// sideways only.
		setMaximumSize(new Dimension(Integer.MAX_VALUE, d.height));
	}

	/**
	 * The full vertical space of one line: ascent plus descent plus leading.
	 */
	private static float height(TextLayout l) {
		return l.getAscent() + l.getDescent() + l.getLeading();
	}

	/**
	 * Draw the two contact lines in white on a blue background, with the copyright and version below them.
	 */
	@Override
	public void paintComponent(Graphics g) {
		final Insets i = getInsets();
		final int w = getWidth() - i.left - i.right;
		// The copy is translated and clipped to the area inside the insets, so drawing below
		// starts at 0,0.
		final Graphics2D g2 = (Graphics2D) g.create(i.left, i.top, w, getHeight() - i.top - i.bottom);
		g2.setColor(TovaStyle.TOVA_BLUE);
		// The blue band is exactly as tall as the two contact lines together.
		g2.fillRect(0, 0, w, (int) (height(line1) + height(line2)));
		g2.setColor(Color.WHITE);
		float y = 0;
		// Centred horizontally: with w = 500 and an advance of 300, x = 250 - 150 = 100.
		line1.draw(g2, w / 2 - line1.getAdvance() / 2, y + line1.getAscent());
		y += height(line1);
		line2.draw(g2, w / 2 - line2.getAdvance() / 2, y + line2.getAscent());
		y += height(line2);
		g2.setColor(Color.BLACK);
		// The baseline drops by the larger ascent, so both bottom texts sit on the same baseline
		// without clipping.
		y += Math.max(copyright.getAscent(), version.getAscent());
		copyright.draw(g2, 0, y);
		// Right-aligned by starting the text one advance in from the right edge.
		version.draw(g2, w - version.getAdvance(), y);
		g2.dispose();
	}

}
