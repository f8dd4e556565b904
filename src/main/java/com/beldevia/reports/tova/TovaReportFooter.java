package com.beldevia.reports.tova;

import com.beldevia.reports.layout.FontComponent;
import com.beldevia.util.UpdateMonitor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;

import javax.swing.JComponent;

public class TovaReportFooter extends JComponent implements FontComponent {

    /**
     * 8-point fonts taken from TovaStyle, with the page number in bold.
     */
    private final Font font = TovaStyle.deriveFont(Font.PLAIN, 8);
    private final Font pageFont = TovaStyle.deriveFont(Font.BOLD, 8);

    private TextLayout line1, line2, copyright, version, page;

    private String pageString;

    /**
     * Built by the first constructor call and then reused by every later footer.
     */
    private static String versionString = null;

    public TovaReportFooter(int page, int pages) {
        if (versionString == null) {
            versionString = "Report Version: " + UpdateMonitor.getInstalledVersion();
        }
        // For example, page 2 of 5 gives "Page 2/5".
        this.pageString = "Page " + page + "/" + pages;
    }
    
    @Override
    public void setFontRenderContext(FontRenderContext context) {
        line1 = new TextLayout(HEADER, font, context);
        line2 = new TextLayout(ADDRESS, font, context);
        copyright = new TextLayout(COPYRIGHT, font, context);
        version = new TextLayout(versionString, font, context);
        page = new TextLayout(pageString, pageFont, context);

        Insets insets = getInsets();
        Dimension size = new Dimension();
        size.width = (int) Math.ceil(Math.max(line1.getAdvance(), line2.getAdvance()))
                + insets.left + insets.right;
        size.height = (int) Math.ceil(height(line1) + height(line2) +
                Math.max(height(copyright), height(version)))
                + insets.top + insets.bottom;
        setMinimumSize(size);
        setPreferredSize(size);
        setMaximumSize(new Dimension(Integer.MAX_VALUE, size.height));
    }

    /**
     * Line height is ascent plus descent plus leading. Sizing and painting both use it, so they
     * agree.
     */
    private static float height(TextLayout layout) {
        return layout.getAscent() + layout.getDescent() + layout.getLeading();
    }

    @Override
    public void paintComponent(Graphics g) {
        Insets insets = getInsets();
        int width = getWidth() - insets.left - insets.right;
        // The created graphics is translated to the inset corner and clipped to the inner area. It
        // is a copy, which is why it is disposed at the end.
        Graphics2D g2d = (Graphics2D) g.create(insets.left, insets.top,
                width, getHeight() - insets.top - insets.bottom);
        g2d.setColor(TovaStyle.TOVA_BLUE);
        g2d.fillRect(0, 0, width, (int) (height(line1) + height(line2)));
        g2d.setColor(Color.WHITE);
        float y = 0;
        // Each band line is centred with x = width/2 - advance/2, and its baseline sits at the
        // line's top plus its ascent.
        line1.draw(g2d, width / 2 - line1.getAdvance() / 2, y + line1.getAscent());
        y += height(line1);
        line2.draw(g2d, width / 2 - line2.getAdvance() / 2, y + line2.getAscent());
        y += height(line2);

        g2d.setColor(Color.BLACK);
        y += Math.max(copyright.getAscent(), version.getAscent());
        copyright.draw(g2d, 0, y);
        // The version text starts at the centre instead of being centred on it. The page number is
        // right-aligned by subtracting its advance from the width.
        version.draw(g2d, width / 2, y);
        page.draw(g2d, width - page.getAdvance(), y);
        g2d.dispose();
    }

    private static final String HEADER = "800.555.0100 \u2022 http://www.reports-vendor.example \u2022"
            + " info@reports-vendor.example";
    private static final String ADDRESS = "100 Sample Street, Springfield, ST 00000 U.S.A." +
            " \u2022 Phone 800.555.0101 or 555.555.0102 \u2022 Fax 800.555.0103 or 555.555.0104";
    private static final String COPYRIGHT = "Copyright \u00a9 2015 Jordan Sample. All rights reserved.";
}
