/*
 * Builds a report page for the Attention Performance Index: a heading, an explanatory paragraph
 * and an index bar, then a two-column grid holding the index's breakdown table and the Symptom
 * Exaggeration Index table. Every value shown comes from the Interpretation passed to the
 * constructor, so the page is filled once at construction. Static helpers build the table rows,
 * and SumTable rules a line above each table's last row so that row reads as the result.
 */
package com.beldevia.reports.tova;

import com.beldevia.data.TestInfo;
import com.beldevia.reports.Interpretation;
import com.beldevia.reports.layout.AbstractReflowable;
import com.beldevia.reports.layout.Alignment;
import com.beldevia.reports.layout.Reflowable;
import com.beldevia.reports.layout.ReflowableBox;
import com.beldevia.reports.layout.TableWithHeaders;
import com.beldevia.reports.layout.Text;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Map;

public class IndexScoresPage extends ReflowableBox {
	public IndexScoresPage(TestInfo test, Interpretation interpretation) {
		add(new Text(new AttributedString("The Attention Performance Index", TovaStyle.header()).getIterator(),
				Alignment.JUSTIFY));
		add(new Text(
				new AttributedString(
								"The Attention P Index compares the subject's performance with those of people independently diagnosed with ADHD. "
										+ "An Attention Performance Index below zero fits the profile of the ADHD sample. An positive index does not fit "
										+ "the ADHD profile. When comparing indexes (such as with medication challenges), the higher the index the better the "
										+ "performance. Thus, the Attention Performance Index can be used as an indicator of response to treatment.",
						TovaStyle.normal()).getIterator(), Alignment.JUSTIFY, 6, 12));
		add(new IndexScoreBar(interpretation.getACI()));

		// GridLayout with zero rows adds rows as needed with two columns, 24 px apart horizontally
		// and 12 px vertically; each reflowable child gets half the width minus that gap, so a 600
		// px target gives each column 276 px.
		Container calcs = new AbstractReflowable(new GridLayout(0, 2, 24, 12)) {
			@Override
			public void setTargetWidth(int width) {
				for (Component c : getComponents()) {
					if (c instanceof Reflowable)
						((Reflowable) c).setTargetWidth(width / 2 - 24);
				}
			}
		};

		ReflowableBox api = new ReflowableBox();
		api.add(new Text(new AttributedString("Attention Performance Index", TovaStyle.header()).getIterator(),
				Alignment.JUSTIFY));
		// The table only displays these figures; its last row is the index read from the
		// interpretation, not a sum computed here.
		api.add(new SumTable(
				row("Response Time (Half 1)", interpretation.getACI_H1()),
				row("D Prime (Half 2)", interpretation.getACI_H2()),
				row("Variability (Total)", interpretation.getACI_T()),
				row("Calibration constant", 1.8),
				row("Attention Performance Index", interpretation.getACI())));
		calcs.add(api);

		ReflowableBox sei = new ReflowableBox();
		sei.add(new Text(new AttributedString("Symptom Exaggeration Index", TovaStyle.header()).getIterator(),
				Alignment.JUSTIFY));
		// The same count fills the last row's number column and selects the note beside it.
		int index = interpretation.getSymptomExaggerationIndex();
		// Each criterion shows 1 when met and 0 when not.
		sei.add(new SumTable(rowSEI(interpretation.hasExcessiveErrorsSEI() ? 1 : 0,
						"Either total omission or commission errors < 40 SS"),
				rowSEI(interpretation.hasExcessiveVariabilitySEI() ? 1 : 0, "Total response time variability > 180 ms"),
				rowSEI(interpretation.hasFastPostCommissionSEI() ? 1 : 0,
						"Total response time < total post-commission response time"),
				rowSEI(interpretation.hasSlowCommissionSEI() ? 1 : 0,
						"Total commission error response time > total response time"),
				rowSEI(index, exaggerationNote(index))));
		calcs.add(sei);
		add(calcs);
	}

	/**
	 * Only 2, 3 and 4 produce graded caution or warning text; any other index, such as 0, 1 or 5,
	 * falls to the valid-administration message.
	 */
	private static String exaggerationNote(int index) {
		switch (index) {
		case 2:
			return "CAUTION: Based on the subject's pattern of performance, "
					+ "there is some evidence of possible symptom exaggeration. "
					+ "If the potential exists for secondary gain, "
					+ "a deliberate effort to exaggerate symptoms should be considered.";
		case 3:
			return "CAUTION: Based on the subject's pattern of performance, "
					+ "there is strong evidence of possible symptom exaggeration. "
					+ "If the potential exists for secondary gain, "
					+ "a deliberate effort to exaggerate symptoms should be considered.";
		case 4:
			return "WARNING: Based on the subject's pattern of performance, "
					+ "there is almost certain evidence of symptom exaggeration. "
					+ "If the potential exists for secondary gain, "
					+ "a deliberate effort to exaggerate symptoms must be considered.";
		default:
			return "This was a valid administration of the TOVA, "
					+ "and the subject appears to have been compliant with the instructions and demonstrated adequate effort.";
		}
	}

	private class SumTable extends TableWithHeaders {
		public SumTable(TableWithHeaders.TableRow... rows) {
			super(rows);
		}

		@Override
		public void paintComponent(Graphics graphics) {
			// Draw line under the 2nd to last row
			int y = 0;
			// Summing each preceding row's height plus the gutter puts y at the top of the last
			// row; with three rows, heights 20 and gutter 4, y is 48. With no rows the loop is
			// skipped and y stays 0.
			for (int row = 0; row < rows.length - 1; row++)
				y += rows[row].header.getHeight() + gutter;
			// Drawing on a copy keeps the paint and stroke changes off the Graphics later handed
			// to the superclass.
			Graphics2D gc = (Graphics2D) graphics.create();
			gc.setPaint(Color.DARK_GRAY);
			gc.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
			gc.drawLine(0, y, getWidth(), y);
			gc.dispose();
			// The superclass paints after the line, so table content draws over it.
			super.paintComponent(graphics);
		}
	}

	/**
	 * Label sits left-aligned, and the value is formatted with shortDecimal and right-aligned.
	 */
	private static TableWithHeaders.TableRow row(String label, double value) {
		return new TableWithHeaders.TableRow(
				new Text(new AttributedString(label, TovaStyle.normal()).getIterator(), Alignment.LEFT),
				new Text(new AttributedString(TovaStyle.shortDecimal(value), TovaStyle.normal()).getIterator(),
						Alignment.RIGHT));
	}

	/**
	 * Text showing an integer whose preferred width is fixed by the caller while its height still
	 * comes from the text.
	 */
	private static class Count extends Text {
		private final int width;

		public Count(int n, int width, Map<? extends AttributedCharacterIterator.Attribute, ?> attrs) {
			super(new AttributedString(Integer.toString(n), attrs).getIterator(), Alignment.LEFT);
			this.width = width;
		}

		@Override
		public Dimension getPreferredSize() {
			Dimension d = super.getPreferredSize();
			// Only the width is overridden, so the number column stays as narrow as requested
			// regardless of digit count.
			d.width = width;
			return d;
		}
	}

	private static TableWithHeaders.TableRow rowSEI(int index, String text) {
		// A fixed 12 px width keeps the count column narrow, leaving the rest of the row to the
		// description.
		return new TableWithHeaders.TableRow(new Count(index, 12, TovaStyle.normal()),
				new Text(new AttributedString(text, TovaStyle.normal()).getIterator(), Alignment.LEFT));
	}
}
