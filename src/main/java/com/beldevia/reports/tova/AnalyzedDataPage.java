/*
 * Builds one report page as a vertical stack: a heading and explanatory text, a copyable table of
 * standard scores for four norms, a three-part legend, an Attention Comparison Index section for
 * visual tests only, and a closing NothingBar. The constructor does all the building, and the
 * order of its add calls is the top-to-bottom order on the page. SumTable draws the index table
 * with a rule above its last row. NormedField, the number formats and standardScore are
 * package-level helpers that need no instance of the page.
 */
package com.beldevia.reports.tova;

import com.beldevia.data.Norms;
import com.beldevia.data.TestInfo;
import com.beldevia.reports.Analysis;
import com.beldevia.reports.Group;
import com.beldevia.reports.Interpretation;
import com.beldevia.reports.layout.AbstractReflowable;
import com.beldevia.reports.layout.Alignment;
import com.beldevia.reports.layout.CopyableTable;
import com.beldevia.reports.layout.Reflowable;
import com.beldevia.reports.layout.ReflowableBox;
import com.beldevia.reports.layout.TableWithHeaders;
import com.beldevia.reports.layout.Text;
import com.beldevia.util.MeanVariance;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.text.AttributedString;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;

/** The analyzed data page */
public class AnalyzedDataPage extends ReflowableBox {

	/** Builds the standard score comparison and, for visual tests, the Attention Comparison Index */
	public AnalyzedDataPage(
			TestInfo test,
			Map<Group, Analysis> blocks,
			Map<Norms, Map<Group, MeanVariance>> norms,
			Interpretation interpretation) {
		// The order of the add calls sets the order on the page, so the heading comes first.
		add(new Text(
				new AttributedString("Comparison to the Normative Sample", TovaStyle.header()).getIterator(),
				Alignment.JUSTIFY));

		add(new Text(new AttributedString(
				"Results below are reported as standard scores (average standard = 100; standard deviation = 15). " +
				"Scores indicate deviation from the performance of a large normative sample stratified by gender and age. " +
				"Standard scores above 85 are considered to be in the normal range, scores between 85 and 80 are " +
				"considered borderline, and scores below 80 are considered not within normal limits. Scores less than 70 " +
				"are considered significantly below normal range.", TovaStyle.normal()).getIterator(),
				Alignment.JUSTIFY, 5, 10));

		add(Box.createVerticalStrut(10));

		// QuarterTable gets the per-group analyses plus one field per table row; each field gets
		// its label, the norm to score against and the full norms map.
		add(new CopyableTable(new QuarterTable(blocks, new QuarterTable.AnalysisField[] {
				new StandardScoreField("RT Variability", Norms.VARIABILITY, norms),
				new StandardScoreField("Response Time", Norms.RESPONSE, norms),
				new StandardScoreField("Commission Errors", Norms.COMMISSION, norms),
				new StandardScoreField("Omission Errors", Norms.OMISSION, norms)
		})));

		add(Box.createVerticalStrut(6));
		// The braces after the declaration only group the legend setup. The left border of 110 px
		// indents the three legend texts, and the two glues spread them across the remaining width
		// as left, centre and right.
		Box legend = Box.createHorizontalBox(); {
			legend.setBorder(BorderFactory.createEmptyBorder(0, 110, 0, 0));
			legend.add(new Text(
					new AttributedString("[] = Invalid quarter\t", TovaStyle.normal()).getIterator(),
					Alignment.LEFT));
			legend.add(Box.createHorizontalGlue());
			legend.add(new Text(
					new AttributedString("b = Borderline result\t", TovaStyle.normal()).getIterator(),
					Alignment.CENTER));
			legend.add(Box.createHorizontalGlue());
			legend.add(new Text(
					new AttributedString("* = Significantly deviant result", TovaStyle.normal()).getIterator(),
					Alignment.RIGHT));
		};
		add(legend);

		add(Box.createVerticalStrut(20));
		// Only visual tests get the index section; auditory tests go straight to the closing bar.
		if (test.isVisual()) {
			{
				Container aci = new ReflowableBox();
				aci.add(new Text(new AttributedString(
						"Attention Comparison Index", TovaStyle.header()).getIterator(),
						Alignment.JUSTIFY));
				aci.add(new Text(new AttributedString(
						"The T.O.V.A. Attention Comparison Index (ACI) provides information about the subject’s overall performance on the T.O.V.A. " +
						"compared to a sample of individuals independently diagnosed with ADHD. " +
						"It provides a single number, a general index of likely impairment. " +
						"Scores greater than 0 suggest minimal or no impairment. " +
						"Scores below 0 suggest increasing levels of impaired functioning. " +
						"The T.O.V.A. ACI is based on (but different than) the ADHD Score reported in previous versions of the T.O.V.A.", TovaStyle.normal()).getIterator(),
						Alignment.JUSTIFY, 5, 10));
				// A missing-data state replaces the index table with one sentence; every other
				// state shows the table.
				if (interpretation.getACIState() == Interpretation.ACIState.NA_DATA) {
					aci.add(new Text(new AttributedString(
							"The Attention Comparison Index could not be calculated because of missing data.", TovaStyle.normal()).getIterator(),
							Alignment.JUSTIFY, 5, 10));
				} else {
					aci.add(Box.createVerticalStrut(5));
					{
						// Before reflowing itself, this container gives each reflowable child half
						// the target width, so the table is laid out at half the page width and
						// FlowLayout centres it. For example, a target of 600 gives the table 300.
						Container centered = new AbstractReflowable(new FlowLayout()) {
							@Override
							public void setTargetWidth(int width) {
								for (Component c: getComponents()) {
									if (c instanceof Reflowable) {
										((Reflowable) c).setTargetWidth(width/2);
									}
								}
								super.setTargetWidth(width);
							}
						};
						// The total must stay the last row, because SumTable draws its rule above
						// the last row.
						centered.add(new SumTable(
								row("Response Time (Half 1)", interpretation.getACI_H1()),
								row("D Prime (Half 2)", interpretation.getACI_H2()),
								row("Variability (Total)", interpretation.getACI_T()),
								row("Calibration constant", 1.8),
								row("Attention Comparison Index", interpretation.getACI())
						));
						aci.add(centered);
					}
				}
				add(aci);
			}
		}

		// The bar is added whether or not the index section was added.
		add(new NothingBar());
	}

