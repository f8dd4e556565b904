/*
 * Builds one report page by stacking headed text blocks from the test record and its
 * interpretation, in a fixed reading order: custom subject and session fields and comments, the
 * validity sections, normative-sample notes, the Attention Comparison Index for visual tests,
 * response patterns, other notes, and a closing bar. The constructor does all the work through
 * successive add calls, so the order of those calls is the order on the page. Most sections appear
 * only when their note list is non-empty.
 */
package com.beldevia.reports.tova;

import com.beldevia.data.FieldDef;
import com.beldevia.data.Prefs;
import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestInfo;
import com.beldevia.reports.Interpretation;
import com.beldevia.reports.layout.Alignment;
import com.beldevia.reports.layout.AttributedStringBuilder;
import com.beldevia.reports.layout.ReflowableBox;
import com.beldevia.reports.layout.Text;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator.Attribute;
import java.text.AttributedString;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Box;

@SuppressWarnings("serial")
public class NotesPage extends ReflowableBox {

  public NotesPage(TestInfo test, Interpretation interp, boolean showPV) {
    // Copies the header attributes into a new map so that adding the blue foreground changes only
    // this copy; top-level section titles use it, while sub-headings use the plain header style.
    Map<Attribute, Object> sectionAtts = new HashMap<>(TovaStyle.header());
    sectionAtts.put(TextAttribute.FOREGROUND, TovaStyle.TOVA_BLUE);

    SubjectInfo subject = test.getSubject();

    // addSection drops empty results, so when none of the fields chosen in preferences has a
    // value, no line is added.
    addSection("Custom subject information",
      customFields(subject.getCustomFields(), Prefs.getPrefs().getReportSubjectFields()));
    addSection("Custom session information",
      customFields(test.getCustomFields(), Prefs.getPrefs().getReportSessionFields()));
    addSection("Session comments", test.getComments());

    // The same flag also decides whether the Performance Validity block below is added.
    String title = showPV
      ? "Test, Response, and Performance Validity"
      : "Test and Response Validity";
    add(new Text(new AttributedString(title, sectionAtts).getIterator(), Alignment.LEFT));

    // This heading is added even when there are no validity notes.
    add(new Text(new AttributedString("Test Validity", TovaStyle.header()).getIterator(),
        Alignment.LEFT, 6, 6));
    for (Interpretation.ValidityNote note : interp.getValidityNotes())
      add(new Text(new AttributedString(note.validity.lead + note.note, TovaStyle.normal())
          .getIterator(), Alignment.JUSTIFY, 6, 12));

    if (!interp.getResponseValidityNotes().isEmpty()) {
      add(new Text(new AttributedString("Response Validity", TovaStyle.header()).getIterator(),
          Alignment.LEFT, 6, 6));
      for (String note : interp.getResponseValidityNotes())
        add(new Text(new AttributedString(note, TovaStyle.normal()).getIterator(), Alignment.JUSTIFY, 6, 12));
    }

    if (showPV) {
      add(new Text(new AttributedString("Performance Validity", TovaStyle.header()).getIterator(),
          Alignment.LEFT, 6, 6));
      // Unlike the plain-string notes, this note's attributed text is built by TovaStyle.html.
      add(new Text(TovaStyle.html(interp.getPerformanceValidityNote()).getIterator(),
          Alignment.JUSTIFY, 6, 12));
    }

    if (!interp.getNormNotes().isEmpty()) {
      add(Box.createVerticalStrut(5));
      add(new Text(new AttributedString("Notes to the Comparison to the Normative Sample",
          sectionAtts).getIterator(), Alignment.LEFT));
      for (String note : interp.getNormNotes())
        add(new Text(new AttributedString(note, TovaStyle.normal()).getIterator(), Alignment.JUSTIFY, 6, 12));
    }

    if (test.isVisual()) {
      add(Box.createVerticalStrut(5));
      add(new Text(new AttributedString("Attention Comparison Index (ACI)", sectionAtts).getIterator(),
        Alignment.LEFT));
      StringBuilder adhdNote = new StringBuilder("The Attention Comparison Index ");
      // detail stays null for NA_TYPE and NA_DATA, so the follow-up note and score bar appear only
      // when an ACI value was stated.
      String detail = null;
      // A state matching no case leaves only the opening words and a null detail.
      switch (interp.getACIState()) {
        case NORMAL:
          adhdNote.append("of ").append(TovaStyle.shortDecimal(interp.getACI()));
          adhdNote.append(" is within the normal range.");
          detail = "does not rule out";
          break;
        case NWNL:
          adhdNote.append("of ").append(TovaStyle.shortDecimal(interp.getACI()));
          adhdNote.append(" is in the range of individuals independently diagnosed with ADHD.");
          detail = "alone is not sufficient to establish";
          break;
        case NA_TYPE:
          adhdNote.append("is not available for the auditory T.O.V.A. test.");
          break;
        case NA_DATA:
          adhdNote.append("could not be calculated because of missing data.");
          break;
      }
      add(new Text(new AttributedString(adhdNote.toString(), TovaStyle.normal()).getIterator(),
        Alignment.JUSTIFY, 6, 12));
      if (detail != null) {
        // For NWNL this reads "Note: This finding alone is not sufficient to establish a diagnosis
        // of ADHD." followed by the advice on other sources.
        adhdNote = new StringBuilder("Note: This finding ");
        adhdNote.append(detail);
        adhdNote.append(" a diagnosis of ADHD. ");
        adhdNote.append("The clinician needs to consider additional sources of information, ");
        adhdNote.append("such as Comparison to the Normative Sample (see above), as well as history ");
        adhdNote.append("and collateral information (such as behavior rating scales).");
        add(new Text(new AttributedString(adhdNote.toString(), TovaStyle.normal()).getIterator(),
            Alignment.JUSTIFY, 6, 12));
        add(Box.createVerticalStrut(5));
        // The bar is drawn from the same ACI value quoted in the sentence above.
        add(new IndexScoreBar(interp.getACI()));
      }
    }

    if (!interp.getPatternNotes().isEmpty()) {
      add(Box.createVerticalStrut(5));
      add(new Text(new AttributedString("Response Patterns", sectionAtts).getIterator(),
          Alignment.LEFT));
      for (String note : interp.getPatternNotes())
        add(new Text(new AttributedString(note, TovaStyle.normal()).getIterator(), Alignment.JUSTIFY, 6, 12));
    }

    if (!interp.getOtherNotes().isEmpty()) {
      add(Box.createVerticalStrut(5));
      add(new Text(new AttributedString("Other Notes", sectionAtts).getIterator(), Alignment.LEFT));
      for (String note : interp.getOtherNotes())
        add(new Text(new AttributedString(note, TovaStyle.normal()).getIterator(), Alignment.JUSTIFY, 6, 12));
    }
    // Always added last, whatever sections were shown.
    add(new NothingBar());
  }

