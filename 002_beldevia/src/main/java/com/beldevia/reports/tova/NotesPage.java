/*
 * Builds a vertical page of report notes: custom subject and session fields, session comments, a
 * validity section with an optional performance-validity table, then the norm, pattern and other
 * notes. Each section appears only when it has content. The static needsSplit estimates how tall
 * these sections will be and records in the shared static splitPoint the first notes section that
 * does not fit. The constructor reads splitPoint through showNotes, so needsSplit must run for the
 * same test and interpretation before the pages are built. The content argument selects which part
 * a page shows.
 */
package com.beldevia.reports.tova;

import com.beldevia.data.FieldDef;
import com.beldevia.data.Norms;
import com.beldevia.data.Prefs;
import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestInfo;
import com.beldevia.reports.Analysis;
import com.beldevia.reports.Group;
import com.beldevia.reports.Interpretation;
import com.beldevia.reports.layout.Alignment;
import com.beldevia.reports.layout.AttributedStringBuilder;
import com.beldevia.reports.layout.BulletText;
import com.beldevia.reports.layout.ReflowableBox;
import com.beldevia.reports.layout.SumTable;
import com.beldevia.reports.layout.TableWithHeaders;
import com.beldevia.reports.layout.Text;
import com.beldevia.util.MeanVariance;

import java.awt.Dimension;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;

public class NotesPage extends ReflowableBox
{
	private static final int NORMAL_HEIGHT = 12;
	/**
	 * Height subtracted in needsSplit for the validity section's heading.
	 */
	private static final int HEADER_HEIGHT = 14;

	/**
	 * The three sections in the order they are added; the values are compared by size in
	 * showNotes, and SPLIT_BEFORE_NORMS also serves as page number 1.
	 */
	private static final int SPLIT_BEFORE_NORMS = 1;
	private static final int SPLIT_BEFORE_PATTERNS = 2;
	private static final int SPLIT_BEFORE_OTHER = 3;
	/**
	 * Shared by all instances: 0 when everything fits, otherwise the first section to move to the
	 * second page.
	 */
	private static int splitPoint;

	/**
	 * Assumes about 100 characters per line and adds a line once 10 or more characters spill over:
	 * 150 characters gives (150 + 90) / 100 = 2, 5 characters gives 0.
	 */
	private static int estLines(String text)
	{
		int n = (text.length() + 90) / 100;
		return n;
	}

	/**
	 * The heading counts toward the characters. Example: a 29-character heading with 100
	 * characters of contents gives estLines(129) = 2, so 2 * 12 + 5 = 29.
	 */
	private static int estSection(String header, String contents, int spacing)
	{
		if (contents.isEmpty())
			return 0;
		
		return estLines(header + contents) * 12 + spacing;
	}

	/**
	 * The header is charged once, plus spacing and 12 per estimated line for each note. Two
	 * 50-character notes with spacing 6 and header 20 give 20 + 2 * (6 + 12) = 56.
	 */
	private static int estNotes(List<String> notes, int spacing, int header)
	{
		if (notes.isEmpty())
			return 0;
		
		int height = header;
		for (String note : notes)
			height += spacing + estLines(note) * 12;
		
		return height;
	}
	
