/*
 * Builds the page that compares a test's results with normative data. The page holds a heading,
 * explanatory text, a copyable quarter table of standard scores for four norms, and a legend for
 * the markers used in that table. An Attention Performance Index section follows only for visual
 * tests. A Symptom Exaggeration Index section follows only when showSEI is set and the subject is
 * 17 or older, and the page ends with a NothingBar. Each cell value of the quarter table is worked
 * out by StandardScoreField from the analysis of a group and that group's normative mean and
 * standard deviation.
 */
package com.beldevia.reports.tova;

import static com.beldevia.data.Norms.RESPONSE;
import static com.beldevia.data.Norms.VARIABILITY;
import static com.beldevia.reports.Interpretation.isAbnormal;
import static com.beldevia.reports.Interpretation.isBorderline;
import static com.beldevia.reports.tova.TovaStyle.header;
import static com.beldevia.reports.tova.TovaStyle.normal;
import static com.beldevia.reports.tova.TovaStyle.rowHeader;
import static com.beldevia.reports.tova.TovaStyle.shortDecimal;
import static javax.swing.BorderFactory.createEmptyBorder;
import static javax.swing.Box.createHorizontalBox;
import static javax.swing.Box.createHorizontalGlue;
import static javax.swing.Box.createVerticalStrut;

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
import com.beldevia.reports.layout.TableWithHeaders.TableRow;
import com.beldevia.reports.layout.Text;
import com.beldevia.reports.tova.QuarterTable.AnalysisField;
import com.beldevia.util.MeanVariance;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Map;

import javax.swing.Box;

public class AnalyzedDataPage extends ReflowableBox {

