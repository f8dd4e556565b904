/*
 * Builds a report's session information block from a TestInfo: an optional tester line, then
 * session parameters with import parameters beside them when any import data exists, then a
 * hardware table when version or calibration data exists. Each label and value becomes a Text row
 * of a TableWithHeaders in shared 9-point plain or bold fonts. Helpers turn raw fields into
 * display strings and use a single space when nothing can be shown. The side-by-side tables sit in
 * a horizontal container that divides its target width between them.
 */
package com.beldevia.reports.tova;

import com.beldevia.data.TestInfo;
import com.beldevia.reports.layout.AbstractReflowable;
import com.beldevia.reports.layout.Alignment;
import com.beldevia.reports.layout.Reflowable;
import com.beldevia.reports.layout.ReflowableBox;
import com.beldevia.reports.layout.TableWithHeaders;
import com.beldevia.reports.layout.Text;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;

public class SessionInformationPanel extends ReflowableBox {
	private static final DateFormat dateTimeFormat = DateFormat
			.getDateTimeInstance();

	private static final Map<AttributedCharacterIterator.Attribute, Object> atts = new HashMap<AttributedCharacterIterator.Attribute, Object>();

	private static final Map<AttributedCharacterIterator.Attribute, Object> bold = new HashMap<AttributedCharacterIterator.Attribute, Object>();

	static {
		atts.put(TextAttribute.FONT, TovaStyle.deriveFont(Font.PLAIN,
				9));
		bold.put(TextAttribute.FONT, TovaStyle.deriveFont(Font.BOLD,
				9));
	}

	private static TableWithHeaders.TableRow header(String label) {
		return new TableWithHeaders.TableRow(new Text(new AttributedString(label, bold)
				.getIterator(), Alignment.LEFT));
	}

	/**
	 * A null or empty value becomes a single space because AttributedString rejects empty text
	 * when attributes are given.
	 */
	private static TableWithHeaders.TableRow row(String label, String value) {
		return new TableWithHeaders.TableRow(new Text(
				new AttributedString(label, atts).getIterator(), Alignment.LEFT),
				new Text(new AttributedString(value == null
						|| value.length() == 0 ? " " : value, atts)
						.getIterator(), Alignment.LEFT));
	}

	/**
	 * Each line becomes its own detail-style Text stacked in a vertical box that forms the value
	 * cell; a null list gives an empty box.
	 */
	private static TableWithHeaders.TableRow row(String label, List<String> lines) {
		Box b = new ReflowableBox();
		if (lines != null)
			for (String line : lines)
				b.add(new Text(new AttributedString(line, TovaStyle.detail())
						.getIterator(), Alignment.LEFT));
		return new TableWithHeaders.TableRow(new Text(new AttributedString(label, atts)
				.getIterator(), Alignment.LEFT), b);
	}

	/**
	 * Reads the mode from the end of the device-version string, so a string ending in "(PTE)"
	 * gives "PTE"; null or any other ending gives a space.
	 */
	private static String testMode(TestInfo test) {
		String versions = test.getDeviceVersions();
		if (versions == null)
			return " ";
		else if (versions.endsWith("(EAV)"))
			return "EAV";
		else if (versions.endsWith("(PTE)"))
			return "PTE";
		else
			return " ";
	}

	/**
	 * Report what version of the specified device was used. Returns " " if no
	 * version number was found. The string for type, eg. "usbd", is
	 * case-sensitive.
	 */
	private static String deviceInfo(String type, TestInfo test) {
		String versions = test.getDeviceVersions();
		if (versions == null)
			return " ";
		/* the version follows "type," and runs up to the next ')' */
		int start = versions.indexOf(type + ',');
		if (start < 0)
			return " ";
		// Skips past "type," to the first version character: for "usbd,2.1)" with type "usbd",
		// start moves 5 places to the '2' and end stops at ')', giving "2.1".
		start += type.length() + 1;
		int end = versions.indexOf(')', start);
		return versions.substring(start, end);
	}

	/**
	 * Joins each value's toString with ", "; an empty list yields an empty string, which row then
	 * shows as a space.
	 */
	private static String commaList(List<?> values) {
		StringBuilder sb = new StringBuilder();
		for (Object o : values) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(o.toString());
		}
		return sb.toString();
	}

	public SessionInformationPanel(TestInfo test) {
		if (test.getTester() != null && !test.getTester().isEmpty())
			add(new TableWithHeaders(row("Tester:", test.getTester())));
		// Horizontal container whose setTargetWidth gives the first reflowable child a third of
		// the width and each later one two thirds, so 600 gives 200 and 400. It then passes the
		// full width on to super.
		Container thirds = new AbstractReflowable(null) {
			{
				setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			}

			@Override
			public void setTargetWidth(int width) {
				boolean first = true;
				for (Component c : getComponents()) {
					if (c instanceof Reflowable) {
						if (first)
							((Reflowable) c).setTargetWidth(width / 3);
						else
							((Reflowable) c).setTargetWidth(2 * width / 3);
						first = false;
					}
				}
				super.setTargetWidth(width);
			}
		};
		ReflowableBox b = new ReflowableBox();
		b.add(new TableWithHeaders(header("Session parameters"),
				row(" Format:", test.getFormat() + formatString(test.getFormat())),
				row(" ISI:", test.getIsi() + " ms"),
				row(" Stim. On Time:", test.getOnTime() + " ms"),
				row(" Stim. Off Time:", test.getOffTime() + " ms"),
				row(" Ant. Cutoff", "150 ms")));
		b.add(Box.createVerticalGlue());
		thirds.add(b);
		// && binds tighter than ||, so the errors list counts only when it is non-null and
		// non-empty.
		if (test.getImportFile() != null || test.getImportDate() != null
				|| test.getErrors() != null && !test.getErrors().isEmpty()) {
			b = new ReflowableBox();
			b.add(new TableWithHeaders(header("Import parameters"),
					row(" Filename:", test.getImportFile()), row(" Date:",
							test.getImportDate() == null ? null : dateTimeFormat
									.format(test.getImportDate().getTime())),
					row(" Log:", test.getErrors())));
			b.add(Box.createVerticalGlue());
			thirds.add(b);
		}
		add(thirds);
		if (test.getDeviceVersions() != null
				|| !test.getCalibrationTimes().isEmpty())
			add(new TableWithHeaders(header("Hardware information"),
					row(" Test mode:", testMode(test)), row(" USB device:",
							deviceInfo("usbd", test)), row(" Microswitch:",
							deviceInfo("microswitch", test)),
					row(" Monitor calibration:",
							commaList(test.getCalibrationTimes()))));
		add(Box.createVerticalGlue());
	}

	/**
	 * This suffix is appended after the numeric format, so 1 shows as "1 (standard)" and 6 as "6
	 * (short)"; other formats show only the number.
	 */
	private static String formatString(int format) {
		switch (format) {
		case 1:
			return " (standard)";
		case 6:
			return " (short)";
		default:
			return "";
		}
	}
}
