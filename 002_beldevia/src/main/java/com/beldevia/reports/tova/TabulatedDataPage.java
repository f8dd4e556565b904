/*
 * Lays out a raw-data page: an intro paragraph chosen by whether the test is a screening, a
 * copyable QuarterTable built from the per-group Analysis map, a session information panel and a
 * NothingBar. Each table row is an anonymous AbstractField whose getField turns one group's
 * Analysis into display text, mostly through the shared number formats or as count/total strings.
 * The normative map is read only by the D Prime standard score row, which shows N/A when that map
 * is null.
 */
package com.beldevia.reports.tova;

import com.beldevia.data.Norms;
import com.beldevia.data.TestInfo;
import com.beldevia.reports.Analysis;
import com.beldevia.reports.Group;
import com.beldevia.reports.layout.Alignment;
import com.beldevia.reports.layout.CopyableTable;
import com.beldevia.reports.layout.ReflowableBox;
import com.beldevia.reports.layout.Text;
import com.beldevia.util.MeanVariance;

import java.awt.Component;
import java.text.AttributedString;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;

public class TabulatedDataPage extends ReflowableBox {
	
	/**
	 * Rounds milliseconds to whole numbers; DecimalFormat rounds half-even by default, so 312.5
	 * prints as 312.
	 */
	private static NumberFormat msecFormat = new DecimalFormat("0");
	/**
	 * These two patterns allow at most two and one decimals respectively and drop trailing zeros,
	 * so a beta of 2.50 prints as 2.5 and a 4.0 percent prints as 4.
	 */
	private static NumberFormat betaFormat = new DecimalFormat("0.##");
	private static NumberFormat percentFormat = new DecimalFormat("0.#");
	
	private static String TEXT_CLINICAL = "This page is provided for researchers and advanced T.O.V.A. users. It contains tabulated raw data and documents T.O.V.A. session parameters.";
	private static String TEXT_SCREENING = "This page contains tabulated raw data grouped by quarter, half, and the total.";

	public TabulatedDataPage(TestInfo test, final Map<Group,Analysis> blocks, final Map<Norms,Map<Group,MeanVariance>> norms) {
		add(new Text(new AttributedString(test.isScreening() ? TEXT_SCREENING : TEXT_CLINICAL, TovaStyle.detail()).getIterator(), Alignment.JUSTIFY));
		add(new CopyableTable(new QuarterTable("Tabulated Raw Data", blocks, 
			new QuarterTable.AnalysisField[] {
				new AbstractField("RT Variability", "ms") {
					@Override public String getField(Group group, Analysis a) {
						return msecFormat.format(Norms.VARIABILITY.getValue(a));
					}
				},
				new AbstractField("Response Time", "ms", 6) {
					@Override public String getField(Group group, Analysis a) {
						return msecFormat.format(Norms.RESPONSE.getValue(a));
					}
				},
				new AbstractField("Post-commission responses", "#") {
					@Override public String getField(Group group, Analysis a) {
						return String.valueOf(a.getPostCommission().getResponseCount());
					}
				},
				new AbstractField("   Response Time", "ms") {
					@Override public String getField(Group group, Analysis a) {
						return msecFormat.format(a.getPostCommission().getMean());
					}
				},
				new AbstractField("   Variability", "ms", 6) {
					@Override public String getField(Group group, Analysis a) {
						return msecFormat.format(a.getPostCommission().getStddev());
					}
				},
				new AbstractField("Commission Errors", "#") {
					@Override public String getField(Group group, Analysis a) {
						// Error rows show count over opportunities, e.g. 3/180 for three
						// commissions among 180 nontargets.
						return a.getCommissionTimes().getResponseCount()+"/"+a.getNontarget();
					}
				},
				new AbstractField("   (Impulsivity)", "%") {
					@Override public String getField(Group group, Analysis a) {
						return percentFormat.format(Norms.COMMISSION.getValue(a));
					}
				},
				new AbstractField("   Response Time", "ms", 6) {
					@Override public String getField(Group group, Analysis a) {
						return msecFormat.format(a.getCommissionTimes().getMean());
					}
				},
				new AbstractField("Omission Errors", "#") {
					@Override public String getField(Group group, Analysis a) {
						return a.getOmission()+"/"+a.getTarget();
					}
				},
				new AbstractField("   (Inattention)", "%", 6) {
					@Override public String getField(Group group, Analysis a) {
						return percentFormat.format(Norms.OMISSION.getValue(a));
					}
				},
				new AbstractField("D Prime", null) {
					@Override public String getField(Group group, Analysis a) {
						return betaFormat.format(a.getDPrime());
					}
				},
				new AbstractField("   Standard Score", null) {
					@Override public String getField(Group g, Analysis a) {
						if (norms == null)
							return "N/A";
						// Rounds before clamping, so a raw 39.6 becomes 40 and prints as 40, while
						// scores below 40 or above 160 are shown as the bound.
						int ss = (int)Math.round(standardScore(norms, Norms.DPRIME, g, a));
						if (ss < 40)
							return "<40";
						if (ss > 160)
							return ">160";
						return Integer.toString(ss);
					}
				},
				new AbstractField("   Beta", null, 6) {
					@Override public String getField(Group group, Analysis a) {
						return betaFormat.format(a.getBeta());
					}
				},
				new AbstractField("Anticipatory", "%") {
					@Override public String getField(Group group, Analysis a) {
						// Anticipatory responses to both stimulus types as a percentage of all
						// trials, e.g. 3 plus 2 over 200 trials gives 2.5. The denominator is at
						// least 1, so a group with no trials divides by 1 instead of 0.
						return percentFormat.format((100.0*(a.getAnticipatoryTarget()+a.getAnticipatoryNontarget()))/Math.max(a.getTarget()+a.getNontarget(), 1));
					}
				},
				new AbstractField("   To Nontargets", "#") {
					@Override public String getField(Group group, Analysis a) {
						return String.valueOf(a.getAnticipatoryNontarget());
					}
				},
				new AbstractField("   To Targets", "#", 6) {
					@Override public String getField(Group group, Analysis a) {
						return String.valueOf(a.getAnticipatoryTarget());
					}
				},
				new AbstractField("Multiple Responses", "#", 6) {
					@Override public String getField(Group group, Analysis a) {
						return String.valueOf(a.getMultiple());
					}
				},
				new AbstractField("Total Correct", "#") {
					@Override public String getField(Group group, Analysis a) {
						// Adds correct responses to targets and correct non-responses to
						// nontargets, over all targets plus nontargets.
						return (a.getCorrectResponse().getResponseCount()+a.getCorrectNonresponse())+"/"+(a.getTarget()+a.getNontarget());
					}
				},
				new AbstractField("   Correct Responses", "#") {
					@Override public String getField(Group group, Analysis a) {
						return a.getCorrectResponse().getResponseCount()+"/"+a.getTarget();
					}
				},
				new AbstractField("   Correct Nonresponses", "#", 6) {
					@Override public String getField(Group group, Analysis a) {
						return a.getCorrectNonresponse()+"/"+a.getNontarget();
					}
				},
				new AbstractField("User Interrupts", "#") {
					@Override public String getField(Group group, Analysis a) {
						return String.valueOf(a.getInterrupt());
					}
				},
				new AbstractField("Hardware errors", "#") {
					@Override public String getField(Group group, Analysis a) {
						return String.valueOf(a.getError());
					}
				}
			}
		)));
		
		add(new SessionInformationPanel(test));
		
		add(new NothingBar());
	}
	
