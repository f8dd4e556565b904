/*
 * Builds a report page of two explanatory paragraphs followed by a copyable table that gives an
 * effective age for each group's analysis. The table has four rows: variability, response time,
 * commission and omission. Norms are loaded once for the subject's modality and sex and shared by
 * every row. If loading fails, the page holds only an error line.
 */
package com.beldevia.reports.tova;

import com.beldevia.data.Norms;
import com.beldevia.data.SmoothedNorms;
import com.beldevia.data.TestInfo;
import com.beldevia.reports.Analysis;
import com.beldevia.reports.Group;
import com.beldevia.reports.layout.Alignment;
import com.beldevia.reports.layout.CopyableTable;
import com.beldevia.reports.layout.ReflowableBox;
import com.beldevia.reports.layout.Text;

import java.awt.Component;
import java.text.AttributedString;
import java.util.Map;

import javax.swing.Box;

public class DevelopmentalComparisonPage extends ReflowableBox {
	private static String TEXT1 =
		"The comparisons on this page are provided to increase the " +
		"understanding of the subject’s attentional processing. " +
		"Each quarter, half and total are calculated at the highest " +
		"age in which they would be within normal limits, up to the age " +
		"of the person taking the test.";
	
	private static String TEXT2 = 
		"Each quarter, half and total are independently calculated. Thus, " +
		"halves are NOT the average of the quarters and the total is not " +
		"the " +
		"average of the halves. They are each calculated and compared to " +
		"the age group in which they are “within normal limits”.";

	public DevelopmentalComparisonPage(TestInfo test, Map<Group, Analysis> blocks) {
		double age = test.getAge();

		SmoothedNorms sn;
		// Any failure while loading or parsing the norms falls into this branch, and the early
		// return leaves the page without its table.
		try {
			sn = new SmoothedNorms(test.isVisual(), test.getSubject().isMale());
		} 
		catch (Exception e) 
		{
			add(new Text(new AttributedString("Couldn't load norms.", TovaStyle.normal()).getIterator(), Alignment.JUSTIFY));
			return;
		}

		add(new Text(new AttributedString(TEXT1, TovaStyle.normal()).getIterator(), Alignment.JUSTIFY, 6, 0));
		add(new Text(new AttributedString(TEXT2, TovaStyle.normal()).getIterator(), Alignment.JUSTIFY, 6, 0));
		add(Box.createVerticalStrut(10));
		// The rows appear in the order of this array. DPRIME has no row here, so its reversed
		// comparison is not used on this page.
		add(new CopyableTable(new QuarterTable("Developmental Comparison", blocks,
				new QuarterTable.AnalysisField[] {
					new AgeField("Response Time Variability (Consistency)", Norms.VARIABILITY, age, sn),
					new AgeField("Response Time (Speed)", Norms.RESPONSE, age, sn),
					new AgeField("Commission Errors (Impulse Control)", Norms.COMMISSION, age, sn),
					new AgeField("Omission Errors (Vigilance)", Norms.OMISSION, age, sn),
				})));
	}
	
	/**
	 * One table row: it keeps a norm and the subject's age, and turns each group's analysis into a
	 * cell string through the shared SmoothedNorms.
	 */
	private static class AgeField implements QuarterTable.AnalysisField {
		private String header;
		private Norms norm;
		private double age;
		private SmoothedNorms sn;

		public AgeField(String header, Norms norm, double age, SmoothedNorms sn) {
			this.header = header;
			this.norm = norm;
			this.age = age;
			this.sn = sn;
		}
		
		public Component getHeader() {
			return new Text(new AttributedString(header, TovaStyle.rowHeader()).getIterator(), Alignment.LEFT);
		}

		public String getField(Group group, Analysis a) {
			// norm.getValue extracts the statistic from the analysis, and effectiveAge maps it
			// onto the age scale.
			double effectiveAge = sn.effectiveAge(norm, group, norm.getValue(a));
			// Ages beyond the table show as ">19", because the int cast truncates 19.5. Ages at or
			// below 5.5 show as "<6" with a "<b>" prefix. Otherwise the age is rounded and gets
			// the "<b>" prefix when it is below the subject's whole-year age. For example, 9.3
			// against age 10.8 gives "<b>9".
			if (effectiveAge > SmoothedNorms.MAX_AGE)
				return ">" + (int)SmoothedNorms.MAX_AGE;
			else if (effectiveAge <= SmoothedNorms.MIN_AGE)
				return "<b><" + ((int)SmoothedNorms.MIN_AGE + 1);
			else
				return (Math.round(effectiveAge) < (int)age ? "<b>" : "") + Math.round(effectiveAge);
		}
		
	}
}