	/**
	 * Starts from 11 * 72 = 792 and subtracts estimates in the same order the constructor adds
	 * sections. The first notes section that drives the remainder below zero becomes the split
	 * point.
	 */
	public static boolean needsSplit(TestInfo test, Interpretation summary, boolean showPV)
	{
		int height = 11*72;

		height -= 72;   // top margin
		height -= 41;
		height -= 37;
		height -= 25;

		// custom fields...
		String subject = customFields(test.getSubject().getCustomFields(), Prefs.getPrefs().getReportSubjectFields());
		// Uses the same string builder as the rendered page, so the estimate counts the text that
		// will actually be shown.
		height -= estSection("Custom subject information: ", subject, 5);
		String session = customFields(test.getCustomFields(), Prefs.getPrefs().getReportSessionFields());
		height -= estSection("Custom session information: ", session, 5);
		
		// Session comments
		if (test.getComments() != null && !test.getComments().isEmpty())
			height -= estNotes(Arrays.asList(test.getComments().trim().split("\n")), 6, 20);
		
		// Validity Notes
		height -= HEADER_HEIGHT;
		// Each non-empty list is charged its own 18 for a heading.
		height -= estNotes(summary.getValidityNotes(), 6, 18);
		height -= estNotes(summary.getInterruptReasons(), 0, 18);
		height -= estNotes(summary.getResponseValidityNotes(), 6, 18);
		// Mirrors the condition in validity() under which the performance-validity note is added.
		if (showPV && summary.isUsable())
		{
			height -= 18; // space and heading
			height -= estLines(summary.getPerformanceValidityNote()) * 12 + 6;
			// The blurb and the table are estimated only for visual tests at age 17 or older.
			if (test.isVisual() && test.getAge() >= 17)
			{
				height -= estLines(PV_BLURB) * 12 + 6; // PV blurb
				height -= 89; // PV table
			}
		}
		
		// Norms notes
		height -= estNotes(summary.getNormNotes(), 6, 20);
		// Everything estimated before the norm notes stays on the first page.
		if (height < 0)
		{
			splitPoint = SPLIT_BEFORE_NORMS;
			return true;
		}
		
		// Pattern notes.
		height -= estNotes(summary.getPatternNotes(), 6, 20);
		if (height < 0)
		{
			splitPoint = SPLIT_BEFORE_PATTERNS;
			return true;
		}
		
		// Other notes.
		height -= estNotes(summary.getOtherNotes(), 6, 20);
		if (height < 0)
		{
			splitPoint = SPLIT_BEFORE_OTHER;
			return true;
		}
		
		// Reset so that a split recorded for an earlier report does not carry over into this one.
		splitPoint = 0;
		return false;
	}
	
	/**
	 * Shows notes on norms, patterns, and other items. Accepts a page number, for use with
	 * BubblePage. This method will display one section if the page number is 1, another if
	 * the page number is 2, and both sections if the page number is 3 (used for one-page reports).
	 * 
	 * @param page page number to generate
	 * @param split split point within this section
	 * @return true if should display, or false if the content is on another page
	 */
	private boolean showNotes(int page, int split)
	{
		// Show everything for single page.
		if (page == 3 || splitPoint == 0)
			return true;
		
		// Page 1 keeps the sections before splitPoint and page 2 takes the rest. With splitPoint
		// 2, page 1 gets the norms section (1 < 2) and page 2 gets patterns and other.
		return (page == SPLIT_BEFORE_NORMS) == (split < splitPoint);
	}
	
	/**
	 * @wbp.parser.constructor
	 */
	public NotesPage(TestInfo test, Map<Group, Analysis> blocks, Map<Norms, Map<Group, MeanVariance>> norms, Interpretation interpretation, boolean showPV, int content)
	{
		// Field initializers run before this body, so sectionAtts already exists here; the color
		// must be set before validity() and notes() build headings from it.
		sectionAtts.put(TextAttribute.FOREGROUND, TovaStyle.TOVA_BLUE);
	
		// The top of the notes page.
		if ((content & 1) != 0)
		{
			// Custom fields.
			customFields(test);
			
			// Session Validity
			validity(interpretation, showPV);
		}
		
		// The rest of the notes:
		if (showNotes(content, SPLIT_BEFORE_NORMS))
			notes("Notes on the Comparison to the Normative Sample", interpretation.getNormNotes());
		// With content 2, bit 1 is clear, so that page holds only the sections after the split.
		// With content 3, the top part and every non-empty section share one page.
		if (showNotes(content, SPLIT_BEFORE_PATTERNS))
			notes("Response Patterns", interpretation.getPatternNotes());
		if (showNotes(content, SPLIT_BEFORE_OTHER))
			notes("Other Notes", interpretation.getOtherNotes());

		// A filler at the bottom.
		add(new NothingBar());
	}

	/**
	 * The session comments become one note per line.
	 */
	private void customFields(TestInfo test)
	{
		SubjectInfo subject = test.getSubject();
		addSection("Custom subject information",
				customFields(subject.getCustomFields(), Prefs.getPrefs().getReportSubjectFields()));
		addSection("Custom session information",
				customFields(test.getCustomFields(), Prefs.getPrefs().getReportSessionFields()));
		
		if (test.getComments() != null && !test.getComments().isEmpty())
		{
			// Trimming drops leading and trailing blank lines; notes() skips blank lines inside
			// the text.
			notes("Session comments", Arrays.asList(test.getComments().trim().split("\n")));
			add(Box.createVerticalStrut(5));
		}
	}
	
