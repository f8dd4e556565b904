/*
 * Builds a report page from a TestInfo and an Interpretation as two stacked ReflowableBox
 * sections: a bordered summary, then a details box of headed text sections. Each section adds a
 * heading Text in the shared blue header style, then its body Texts, then a 5-pixel strut. The
 * normative comparison, the standard-score charts and the attention index block are added only
 * when the interpretation is usable. The charts take one score per quarter or half from
 * makeStandardScoreChart.
 */
package com.beldevia.reports.tova;

import com.beldevia.data.Medication;
import com.beldevia.data.Norms;
import com.beldevia.data.TestInfo;
import com.beldevia.reports.Group;
import com.beldevia.reports.Interpretation;
import com.beldevia.reports.layout.AbstractReflowable;
import com.beldevia.reports.layout.Alignment;
import com.beldevia.reports.layout.ReflowableBox;
import com.beldevia.reports.layout.Text;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.Box;
import javax.swing.JComponent;

public class SummaryPage extends ReflowableBox {

	public SummaryPage(TestInfo test, Interpretation interpretation, boolean showSEI) {
		// Copies the header attributes into a new HashMap before overriding the foreground, so the
		// map returned by TovaStyle.header() is not itself changed; every section heading below
		// reuses this map.
		Map<AttributedCharacterIterator.Attribute,Object> sectionAtts = new HashMap<AttributedCharacterIterator.Attribute,Object>(TovaStyle.header());
		sectionAtts.put(TextAttribute.FOREGROUND, TovaStyle.TOVA_BLUE);
		
		JComponent summary = new ReflowableBox();
		summary.add(new Text(new AttributedString("T.O.V.A. Interpretation", sectionAtts).getIterator(), Alignment.LEFT));
		summary.add(new Text(new AttributedString(interpretation.getSummary(), TovaStyle.normal()).getIterator(), Alignment.JUSTIFY, 6, 12));
		
		summary.setBorder(TovaStyle.getBorder());
		add(summary);		
		add(Box.createVerticalStrut(5));
		
		JComponent details = new ReflowableBox();
		
		details.add(new Text(new AttributedString("Session and Response Validity", sectionAtts).getIterator(), Alignment.LEFT));
		// Each validity note is shown as its validity's lead text directly followed by the note,
		// with no separator added here.
		for (Interpretation.ValidityNote note : interpretation.getValidityNotes())
			details.add(new Text(new AttributedString(note.validity.lead+note.note, TovaStyle.normal()).getIterator(), Alignment.JUSTIFY, 6, 12));
		details.add(Box.createVerticalStrut(5));

		// The section needs all three conditions: the caller asked for it, the test is visual, and
		// the age is at least 17.0. An auditory test or an age of 16.9 omits the whole section,
		// strut included.
		if (showSEI&&(test.isVisual()&&test.getAge() >= 17.0)) {
			details.add(new Text(new AttributedString("Symptom Exaggeration Index", sectionAtts).getIterator(), Alignment.LEFT));
			details.add(new Text(new AttributedString(interpretation.getSymptomExaggerationNote(), TovaStyle.normal()).getIterator(), Alignment.JUSTIFY, 6, 12));
			details.add(Box.createVerticalStrut(5));
		}
		
		details.add(new Text(new AttributedString("Treatment", sectionAtts).getIterator(), Alignment.LEFT));
		// An empty medication list still gets the Treatment heading, followed by the fixed text
		// None entered.
		if (!test.getMedications().isEmpty()) {
			for (Medication m: test.getMedications()) {
				String s = m.toString();
				details.add(new Text(new AttributedString(s.toString(), TovaStyle.normal()).getIterator(), Alignment.LEFT, 6, 12));
			}
		}
		else
			details.add(new Text(new AttributedString("None entered.", TovaStyle.normal()).getIterator(), Alignment.LEFT, 6, 12));
		details.add(Box.createVerticalStrut(5));

		
		if (interpretation.isUsable()) {
			
			details.add(new Text(new AttributedString("Comparison to the Normative Sample", sectionAtts).getIterator(), Alignment.LEFT));
			for (String note : interpretation.getNormNotes())
				details.add(new Text(new AttributedString(note, TovaStyle.normal()).getIterator(), Alignment.JUSTIFY, 6, 12));
			details.add(Box.createVerticalStrut(5));
			
			Set<Group> quarters;
			// Formats above 4 are charted by the two halves H1 and H2; any other format uses
			// EnumSet.range, which takes Q1 through Q4 inclusive in declaration order.
			if (test.getFormat() > 4)
				quarters = EnumSet.of(Group.H1, Group.H2);
			else
				quarters = EnumSet.range(Group.Q1, Group.Q4);
		
			// A single-row GridLayout gives each chart an equal column. The preferred height is
			// the width divided by the chart count, so 4 charts at 800 pixels wide are 200 high
			// and each cell is square. The maximum size is pinned to that, so the enclosing box
			// cannot stretch it.
			Container charts = new AbstractReflowable(new GridLayout()) {
				@Override
				public Dimension getPreferredSize() {
					Dimension d = super.getPreferredSize();
					d.height = d.width / getComponentCount();
					return d;
				}
				@Override
				public Dimension getMaximumSize() {
					return getPreferredSize();
				}
			};
			
			// Validity is recorded for every charted group, but makeStandardScoreChart drops
			// unusable groups from the scores, so validity can hold groups that have no score; the
			// TreeMap keeps groups in enum order.
			Map<Group,Boolean> validity = new TreeMap<Group,Boolean>();
			for (Group q : quarters) {
				validity.put(q, interpretation.analysis(q).isValid());
			}
			
			charts.add(makeStandardScoreChart("RT Variability", "Standard Score", Norms.VARIABILITY, interpretation, quarters, validity));
			charts.add(makeStandardScoreChart("Response Time", null, Norms.RESPONSE, interpretation, quarters, validity));
			charts.add(makeStandardScoreChart("Commission Errors", null, Norms.COMMISSION, interpretation, quarters, validity));
			charts.add(makeStandardScoreChart("Omission Errors", null, Norms.OMISSION, interpretation, quarters, validity));
			
			details.add(charts);
			details.add(Box.createVerticalStrut(5));
			
			if (test.isVisual()) {
				details.add(new Text(new AttributedString("Attention Performance Index", sectionAtts).getIterator(), Alignment.LEFT));
				StringBuilder adhdNote = new StringBuilder("The Attention Performance Index ");
				String detail = null;
				// Only NORMAL and NWNL set detail, so the cautionary note and the IndexScoreBar
				// below appear just for those two states; NA_TYPE and NA_DATA give one sentence
				// without the API value.
				switch (interpretation.getAPIState()) {
				case NORMAL:
					adhdNote.append("of ").append(TovaStyle.shortDecimal(interpretation.getAPI())).append(" is within the normal range.");
					detail = "does not rule out";
					break;
				case NWNL:
					adhdNote.append("of ").append(TovaStyle.shortDecimal(interpretation.getAPI())).append(" is in the range of individuals independently diagnosed with ADHD.");
					detail = "alone is not sufficient to establish";
					break;
				case NA_TYPE:
					adhdNote.append("is not available for the auditory T.O.V.A. test.");
					break;
				case NA_DATA:
					adhdNote.append("could not be calculated because of missing data.");
					break;
				}
				
				details.add(new Text(new AttributedString(adhdNote.toString(), TovaStyle.normal()).getIterator(), Alignment.JUSTIFY, 6, 12));
				
				if (detail != null) {
					adhdNote = new StringBuilder("Note: This finding ");
					adhdNote.append(detail);
					adhdNote.append(" a diagnosis of ADHD. ");
					adhdNote.append("The clinician needs to consider additional sources of information, ");
					adhdNote.append("such as Comparison to the Normative Sample (see above), as well as history ");
					adhdNote.append("and collateral information (such as behavior rating scales).");
					details.add(new Text(new AttributedString(adhdNote.toString(), TovaStyle.normal()).getIterator(), Alignment.JUSTIFY, 6, 12));
					
					details.add(Box.createVerticalStrut(5));
					details.add(new IndexScoreBar(interpretation));
				}
				
			}
			details.add(Box.createVerticalGlue());
		}
		
		add(details);
	}
	
	/**
	 * Builds the score map for one norm across the given groups and passes it, with the shared
	 * validity map, to TovaChartFactory; the caller gives a null label to all but the first chart.
	 */
	private Component makeStandardScoreChart(String name, String label, Norms norm, Interpretation interpretation, Set<Group> quarters, Map<Group,Boolean> validity) {
		Map<Group,Integer> scores = new TreeMap<Group,Integer>();
		for (Group q : quarters) {
			// Always exclude not-usable quarters.
			if (interpretation.analysis(q).isUsable())
				scores.put(q, interpretation.standardScore(q, norm));
		}
		return TovaChartFactory.makeStandardScoreChart(name, label, scores, validity);
	}
}
