/*
 * Builds the header of a test report: a bordered block with the subject ID on the left and, in the
 * centre, name, birth date, test type, version and serial, sex, age and test date and time. Below
 * it sits a justified paragraph of selected custom fields and comments. As a Transferable, it also
 * gives the same data as plain text with tabs and line breaks. Each appendCustomFields and
 * appendField pair exists once for the styled text and once for the plain text, and both pick
 * fields by name from the preference lists in the same order.
 */
package com.beldevia.reports.tova;

import com.beldevia.data.FieldDef;
import com.beldevia.data.Prefs;
import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestInfo;
import com.beldevia.reports.layout.AbstractReflowable;
import com.beldevia.reports.layout.Alignment;
import com.beldevia.reports.layout.AttributedStringBuilder;
import com.beldevia.reports.layout.ReflowableBox;
import com.beldevia.reports.layout.Text;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;

@SuppressWarnings("serial")
public class TovaReportHeader extends ReflowableBox implements Transferable {

	/**
	 * Plain 9-point text attributes, used for labels and values that are not emphasised.
	 */
	private static final Map<AttributedCharacterIterator.Attribute,Object> atts = new HashMap<AttributedCharacterIterator.Attribute,Object>();
	private static final Map<AttributedCharacterIterator.Attribute,Object> bold = new HashMap<AttributedCharacterIterator.Attribute,Object>();

	static {
		atts.put(TextAttribute.FONT, TovaStyle.deriveFont(Font.PLAIN, 9));
		bold.put(TextAttribute.FONT, TovaStyle.deriveFont(Font.BOLD, 9));
	}

	/**
	 * Shared by all headers; they format dates in medium style and times in short style for the
	 * default locale.
	 */
	private static DateFormat dates = DateFormat.getDateInstance(DateFormat.MEDIUM);
	private static DateFormat times = DateFormat.getTimeInstance(DateFormat.SHORT);

	/**
	 * Kept so that getTransferData can rebuild the plain text from the same test each time it is
	 * called.
	 */
	private TestInfo test;

