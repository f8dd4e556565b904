/*
 * Holds shared report styling: a color, a two-decimal number format, a light gray border, and
 * fonts loaded from bundled TrueType files with a SansSerif fallback. Static initializers run in
 * source order, so the font block assigns baseFont and boldFont before the derived font fields and
 * the attribute maps built from them. The normal, header, rowHeader and detail accessors return
 * the same shared map on every call, so a caller that modifies one changes it for all later
 * callers.
 */
package com.beldevia.reports.tova;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.io.InputStream;
import java.text.AttributedCharacterIterator.Attribute;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public class TovaStyle {
    public static final Color TOVA_BLUE = new Color(5, 42, 85);

    /**
     * The pattern always prints two decimals, so 1.234 gives "1.23" and 5 gives "5.00".
     */
    private static NumberFormat shortFormat = new DecimalFormat("0.00");
    
    private static Border border;
    static {
        border = BorderFactory.createMatteBorder(2, 2, 2, 2, Color.LIGHT_GRAY);
    }
    
    public static String shortDecimal(double value) {
        return shortFormat.format(value);
    }

    public static Border getBorder() {
        return border;
    }

    public static final Font baseFont;
    public static final Font boldFont;
    static {
        Font f, fb;
        try {
            // Any exception while reading either file sends both fonts to the SansSerif fallback,
            // so a failure on the bold file also replaces a plain font that loaded fine.
            InputStream is = ClassLoader.getSystemResourceAsStream("Vera.ttf");
            try {
                f = Font.createFont(Font.TRUETYPE_FONT, is);
            } finally {
                // The finally block closes each stream even when createFont throws.
                if (is != null) is.close();
            }

            is = ClassLoader.getSystemResourceAsStream("VeraBd.ttf");
            try {
                fb = Font.createFont(Font.TRUETYPE_FONT, is);
            } finally {
                if (is != null) is.close();
            }
        } catch (Exception e) {
            System.err.println("Couldn't load Vera Sans!");
            f = new Font("SansSerif", Font.PLAIN, 10);
            fb = new Font("SansSerif", Font.BOLD, 10);            
        }
        // Both finals are assigned exactly once here, on either the loaded path or the fallback
        // path.
        baseFont = f;
        boldFont = fb;
    }
    
    /**
     * Picks the bold source whenever the style has the BOLD bit, so BOLD|ITALIC at 14 derives from
     * boldFont; any other style derives from baseFont.
     */
    public static Font deriveFont(int style, int size) {
        if ((style & Font.BOLD) != 0) {
            return boldFont.deriveFont(style, size);
        } else {
            return baseFont.deriveFont(style, size);
        }
    }
    
    /**
     * These initializers depend on the font block above having already run, and each sets its size
     * explicitly because a font created from a file starts at size 1.
     */
    public final static Font normalFont = baseFont.deriveFont(Font.PLAIN, 10);
    public final static Font rowHeaderFont = boldFont.deriveFont(Font.BOLD, 10);
    public final static Font headerFont = boldFont.deriveFont(Font.BOLD, 12);
    public final static Font detailFont = baseFont.deriveFont(Font.PLAIN, 8);
    
    @SuppressWarnings("unchecked")
    private static Map<Attribute,Object> textAtts = new HashMap(); 
    @SuppressWarnings("unchecked")
    private static Map<Attribute,Object> headerAtts = new HashMap();
    @SuppressWarnings("unchecked")
    private static Map<Attribute,Object> rowHeaderAtts = new HashMap();
    @SuppressWarnings("unchecked")
    private static Map<Attribute,Object> detailAtts = new HashMap();
    
    static {
        // Each map carries only the FONT attribute.
        textAtts.put(TextAttribute.FONT, normalFont);
        rowHeaderAtts.put(TextAttribute.FONT, rowHeaderFont);
        headerAtts.put(TextAttribute.FONT, headerFont);
        detailAtts.put(TextAttribute.FONT, detailFont);
    }
    
    public static Map<Attribute, Object> normal() {
        return textAtts;
    }
    
    public static Map<Attribute, Object> header() {
        return headerAtts;
    }
    
    public static Map<Attribute, Object> rowHeader() {
        return rowHeaderAtts;
    }
    
    public static Map<Attribute, Object> detail() {
        return detailAtts;
    }
}