  /**
   * Writes the title and a colon in bold, then the contents in normal style on the same line,
   * followed by a 5-unit gap; null or empty contents add nothing.
   */
  private void addSection(String title, String contents) {
    if (contents == null || contents.isEmpty())
      return;
    AttributedStringBuilder asb = new AttributedStringBuilder(TovaStyle.bold());
    asb.append(title).append(": ");
    asb.append(contents, TovaStyle.normal());
    add(new Text(asb.toAttributedString().getIterator(), Alignment.LEFT));
    add(Box.createVerticalStrut(5));
  }

  /**
   * Plain and bold 9-point font attributes, filled once by the static block below.
   */
  private static final Map<Attribute, Object> atts = new HashMap<>();
  private static final Map<Attribute, Object> bold = new HashMap<>();

  static {
    atts.put(TextAttribute.FONT, TovaStyle.deriveFont(Font.PLAIN, 9));
    bold.put(TextAttribute.FONT, TovaStyle.deriveFont(Font.BOLD, 9));
  }

  public static boolean hasNotes(TestInfo test, Interpretation interp) {
    // Neither argument is read.
    return true;
  }

  /**
   * Output order follows the preference list, not the map. For each listed name the keys are
   * scanned until the first with that name, whose value is appended. Example: fields
   * {"Age","Grade"} with only Grade mapped to "5" gives "Grade: 5"; with Age "9" also present it
   * gives "Age: 9    Grade: 5".
   */
  private static String customFields(Map<FieldDef, String> custom, String[] fields) {
    StringBuilder sb = new StringBuilder();
    for (String field: fields)
      for (FieldDef key: custom.keySet())
        if (key.getName().equals(field)) {
          appendField(sb, field, custom.get(key));
          break;
        }
    return sb.toString();
  }

  private static void appendField(StringBuilder sb, String field, String value) {
    // Fields with no value are skipped, so they add neither a label nor a separator.
    if (value == null || value.isEmpty())
      return;
    // The four-space separator goes only between entries, never before the first.
    if (sb.length() > 0)
      sb.append ("    ");
    sb.append(field).append(": ").append(value);
  }

}