	/**
	 * Supplies the header cell for each table row; subclasses provide only getField.
	 */
	private abstract static class AbstractField implements QuarterTable.AnalysisField {
		private final String name;
		private final String units;
		private final int bottomMargin;
		
		public AbstractField(String name, String units) {
			this(name, units, 0);
		}
		
		public AbstractField(String name, String units, int bottomMargin) {
			this.name = name;
			this.units = units;
			this.bottomMargin = bottomMargin;
		}
		
		/**
		 * Puts the name at the left and, when units are given, pushes them right with glue after a
		 * 4-pixel gap; a null units value, as on the D Prime rows, leaves only the name.
		 */
		public Component getHeader() {
			Box box = Box.createHorizontalBox();
			box.add(new Text(new AttributedString(name, TovaStyle.normal()).getIterator(), Alignment.LEFT));
			box.add(Box.createHorizontalGlue());
			if (units != null) {
				box.add(Box.createHorizontalStrut(4));
				box.add(new Text(new AttributedString(units, TovaStyle.normal()).getIterator(), Alignment.RIGHT));
			}
			// A zero margin leaves the box without a border.
			if (bottomMargin > 0)
				box.setBorder(BorderFactory.createEmptyBorder(0, 0, bottomMargin, 0));
			return box;
		}
	}
	
	/**
	 * Maps a raw value onto a scale with mean 100 and 15 points per normative standard deviation.
	 * The z-score is mean minus value, so for other norms a higher value scores lower, while
	 * DPRIME flips the sign so a higher d prime scores higher. With mean 3, stddev 1 and d prime
	 * 4, z is -1 and the score is 115.
	 */
	private static double standardScore(Map<Norms,Map<Group,MeanVariance>> norms, Norms n, Group g, Analysis a) {
		int sign = (n == Norms.DPRIME) ? -1 : 1;
		MeanVariance norm = norms.get(n).get(g);
		double zscore = (norm.getMean()-n.getValue(a))/norm.getStddev();
		return 100.0 + sign*15*zscore;
	}
}