	public AnalyzedDataPage(TestInfo test, Map<Group,Analysis> blocks,
							Map<Norms,Map<Group,MeanVariance>> norms,
							Interpretation interpretation,boolean showSEI) {
		
		add(new Text(
				new AttributedString("Comparison to the Normative Sample", header())
					.getIterator(),
					Alignment.JUSTIFY));
			
		
		add(new Text(new AttributedString(
				"Results below are reported as standard scores (average standard = 100; standard deviation = 15). Scores indicate deviation from the performance of a large normative sample stratified by gender and age. " +
				"Standard scores above 85 are considered to be in the normal range, scores between 85 and 80 are considered borderline, and scores below 80 are considered" +
				" not within normal limits. Scores less than 70 are considered significantly below normal range.",
				normal()
			).getIterator(),
			Alignment.JUSTIFY,5,10));
		
		add(createVerticalStrut(10));
		
		// Each StandardScoreField turns one norm into a column header and into one score per
		// group, and the four fields become the rows of the table.
		add(new CopyableTable(new QuarterTable(" ",blocks,
				new StandardScoreField("RT Variability",VARIABILITY,norms),
				new StandardScoreField("Response Time",RESPONSE,norms),
				new StandardScoreField("Commission Errors",Norms.COMMISSION,norms),
				new StandardScoreField("Omission Errors",Norms.OMISSION,norms)
				)));
		
		add(createVerticalStrut(6));
		
		Box legend = createHorizontalBox();
		// The 110-pixel left border moves the legend right, away from the row headers of the table
		// above.
		legend.setBorder(createEmptyBorder(0,110,0,0));

		legend.add(new Text(new AttributedString(
				"[] = Invalid quarter\t",normal()
				).getIterator(),Alignment.LEFT));
		legend.add(createHorizontalGlue());
		legend.add(new Text(new AttributedString(
				"b = Borderline result\t",normal()
				).getIterator(),Alignment.CENTER));
		legend.add(createHorizontalGlue());
		legend.add(new Text(new AttributedString(
				"* = Significantly deviant result",normal()
				).getIterator(),Alignment.RIGHT));
		add(legend);
		
		add(createVerticalStrut(20));
		
		if (test.isVisual()) {
			Container api = new ReflowableBox();
			api.add(new Text(new AttributedString("Attention Performance Index",TovaStyle.header()).getIterator(),Alignment.JUSTIFY));
	
			api.add(new Text(new AttributedString(
					"" + 
					"The T.O.V.A. Attention Performance Index (API) provides information about the subject’s " +
					"overall performance on the T.O.V.A. compared to a sample of individuals independently diagnosed" +
					" with ADHD. It provides a single number, a general index of likely impairment. Scores greater" +
					" than 0 suggest minimal or no impairment. Scores below 0 suggest increasing levels of impaired " +
					"functioning. The T.O.V.A. API is based on (but different than) the ADHD Score reported in previous versions of the T.O.V.A.",
					TovaStyle.normal()).getIterator()
					,Alignment.JUSTIFY,5,10));
	
			// When the API is not available for lack of data, a short note replaces the breakdown
			// table.
			if (interpretation.getAPIState()==Interpretation.APIState.NA_DATA)
				api.add(new Text(new AttributedString(
						"The Attention Performance Index could not be calculated because of missing data.",
						TovaStyle.normal()).getIterator()
						,Alignment.JUSTIFY,5,10));
			else {
				api.add(createVerticalStrut(5));
				/**
				 * A component that gives its reflowable children half of its width.
				 */
				Container centered = new AbstractReflowable(new FlowLayout() ) {
					@Override
					public void setTargetWidth(int width) {
						for (Component c : getComponents())
							if (c instanceof Reflowable)
								((Reflowable)c).setTargetWidth(width/2);
						// The children are sized before the container's own target width is set.
						super.setTargetWidth(width);
					}
				};
				// The rows are listed as the parts that make up the index and then the index
				// itself, which SumTable sets apart by drawing a rule above the last row.
				centered.add(new SumTable(
					row("Response Time (Half 1)",interpretation.getAPI_H1()),
					row("D Prime (Half 2)",interpretation.getAPI_H2()),
					row("Variability (Total)",interpretation.getAPI_T()),
					row("Calibration constant",1.8),
					row("Attention Performance Index",interpretation.getAPI())
					));
				api.add(centered);
			}
			
			add(api);
		}
		
		if (showSEI && test.getAge() >= 17) {

			add(createVerticalStrut(20));

			Container sei = new ReflowableBox();
			sei.add(new Text(new AttributedString("Symptom Exaggeration Index",TovaStyle.header()).getIterator(),Alignment.JUSTIFY));
			sei.add(new Text(new AttributedString(
				  "The T.O.V.A. Symptom Exaggeration Index (SEI) is a measure of symptom exaggeration or “faking bad”. "
				+ "Symptom exaggeration is characterized by unusual patterns of performance that are not typically seen in "
				+ "clinical disorders. The SEI is only applicable to ages 17 or older. It is only relevant when the overall "
				+ "test performance is not within normal limits, and the possibility of secondary gain exists.", 
				TovaStyle.normal()).getIterator(),
				Alignment.JUSTIFY,5,10));
			sei.add(createVerticalStrut(5));

			// Each of the four indicator flags becomes a count of 1 or 0 beside its note, and the
			// last row shows the index that getSymptomExaggerationIndex returns.
			sei.add(new SumTable(
					rowSEI(interpretation.hasExcessiveErrors()?1:0,interpretation.getExcessiveErrorsNote()),
					rowSEI(interpretation.hasExcessiveVariability()?1:0,interpretation.getExcessiveVariabilityNote()),
					rowSEI(interpretation.hasFastPostCommission()?1:0,interpretation.getFastPostCommissionNote()),
					rowSEI(interpretation.hasSlowCommission()?1:0,interpretation.getSlowCommissionNote()),
					rowSEI(interpretation.getSymptomExaggerationIndex(),interpretation.getSymptomExaggerationNote())
					));
			add(sei);
		}
		
		add(new NothingBar());
	}
	
	/**
	 * Renders one norm as a table row, mapping a group's analysis to a standard score with a mean
	 * of 100 and a standard deviation of 15.
	 */
	private static class StandardScoreField implements AnalysisField {
		private final String header;
		private final Map<Group,MeanVariance> norms;
		private final Norms norm;
		