	/**
	 * A copy of the header style, so adding the foreground color does not change the map TovaStyle
	 * returned.
	 */
	private final Map<AttributedCharacterIterator.Attribute, Object> sectionAtts =
		new HashMap<AttributedCharacterIterator.Attribute, Object>(TovaStyle.header());

	/**
	 * A centered number whose preferred width is fixed by the caller while its height comes from
	 * Text.
	 */
	private static class Count extends Text
	{
		private final int width; 
		public Count(int n, int width, Map<? extends AttributedCharacterIterator.Attribute, ?> attrs)
		{
			super(new AttributedString(Integer.toString(n), attrs).getIterator(), Alignment.CENTER);
			this.width = width;
		}

		@Override
		public Dimension getPreferredSize()
		{
			Dimension d = super.getPreferredSize();
			d.width = width;
			return d;
		}
	}

	/**
	 * The alignment follows rowPV: the label column is left-aligned and the two value columns are
	 * centered.
	 */
	private static TableWithHeaders.TableRow rowHeader(String label1, String label2, String label3)
	{
		return new TableWithHeaders.TableRow(
				new Text(new AttributedString(label1, TovaStyle.rowHeader()).getIterator(), Alignment.LEFT),
				new Text(new AttributedString(label2, TovaStyle.rowHeader()).getIterator(), Alignment.CENTER),
				new Text(new AttributedString(label3, TovaStyle.rowHeader()).getIterator(), Alignment.CENTER));
	}
	
	/**
	 * The flag count is drawn with a fixed width of 12.
	 */
	private static TableWithHeaders.TableRow rowPV(String label, String value, int count)
	{
		return new TableWithHeaders.TableRow(
				new Text(new AttributedString(label, TovaStyle.normal()).getIterator(), Alignment.LEFT),
				new Text(new AttributedString(value, TovaStyle.normal()).getIterator(), Alignment.CENTER),
				new Count(count, 12, TovaStyle.normal()));
	}
		
	/**
	 * Also measured by needsSplit, so editing the wording changes the page-split estimate.
	 */
	private static String PV_BLURB = "Performance Validity is flagged when test results are more consistent with cases of poor effort, severe impairment, or malingering (\"fake bad\"). " +
			"The Performance Validity is only applicable to ages 17 or older and when the " +
			" overall test performance is not within normal limits. Higher numbers of flags indicate " +
			"increasingly unusual patterns of performance and warrant more caution interpreting " +
			"test performance. Only the clinician can determine if the test performance is " +
			"consistent with an attention problem and/or the result of poor effort, severe impairment, " +
			"or malingering. Malingering should be considered especially when the possibility " +
			"of secondary gain exists.";
		