	/**
	 * Create a header for a TOVA test.
	 * @param test the <code>TestInfo</code> to base the header on
	 */
	public TovaReportHeader(TestInfo test) {
		this.test = test;

		// An empty anonymous subclass of AbstractReflowable with a BorderLayout holds the bordered
		// top block.
		JComponent bc = new AbstractReflowable(new BorderLayout()) {
		};
		bc.setBorder(TovaStyle.getBorder());

		SubjectInfo subject = test.getSubject();

		Box b = Box.createVerticalBox();
		b.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 6));

		AttributedStringBuilder asb = new AttributedStringBuilder("ID: ", atts);
		asb.append(Integer.toString(subject.getSubjectNumber()), bold);
		b.add(new Text(asb.toAttributedString().getIterator(), Alignment.LEFT));
		bc.add(b, BorderLayout.WEST);

		b = Box.createVerticalBox();
		b.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 3));
		Box h = Box.createHorizontalBox();
		asb = new AttributedStringBuilder(atts);
		asb.append(subject.getName(), bold).append(" (").append(dates.format(subject.getBirthDate().getTime())).append(")");
		h.add(new Text(asb.toAttributedString().getIterator(), Alignment.LEFT));
		h.add(Box.createHorizontalGlue());
		asb = new AttributedStringBuilder(atts);
		// Formats above 4 are labelled as short tests, so format 5 gives "Short Visual T.O.V.A."
		// or "Short Auditory T.O.V.A.".
		if (test.getFormat() > 4)
			asb.append("Short ", bold);
		asb.append(test.isVisual() ? "Visual T.O.V.A." : "Auditory T.O.V.A.", bold);
		asb.append(" (v").append(test.getVersion()).append(" sn").append(test.getSerial()).append(")");
		h.add(new Text(asb.toAttributedString().getIterator(), Alignment.RIGHT));
		b.add(h);
		h = Box.createHorizontalBox();
		// The sex and age go in bold on the second row, and the glue pushes the test date and time
		// to the right edge.
		h.add(new Text(new AttributedString((subject.isMale() ? "Male" : "Female") + " - " + test.ageString(), bold)
				.getIterator(), Alignment.LEFT));
		h.add(Box.createHorizontalGlue());
		h.add(new Text(new AttributedString(dates.format(test.getDate().getTime()) + " at "
				+ times.format(test.getDate().getTime()), atts).getIterator(), Alignment.RIGHT));
		b.add(h);
		bc.add(b, BorderLayout.CENTER);
		add(bc);

		// The paragraph lists subject fields, then session fields, then comments, each as a bold
		// "Name: " followed by the value and three spaces.
		asb = new AttributedStringBuilder(atts);
		appendCustomFields(asb, subject.getCustomFields(), Prefs.getPrefs().getReportSubjectFields());
		appendCustomFields(asb, test.getCustomFields(), Prefs.getPrefs().getReportSessionFields());
		appendField(asb, "Comments", test.getComments());
		// If no field has a value, building this paragraph throws IllegalArgumentException; it is
		// caught, so the header simply has no paragraph.
		try {
			bc = new Text(asb.toAttributedString().getIterator(), Alignment.JUSTIFY);
			bc.setBorder(BorderFactory.createEmptyBorder(6, 6, 0, 6));
			add(bc);
		} catch (IllegalArgumentException e) {
			// zero len field
		}

	}

	/**
	 * For each field name in preference order, the first key with a matching name is used; names
	 * with no matching key are skipped, and a null map adds nothing.
	 */
	private static void appendCustomFields(AttributedStringBuilder asb, Map<FieldDef,String> custom, String[] fields) {
		if (custom == null)
			return;
		for (String field : fields) {
			for (FieldDef key : custom.keySet()) {
				if (key.getName().equals(field)) {
					appendField(asb, field, custom.get(key));
					break;
				}
			}
		}
	}

	/**
	 * A null or empty value leaves out the label as well, so a blank field adds no text.
	 */
	private static void appendField(AttributedStringBuilder asb, String field, String value) {
		if (value == null || value.isEmpty())
			return;
		asb.append(field, bold).append(": ", bold).append(value).append("   ");
	}

	/**
	 * Compares by identity with the stringFlavor constant, so only that exact instance is
	 * accepted.
	 */
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		if (flavor == DataFlavor.stringFlavor)
			return true;
		return false;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { DataFlavor.stringFlavor };
	}

	/**
	 * The first line holds ID, name, birth date, test type and version and serial; the second
	 * holds sex, age and test date and time, and then the fields follow. trim drops the final tab
	 * or line break.
	 */
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor))
			throw new UnsupportedFlavorException(flavor);

		SubjectInfo subject = test.getSubject();
		StringBuilder sb = new StringBuilder();
		sb.append("ID: ").append(subject.getSubjectNumber()).append('\t');
		sb.append(subject.getName()).append('\t');
		sb.append(dates.format(subject.getBirthDate().getTime())).append('\t');
		if (test.getFormat() > 4)
			sb.append("Short ");
		sb.append(test.isVisual() ? "Visual " : "Auditory ").append("T.O.V.A.").append('\t');
		sb.append("(v").append(test.getVersion()).append(" sn").append(test.getSerial()).append(")").append('\n');

		sb.append(subject.isMale() ? "Male - " : "Female - ").append(test.ageString()).append('\t');
		sb.append(dates.format(test.getDate().getTime())).append(" at ").append(times.format(test.getDate().getTime()))
				.append('\n');
		appendCustomFields(sb, subject.getCustomFields(), Prefs.getPrefs().getReportSubjectFields());
		appendCustomFields(sb, test.getCustomFields(), Prefs.getPrefs().getReportSessionFields());
		appendField(sb, "Comments", test.getComments());
		return sb.toString().trim();
	}

	/**
	 * Picks fields by the same name matching as the styled version, so the copied text holds the
	 * same fields in the same order.
	 */
	private static void appendCustomFields(StringBuilder sb, Map<FieldDef,String> custom, String[] fields) {
		if (custom == null)
			return;
		for (String field : fields) {
			for (FieldDef key : custom.keySet()) {
				if (key.getName().equals(field)) {
					appendField(sb, field, custom.get(key));
					break;
				}
			}
		}
	}

	/**
	 * Fields are separated by tabs here, where the styled version uses spaces.
	 */
	private static void appendField(StringBuilder sb, String field, String value) {
		if (value == null || value.isEmpty())
			return;
		sb.append(field).append(": ").append(value).append('\t');
	}

}