		public StandardScoreField(String header,Norms norm, Map<Norms,Map<Group,MeanVariance>> norms) {
			this.header = header;
			// Only the map for this field's norm is kept, keyed by group.
			this.norms = norms.get(norm);
			this.norm=norm;
		}
		
		public Component getHeader() {
			return new Text(new AttributedString(header,rowHeader()).getIterator(),Alignment.LEFT);
		}
		
		public String getField(Group g, Analysis a) {
			// The norm's map must hold an entry for every group that gets a cell, or mv is null
			// and the next line fails.
			MeanVariance mv = norms.get(g);
			// The score is the normative mean minus the subject's value, so a value above the mean
			// gives a negative z-score; for example mean 300, value 330 and deviation 60 give z =
			// -0.5, and d = round(92.5) = 93.
			double zscore = (mv.getMean()-norm.getValue(a))/mv.getStddev();
			int d = (int)Math.round(100+15*zscore);
			String v;
			// The checks run in order, so a score below 40 is always shown as "<40*" whatever the
			// z-score is, and ">160" only appears when the z-score is neither abnormal nor
			// borderline.
			if (d<40)
				v="<40*";
			else if (isAbnormal(zscore))
				v = d+"*";
			else if (isBorderline(zscore))
				v = d+" b";
			else if (d>160)
				v=">160";
			else 
				v = String.valueOf(d);
			// An invalid analysis keeps its marker but is wrapped in brackets, for example "[93
			// b]", as the legend explains.
			if (!a.isValid())
				v="[" + v + "]";
			return v;
		}
	}
	/**
	 * A table with headers that draws a dark gray rule just above its last row, setting the final
	 * value apart.
	 */
	private class SumTable extends TableWithHeaders {
		public SumTable(TableRow... rows) { super(rows); }
		
		@Override
		public void paintComponent(Graphics graphics) {
			int y =0;
			// The offset adds each row height plus the gutter for all rows but the last; five rows
			// of height 14 with a gutter of 2 put the rule at y = 64.
			for (int row=0; row<rows.length-1; row++)
				y+=rows[row].header.getHeight()+gutter;
			// The stroke and paint are set on a copy of the Graphics, which is disposed, so the
			// cells painted after it keep the caller's settings.
			Graphics2D gc = (Graphics2D)graphics.create();
			gc.setPaint(Color.DARK_GRAY);
			gc.setStroke(new BasicStroke(1f,BasicStroke.CAP_BUTT,BasicStroke.JOIN_BEVEL));
			gc.drawLine(0,y,getWidth(),y);
			gc.dispose();
			
			super.paintComponent(graphics);
		}

	}
	
	/**
	 * Builds a two-column row with the label on the left and the value on the right, formatted by
	 * shortDecimal.
	 */
	private static TableRow row(String label, double value) {
		return new TableRow(
				new Text(new AttributedString(label,normal()).getIterator(),
						Alignment.LEFT),
				new Text(new AttributedString(shortDecimal(value),normal()).getIterator(),
						Alignment.RIGHT)
				);
	}
	
	/**
	 * Shows a count with a fixed preferred width.
	 *
	 */
	private static class Count extends Text {
		/**
		 * A fixed preferred width keeps the count column the same width in every row, whatever the
		 * digits are.
		 */
		private final int width;
		public Count(int n, int width, Map<? extends AttributedCharacterIterator.Attribute, ?> attrs) {
			super(new AttributedString(Integer.toString(n),attrs).getIterator(),Alignment.LEFT);
			this.width=width;
		}
		
		@Override
		public Dimension getPreferredSize() {
			Dimension d = super.getPreferredSize();
			d.width=width;
			return d;
		}
	}
	
	/**
	 * The count sits in a 12-pixel column, followed by the note.
	 */
	private static TableRow rowSEI(int index, String text) {
		return new TableRow(
				new Count(index,12,normal()),
				new Text(new AttributedString(text,normal()).getIterator(),
						Alignment.LEFT)
				);
	}
}
