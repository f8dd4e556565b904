package com.beldevia.reports.tova;

import com.beldevia.reports.layout.AttributedStringBuilder;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.io.InputStream;
import java.text.AttributedCharacterIterator.Attribute;
import java.text.AttributedString;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * Contains variables and static methods that are intended to make styling the Report more convenient.
 */
public class TovaStyle {

	/** The TOVA blue color (5,42,85). */
	public static final Color TOVA_BLUE = new Color(5,42,85);

	/** Number format for displaying values with two digits after the decimal point. */
	private static NumberFormat shortFormat = new DecimalFormat("0.00");

	/** Returns value as a decimal with two digits after the decimal point. */
	public static String shortDecimal (double value) { return shortFormat.format(value); }

	/** 2 pt light gray border. */
	private static Border border = BorderFactory.createMatteBorder(2,2,2,2, Color.LIGHT_GRAY);
	
	/** Returns a 2 pt light gray border. */
	public static Border getBorder() { return border; }

	public static final Font
		baseFont, boldFont, normalFont, rowHeaderFont, headerFont, detailFont;
	
	static {
		Font f, fb; // Family base
		try {
			// Any exception while loading either file falls back to both default fonts, so plain
			// and bold always share a family.
			try (InputStream is = ClassLoader.getSystemResourceAsStream("Vera.ttf")) {
				f = Font.createFont(Font.TRUETYPE_FONT, is);
			}
			try (InputStream is = ClassLoader.getSystemResourceAsStream("VeraBd.ttf")) {
				fb = Font.createFont(Font.TRUETYPE_FONT, is);
			}
		} catch (Exception e) { // Fall back to the default sans-serif fonts
			System.err.println("Couldn't load Vera Sans!");
			f  = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
			fb = new Font(Font.SANS_SERIF, Font.BOLD,  10);
		}
		// Font.createFont returns 1-point fonts, so every font used is derived at a real size
		// below.
		baseFont = f;
		boldFont = fb;
		normalFont    = baseFont.deriveFont(Font.PLAIN, 10);
		rowHeaderFont = boldFont.deriveFont(Font.BOLD,  10);
		headerFont    = boldFont.deriveFont(Font.BOLD,  12);
		detailFont    = baseFont.deriveFont(Font.PLAIN,  8);
	}	
	
	/** Derives a font of the specified style from one of the component fonts. */
	public static Font deriveFont(int style, int size) {
		// The bold bit picks the bold face as the base, and the full style is still applied to it.
		return (style & Font.BOLD) != 0 ?
				boldFont.deriveFont(style, size) : 
				baseFont.deriveFont(style, size);
	}
	
	/**
	 * This block must stay below the font block, because static initialisers run in textual order
	 * and it reads those fonts.
	 */
	private static Map<Attribute,Object> textAtts, headerAtts, rowHeaderAtts, detailAtts;
	static {
		textAtts = new HashMap<Attribute,Object>();   textAtts.put(  TextAttribute.FONT,   normalFont);
		rowHeaderAtts = new HashMap<Attribute,Object>();   rowHeaderAtts.put(  TextAttribute.FONT,   rowHeaderFont);  
		headerAtts = new HashMap<Attribute,Object>(); headerAtts.put(TextAttribute.FONT,   headerFont);
		detailAtts = new HashMap<Attribute,Object>(); detailAtts.put(TextAttribute.FONT,   detailFont);
	}

	/** Returns the attributes used for most text. */
	public static Map<Attribute,Object> normal() { return textAtts; }
	
	/** Returns the bold attributes (same as "rowHeader()"). */
	public static Map<Attribute,Object> bold() { return rowHeaderAtts; }

	/** Returns the attributes used for headers. */
	public static Map<Attribute,Object> header() { return headerAtts; }

	/** Returns the attributes used for row headers. */
	public static Map<Attribute,Object> rowHeader() { return rowHeaderAtts; }
	
	/** Returns the attributes used for details printed below major reports. */
	public static Map<Attribute,Object> detail() { return detailAtts; }
	
	/**
	 * Returns an AttributedString based on a simple, HTML-like markup.  Currently the only tag supported is <b> for 
	 * changing to a bold font.  The tag must be closed with </b>.  Text outside the tags uses the normal font.
	 */
	public static AttributedString html(String s) {
		AttributedStringBuilder asb = new AttributedStringBuilder(normal());
		// For example, "a<b>b</b>c" gives "a" normal, "b" bold and "c" normal. An unclosed <b>
		// leaves j at -1, and substring then throws.
		int i = s.indexOf("<b>"), j = 0;
		while (i >= 0) {
			// Skips the empty leading segment when the string opens with <b>.
			if (i > 0) asb.append(s.substring(j, i));
			i += 3;
			j = s.indexOf("</b>", i);
			asb.append(s.substring(i, j),bold());
			j += 4;
			i = s.indexOf("<b>", j);
		}
		// Trailing text is added only if there is any, so an empty string yields an empty result.
		if (j < s.length()) asb.append(s.substring(j));
		return asb.toAttributedString();
	}
}