	private void validity(Interpretation interpretation, boolean showPV)
	{
		// The section is skipped only when all three lists are empty and performance validity is
		// off. With showPV set, the title appears even if isUsable() is false.
		if (interpretation.getValidityNotes().isEmpty() &&
			interpretation.getInterruptReasons().isEmpty() &&
			interpretation.getResponseValidityNotes().isEmpty() && !showPV)
			return;
		
		String title = "Session and Response Validity";
		if (showPV)
			title = "Session, Response, and Performance Validity";
		
		add(new Text(new AttributedString(title, sectionAtts).getIterator(), Alignment.LEFT));
		
		// The Session Validity subheading is shown when either validity notes or interrupt reasons
		// exist.
		if (!interpretation.getValidityNotes().isEmpty() || !interpretation.getInterruptReasons().isEmpty())
		{
			add(new Text(new AttributedString("Session Validity", TovaStyle.bold()).getIterator(), Alignment.LEFT, 6, 6));
			for (String note : interpretation.getValidityNotes())
				add(new Text(TovaStyle.html(note).getIterator(), Alignment.JUSTIFY, 6, 12));
			
			if (!interpretation.getInterruptReasons().isEmpty())
			{
				add(new Text(new AttributedString("The interrupts were caused by:", TovaStyle.normal()).getIterator(), Alignment.JUSTIFY, 6, 12));
				
				for (String note : interpretation.getInterruptReasons())
					add(new BulletText(new AttributedString(note, TovaStyle.normal()).getIterator(), Alignment.LEFT, 0, 24));
			}
		}
		
		if (!interpretation.getResponseValidityNotes().isEmpty())
		{
			add(new Text(new AttributedString("Response Validity", TovaStyle.bold()).getIterator(), Alignment.LEFT, 6, 6));
			// Response validity notes are styled as plain text, unlike validity notes, which go
			// through TovaStyle.html.
			for (String note : interpretation.getResponseValidityNotes())
				add(new Text(new AttributedString(note, TovaStyle.normal()).getIterator(), Alignment.JUSTIFY, 6, 12));
		}
		
		if (showPV && interpretation.isUsable())
		{
			add(new Text(new AttributedString("Performance Validity", TovaStyle.bold()).getIterator(), Alignment.LEFT, 6, 6));
			add(new Text(TovaStyle.html(interpretation.getPerformanceValidityNote()).getIterator(), Alignment.JUSTIFY, 6, 12));
			String pv = interpretation.getPerformanceValidity();
			// The blurb and the table are omitted when the result is "NA-AUDITORY" or "NA-AGE".
			if (!pv.equals("NA-AUDITORY") && !pv.equals("NA-AGE"))
			{
				add(new Text(new AttributedString(PV_BLURB, TovaStyle.normal()).getIterator(), Alignment.LEFT, 6, 12));
			
				// The skew is rounded to a whole number and positive values get an explicit sign:
				// 163.4 gives "+163 ms", -20.6 gives "-21 ms" and 0 gives "0 ms".
				long skew = Math.round(interpretation.analysis(Group.H2).getSkew());
				add(Box.createVerticalStrut(5));
				JComponent table = new SumTable(
						rowHeader("Rule", "Results", "Flagged"),
						rowPV("Total omission errors greater than 30",
								"" + interpretation.analysis(Group.T).getOmission(),
								interpretation.hasExcessiveOmissions() ? 1 : 0),
						rowPV("Half 1 commission errors (CE) greater than 10",
								"" + interpretation.analysis(Group.H1).getCommissionTimes().getResponseCount(),
								interpretation.hasExcessiveCommissions() ? 1 : 0),
						rowPV("Half 2 response time (RT) skew greater than +150 ms",
								(skew > 0 ? "+" : "") + skew + " ms",
								interpretation.hasExcessiveSkew() ? 1 : 0),
						rowPV("Half 2 CE RT minus RT greater than +75 ms",
								interpretation.getSlowCommissionNote(),
								interpretation.hasSlowCommissionErrors() ? 1 : 0),
						rowPV("Total rules flagged:", " ", interpretation.getPVcount()));
				
				// A left inset of 24 indents the table under the subheading.
				table.setBorder(BorderFactory.createEmptyBorder(0, 24, 0, 0));
				
				add(table);

			}
		}
		
	}
	
	private void notes(String title, List<String> notes)
	{
		// A list that contains only empty strings still prints its heading but adds no note lines.
		if (notes.isEmpty())
			return;
		
		add(Box.createVerticalStrut(5));
		add(new Text(new AttributedString(title, sectionAtts).getIterator(), Alignment.LEFT));
		for (String note : notes)
			if (!note.isEmpty())
				add(new Text(TovaStyle.html(note).getIterator(), Alignment.JUSTIFY, 6, 12));
	}
	
	private void addSection(String title, String contents)
	{
		// A null or empty contents string adds nothing, not even the title.
		if (contents == null || contents.isEmpty())
			return;
		
		AttributedStringBuilder asb = new AttributedStringBuilder(TovaStyle.bold());
		asb.append(title).append(": ").append(contents, TovaStyle.normal());
		
		add(new Text(asb.toAttributedString().getIterator(), Alignment.LEFT));
		add(Box.createVerticalStrut(5));
	}
	
	/**
	 * The output follows the order of the preference names, not the map's order. For each name,
	 * only the first key with that name is used, and names with no key are skipped. Example:
	 * fields ["Grade", "School"] with School→"X" and Grade→"4" gives "Grade: 4    School: X".
	 */
	private static String customFields(Map<FieldDef, String> custom, String[] fields)
	{
		StringBuilder sb = new StringBuilder();

		for (String field : fields)
		{
			for (FieldDef key : custom.keySet())
				if (key.getName().equals(field))
				{
					appendField(sb, field, custom.get(key));
					break;
				}
		}			
		
		return sb.toString();
	}
	
	private static void appendField(StringBuilder sb, String field, String value)
	{
		// Skipping null or empty values avoids stray labels and separators.
		if (value == null || value.isEmpty())
			return;
		
		if (sb.length() > 0)
			sb.append("    ");
		sb.append(field).append(": ").append(value);
	}
}
