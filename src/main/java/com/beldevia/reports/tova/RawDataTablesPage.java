/*
 * Renders a trial-by-trial page: an explanatory paragraph, a two-column grid with one bordered
 * section per pattern section, and a colour legend. Each trial shows its stimulus code and
 * response time in milliseconds, coloured from the error-type set computed with the default
 * anticipatory time. Styling flows through static attribute maps that the builders mutate as they
 * go, so a foreground or background set before one Text carries over to the next until it is
 * reset. The order of the put and remove calls around each text therefore matters.
 */
package com.beldevia.reports.tova;

import com.beldevia.data.Response;
import com.beldevia.data.SessionSettings;
import com.beldevia.data.TestInfo;
import com.beldevia.data.TestPattern;
import com.beldevia.reports.layout.AbstractReflowable;
import com.beldevia.reports.layout.Alignment;
import com.beldevia.reports.layout.AttributedStringBuilder;
import com.beldevia.reports.layout.ReflowableBox;
import com.beldevia.reports.layout.Text;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.GroupLayout;
import javax.swing.JPanel;

public class RawDataTablesPage extends ReflowableBox {

	/**
	 * Font attributes kept for the page's lifetime: 7-point bold for legend codes, 7-point plain
	 * for cells and text, and 8-point bold for column headers.
	 */
	private static Map<AttributedCharacterIterator.Attribute, Object> boldAtts = new HashMap<AttributedCharacterIterator.Attribute, Object>();

	private static Map<AttributedCharacterIterator.Attribute, Object> textAtts = new HashMap<AttributedCharacterIterator.Attribute, Object>();

	private static Map<AttributedCharacterIterator.Attribute, Object> headerAtts = new HashMap<AttributedCharacterIterator.Attribute, Object>();

	private static Color green;

	static {
		boldAtts.put(TextAttribute.FONT, new Font("SansSerif", Font.BOLD,
				7));
		textAtts.put(TextAttribute.FONT, new Font("SansSerif", Font.PLAIN,
				7));
		headerAtts.put(TextAttribute.FONT, new Font("SansSerif", Font.BOLD,
				8));
		green = new Color(0, 128, 0);
	}

	public RawDataTablesPage(TestInfo test) {
		// The map is static, so its foreground is reset before the introduction rather than
		// relying on whatever an earlier use left there.
		textAtts.put(TextAttribute.FOREGROUND, Color.black);
		add(new Text(new AttributedString(
				"This page shows a trial-by-trial view of T.O.V.A. test data. "
						+ "Each entry in the table indicates the stimulus type (target or nontarget) and the subject"
						+ "'s response to that stimulus. Error responses are shown in red, and "
						+ "response times are in milliseconds. A negative response time indicates a response that "
						+ "was made before the stimulus was presented.",
				textAtts).getIterator(), Alignment.JUSTIFY));
		add(Box.createVerticalStrut(10));
		add(tableSection(test));
		add(Box.createVerticalStrut(10));
		add(legend());
	}

	private static Component tableSection(TestInfo test) {
		// Two columns of sections with 10-pixel gaps, adding rows as needed.
		JPanel p = new JPanel(new GridLayout(0, 2, 10, 10));
		TestPattern pattern = TestPattern.getForTest(test);
		List<Response> responses = test.getResponses();
		List<Set<Response.Type>> errors = test.getTypes(SessionSettings.DEFAULT_ANTICIPATORY_TIME);

		for (int start = 0; start < pattern.size(); start += pattern
				.sectionSize()) {
			p.add(getSection(start, pattern.sectionSize(), pattern, responses,
					errors));
		}
		return p;
	}

	private static Component getSection(int offset, int length,
			TestPattern pattern, List<Response> responses,
			List<Set<Response.Type>> errors) {
		JPanel c = new JPanel();
		c.setBorder(TovaStyle.getBorder());
		int columns = 6;
		c.setLayout(new GridLayout(0, columns));
		// Ceiling division spreads the trials over at most six columns: 81 trials give 14 per
		// column, with columns starting at 0, 14 ... 70 and the last holding 11.
		int perColumn = (length + columns - 1) / columns;
		for (int start = 0; start < length; start += perColumn) {
			c.add(getColumn(start + offset, Math.min(perColumn, length - start),
					pattern, responses, errors));
		}
		return c;
	}