	/** A TableWithHeaders with a horizontal line above its last row */
	private class SumTable extends TableWithHeaders {
		public SumTable(TableRow... rows) {
			super(rows);
		}
		@Override
		public void paintComponent(Graphics graphics) {
			// Sums the height of every row header except the last, plus one gutter each, to get
			// the top of the last row. Four rows with header height 14 and gutter 4 give y = 3 ×
			// 18 = 54. With a single row the loop does not run and the line sits at y = 0.
			int y = 0;
			for (int row = 0; row < rows.length-1; row++) {
				y += rows[row].header.getHeight()+gutter;
			}
			// Draws on a copy so the changed paint and stroke do not carry over to the graphics
			// passed to super. The rule is painted first and the table content after it.
			Graphics2D gc = (Graphics2D) graphics.create();
			gc.setPaint(Color.DARK_GRAY);
			gc.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
			gc.drawLine(0, y, getWidth(), y);
			gc.dispose();
			super.paintComponent(graphics);
		}
	}

	/** A table row whose header is its name and whose cells are the strings getField gives */
	abstract static class NormedField implements QuarterTable.AnalysisField {
		private final String header;

		NormedField(String header) {
			this.header = header;
		}

		@Override
		public Component getHeader() {
			// Builds a new Text component on each call.
			return new Text(new AttributedString(header, TovaStyle.rowHeader()).getIterator(), Alignment.LEFT);
		}

		@Override
		public abstract String getField(Group g, Analysis a);
	}

	/**
	 * At most one decimal place, with no trailing zero: 12.34 formats as "12.3" and 5.0 as "5".
	 * Each call returns a new instance.
	 */
	static NumberFormat percentFormat() {
		return new DecimalFormat("0.#");
	}

	/**
	 * At most two decimal places: 0.456 formats as "0.46" and 2.0 as "2".
	 */
	static NumberFormat ratioFormat() {
		return new DecimalFormat("0.##");
	}

	/** Standard score (mean 100, SD 15) of a value against its norm; sign -1 where higher is better */
	static double standardScore(double value, MeanVariance norm, int sign) {
		// Mean 400, SD 80 and value 480 with sign 1 give 100 + 15 × (400 − 480) / 80 = 85; sign −1
		// gives 115. A zero SD gives an infinite or NaN result under double arithmetic.
		return 100 + sign * 15 * (norm.getMean() - value) / norm.getStddev();
	}

	/** Builds a table row with a left-aligned label and a right-aligned value */
	private static TableWithHeaders.TableRow row(String label, double value) {
		// TovaStyle.shortDecimal formats the value before it is wrapped in right-aligned text.
		return new TableWithHeaders.TableRow(
			new Text(new AttributedString(label, TovaStyle.normal()).getIterator(), Alignment.LEFT),
			new Text(new AttributedString(TovaStyle.shortDecimal(value), TovaStyle.normal()).getIterator(), Alignment.RIGHT)
		);
	}
}
