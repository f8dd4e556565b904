/*
 * Builds the summary page as a vertical stack of sections. It shows validity notes with an
 * optional caution paragraph, the interpretation summary and treatments. When the interpretation
 * is usable, it adds a row of score charts and a table of standard scores per group with its
 * legend. Section titles share one header style recoloured blue. The showPV flag changes the title
 * and decides whether the caution text can appear.
 */
package com.beldevia.reports.tova;

import com.beldevia.data.Medication;
import com.beldevia.data.Norms;
import com.beldevia.data.TestInfo;
import com.beldevia.reports.Analysis;
import com.beldevia.reports.Group;
import com.beldevia.reports.Interpretation;
import com.beldevia.reports.layout.AbstractReflowable;
import com.beldevia.reports.layout.Alignment;
import com.beldevia.reports.layout.AttributedStringBuilder;
import com.beldevia.reports.layout.CopyableTable;
import com.beldevia.reports.layout.ReflowableBox;
import com.beldevia.reports.layout.Text;
import com.beldevia.util.MeanVariance;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Box;

public class SummaryPage
    extends ReflowableBox {

  public SummaryPage(TestInfo test, Map<Group, Analysis> blocks,
      Map<Norms, Map<Group, MeanVariance>> norms, Interpretation interpretation, boolean showPV) {
    // Copying the header attributes into a new map lets the foreground change without altering the
    // map TovaStyle returns.
    Map<AttributedCharacterIterator.Attribute, Object> sectionAtts =
        new HashMap<AttributedCharacterIterator.Attribute, Object>(TovaStyle.header());
    sectionAtts.put(TextAttribute.FOREGROUND, TovaStyle.TOVA_BLUE);

    String title = showPV?"Session, Response, and Performance Validity" : "Session and Response Validity";
    add( new Text(new AttributedString(title,
        sectionAtts).getIterator(), Alignment.LEFT));

    // Each note is shown as its validity's lead text followed directly by the note text.
    for( Interpretation.ValidityNote note : interpretation.getValidityNotes() ) {
      add(new Text(new AttributedString(note.validity.lead + note.note,
          TovaStyle.normal()).getIterator(), Alignment.JUSTIFY, 6, 12));
    }

    // The caution paragraph needs both showPV and a performance validity equal to "CAUTION".
    if(showPV && interpretation.getPerformanceValidity().equals("CAUTION")){
         AttributedStringBuilder asb = new AttributedStringBuilder(TovaStyle.normal());
         asb.append("Caution: ", TovaStyle.bold());
         asb.append("This test has an unusual pattern of performance that may be the result of poor effort or malingering (faking bad).");
         asb.append(" Please confirm that this test performance is consistent with the clinical presentation and history.");
         asb.append(" See the Notes page for more information.");
         add(new Text(asb.toAttributedString().getIterator(), Alignment.JUSTIFY, 6, 12));
     }

    add( Box.createVerticalStrut(5));
    add(new Text(new AttributedString("T.O.V.A. Interpretation", sectionAtts)
        .getIterator(), Alignment.LEFT));
    add( new Text(new AttributedString(interpretation.getSummary(),
        TovaStyle.normal()).getIterator(), Alignment.JUSTIFY, 6, 12));

    // The pointer to the notes page appears only when NotesPage reports notes for this test and
    // interpretation.
    if( NotesPage.hasNotes(test, interpretation)) {
      add(new Text(new AttributedString(
                "Please see the Notes page for additional information.",
                TovaStyle.normal()).getIterator(), Alignment.JUSTIFY, 6, 12));
    }

    add( Box.createVerticalStrut(5));
    add(new Text(new AttributedString("Treatment", sectionAtts).getIterator(),
        Alignment.LEFT));
    StringBuilder sb = new StringBuilder();
    // Each medication becomes a sentence: first letter upper-cased, a period added if missing, and
    // sentences joined by single spaces; e.g. "daily dose" and "as needed." give "Daily dose. As
    // needed."
    if (!test.getMedications().isEmpty()) {
      for (Medication m: test.getMedications()) {
        if (sb.length() > 0)
          sb.append(' ');
        String sentence = m.toString();
        char c = sentence.charAt(0);
        if (Character.isLowerCase(c))
          c = Character.toUpperCase(c);
        sb.append(c).append(sentence.substring(1));
        if (!sentence.endsWith("."))
          sb.append('.');
      }
    }
    else {
      sb.append("No treatments entered.");
    }
    add(new Text(new AttributedString(sb.toString(), TovaStyle.normal())
        .getIterator(), Alignment.LEFT, 6, 12));

    add(Box.createVerticalStrut(5));
    // The normative comparison, charts and score table are added only for a usable interpretation;
    // otherwise the page ends after treatments.
    if (interpretation.isUsable()) {
      add(new Text(new AttributedString("Comparison to the Normative Sample",
          sectionAtts).getIterator(), Alignment.LEFT));

      add(new Text(
              new AttributedString("Results are reported as standard scores"
                  + " (average = 100 with a standard deviation of 15)"
                  + " and are compared to a large normative sample stratified by"
                  + " gender and age. Scores above 85 are within normal limits,"
                  + " 80-85 are borderline, and below 80 are not within normal"
                  + " limits.", TovaStyle.normal()).getIterator(), Alignment.JUSTIFY,
              6, 12));

      add(Box.createVerticalStrut(10));
      // The default GridLayout puts all charts in one row. Preferred height is the width divided
      // by the chart count, so each cell is square; e.g. 800 wide with four charts gives 200.
      // Returning the same size as maximum stops the vertical box from stretching the row.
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
      // Only this first chart gets the "Standard Score" label.
      charts.add(new TovaScoreChart("RT Variability", "Standard Score", Norms.VARIABILITY, interpretation));
      charts.add(new TovaScoreChart("Response Time", null, Norms.RESPONSE, interpretation));
      charts.add(new TovaScoreChart("Commission Errors", null, Norms.COMMISSION, interpretation));
      charts.add(new TovaScoreChart("Omission Errors", null, Norms.OMISSION, interpretation));
      add(charts);

      add(Box.createVerticalStrut(20));
      // Each StandardScoreField supplies one column, in the same order as the charts above, for
      // every group in blocks.
      add(new CopyableTable(new QuarterTable(blocks,
          new QuarterTable.AnalysisField[]{
        new StandardScoreField("RT Variability", Norms.VARIABILITY, norms),
        new StandardScoreField("Response Time", Norms.RESPONSE, norms),
        new StandardScoreField("Commission Errors", Norms.COMMISSION, norms),
        new StandardScoreField("Omission Errors", Norms.OMISSION, norms)
      })));
      add(Box.createVerticalStrut(6));
      // The legend follows the table so its border samples sit right under the cells they explain.
      add(StandardScoreField.legend());
      add(Box.createVerticalGlue());
    }
  }
}