	private static Component getColumn(int offset, int length,
			TestPattern pattern, List<Response> responses,
			List<Set<Response.Type>> errors) {
		// length becomes the exclusive end index, clipped to the recorded responses so that
		// missing trials produce no rows.
		length = Math.min(length + offset, responses.size());
		Container c = new JPanel();
		GroupLayout layout = new GroupLayout(c);
		c.setLayout(layout);
		GroupLayout.SequentialGroup vGroup = layout.createSequentialGroup();

		// 1 + offset is added before the string is joined, so offset 14 and end 28 give the
		// one-based header "15-28".
		Component header = getText(1 + offset + "-" + length, headerAtts);
		vGroup.addComponent(header);

		GroupLayout.ParallelGroup target = layout
				.createParallelGroup(GroupLayout.Alignment.LEADING);
		GroupLayout.ParallelGroup times = layout
				.createParallelGroup(GroupLayout.Alignment.TRAILING);

		for (; offset < length; offset++) {
			boolean isTarget = pattern.isTarget(offset);
			Set<Response.Type> flags = errors.get(offset);
			// Foreground follows this trial's flags. The yellow background goes on before the code
			// text and comes off only after time() has built the time cell, so both cells of a
			// hardware or interrupt trial are highlighted.
			textAtts.put(TextAttribute.FOREGROUND, getColor(flags));
			if (flags.contains(Response.Type.HARDWARE)
					|| flags.contains(Response.Type.INTERRUPT))
				textAtts.put(TextAttribute.BACKGROUND, Color.yellow);
			Component t = getText(getFlags(isTarget, flags), textAtts);
			target.addComponent(t);
			Component time = time(responses.get(offset), flags);
			if (flags.contains(Response.Type.HARDWARE)
					|| flags.contains(Response.Type.INTERRUPT))
				textAtts.remove(TextAttribute.BACKGROUND);
			times.addComponent(time);
			vGroup.addGroup(layout.createBaselineGroup(false, false)
					.addComponent(t).addComponent(time));
		}
		layout.setVerticalGroup(vGroup);
		// Horizontally the header spans the column; below it come a 4-pixel indent, left-aligned
		// codes, right-aligned times and an 8-pixel trailing gap.
		layout.setHorizontalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(header)
				.addGroup(
						layout.createSequentialGroup().addGap(4)
								.addGroup(target).addGroup(times).addGap(8)));
		return c;
	}

	/**
	 * Sets are compared exactly: only a lone POSTCOMMISSION is green, and any other combination
	 * that includes it, such as with MULTIPLE, is red.
	 */
	private static Color getColor(Set<Response.Type> flags) {
		if (flags.equals(EnumSet.of(Response.Type.POSTCOMMISSION))) {
			// Green for Post commission hits
			return green;
		} else if (flags.isEmpty()
				|| flags.equals(EnumSet.of(Response.Type.MULTIPLE)))
			// Black for correct or multiple hits
			return Color.black;
		else
			// Red for error
			return Color.red;
	}

	/**
	 * For targets, omission is checked before anticipatory; for nontargets, anticipatory is
	 * checked before commission. Any other non-empty set falls back to the bare letter.
	 */
	private static String getFlags(boolean isTarget, Set<Response.Type> flags) {
		if (isTarget) {
			if (flags.isEmpty())
				// Correct hit to target
				return "T";
			else if (flags.contains(Response.Type.OMISSION))
				// Omission error
				return "TO";
			else if (flags.contains(Response.Type.ANTICIPATORY))
				// anticipatory response
				return "TA";
			else
				return "T";
		} else {
			if (flags.isEmpty())
				// Correct nonresponse to nontarget
				return "N";
			else if (flags.contains(Response.Type.ANTICIPATORY))
				// anticipatory response
				return "NA";
			else if (flags.contains(Response.Type.COMMISSION))
				// commission error
				return "NC";
			else
				return "N";
		}
	}

	private static Component getText(String contents,
			Map<AttributedCharacterIterator.Attribute, Object> textAtts) {
		// AttributedString cannot put attributes on empty text, so an empty container fills the
		// slot.
		if (contents.length() == 0)
			return new Container();
		else
			return new Text(new AttributedString(contents, textAtts)
					.getIterator(), Alignment.LEFT);
	}

	private static Component time(Response r, Set<Response.Type> flags) {
		AttributedStringBuilder time = new AttributedStringBuilder(textAtts);
		if (r.hasTimes())
			time.append(Integer.toString(r.getTimeUs() / 1000));
		if (flags.contains(Response.Type.MULTIPLE)) {
			// This leaves textAtts red after the call; the next trial's loop step sets the
			// foreground again.
			textAtts.put(TextAttribute.FOREGROUND, Color.red);
			time.append("M", textAtts);
		} else if (flags.contains(Response.Type.HARDWARE)
				|| flags.contains(Response.Type.INTERRUPT))
			time.append("*");
		else if (time.length() > 0)
			time.append("  "); // Spaces for alignment
		// With no time and no marker the builder is empty, which is handled like getText's empty
		// case.
		if (time.length() == 0)
			return new Container();
		else
			return new Text(time.toAttributedString().getIterator(),
					Alignment.LEFT);
	}

	private static Component legend() {
		ReflowableBox b = new ReflowableBox();
		b.setBorder(TovaStyle.getBorder());
		Container legend = new AbstractReflowable(new GridLayout(0, 3)) {
		};
		b.add(legend);
		// Cell colours from the table loop may still be in textAtts, so the legend text is reset
		// to black.
		textAtts.put(TextAttribute.FOREGROUND, Color.black);
		legend.add(line("T", Color.black, "Correct response to target"));
		legend.add(line("TO", Color.red, "Omission error to target"));
		legend.add(line("A", Color.red, "Anticipatory response"));
		legend.add(line("N", Color.black, "Correct nonresponse to target"));
		legend.add(line("NC", Color.red, "Commission error to nontarget"));
		legend.add(line("M", Color.red, "Multiple response"));
		legend.add(line("Green", green, "Post-Commission-error correct response"));
		// The yellow background applies only to the interrupt entry and is removed straight after
		// it.
		textAtts.put(TextAttribute.BACKGROUND, Color.yellow);
		legend.add(line("*", Color.red, "User or hardware interrupt"));
		textAtts.remove(TextAttribute.BACKGROUND);
		return b;
	}

	/**
	 * The code is drawn bold in the given colour through boldAtts, which keeps that colour until
	 * the next call; the rest of the line uses textAtts.
	 */
	private static Text line(String code, Color color, String meaning) {
		AttributedStringBuilder line = new AttributedStringBuilder(textAtts);
		boldAtts.put(TextAttribute.FOREGROUND, color);
		line.append(code, boldAtts).append(" = ").append(meaning);
		return new Text(line.toAttributedString().getIterator(), Alignment.LEFT);
	}
}
