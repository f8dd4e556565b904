/*
 * Builds the session block of a report from a TestInfo as a vertical stack: an optional tester
 * row, then a horizontal strip, then an optional hardware table. The strip holds the
 * session-parameter table and, when import data or errors exist, a session-information table.
 * Every table is assembled from the static header and row helpers, which share two 9-point
 * attribute maps. testMode, deviceInfo and commaList turn raw TestInfo values into cell text.
 */
package com.beldevia.reports.tova;

import com.beldevia.data.TestInfo;
import com.beldevia.reports.layout.AbstractReflowable;
import com.beldevia.reports.layout.Alignment;
import com.beldevia.reports.layout.Reflowable;
import com.beldevia.reports.layout.ReflowableBox;
import com.beldevia.reports.layout.TableWithHeaders;
import com.beldevia.reports.layout.Text;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator.Attribute;
import java.text.AttributedString;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;

/**
 * Panel of the report that gives session information.
 */
public class SessionInformationPanel extends ReflowableBox {
  private static final DateFormat dateTimeFormat = DateFormat
      .getDateTimeInstance();

  /**
   * Plain 9-point font attributes, filled once in the static block and reused for every label and
   * value cell.
   */
  private static final Map<Attribute, Object> atts = new HashMap<Attribute, Object>();
  static {
    atts.put(TextAttribute.FONT, TovaStyle.deriveFont(Font.PLAIN, 9));
  }

  private static final Map<Attribute, Object> bold = new HashMap<Attribute, Object>();
  static {
    bold.put(TextAttribute.FONT, TovaStyle.deriveFont(Font.BOLD, 9));
  }

  private static TableWithHeaders.TableRow header(String label) {
    return new TableWithHeaders.TableRow(new Text(new AttributedString(label,
        bold).getIterator(), Alignment.LEFT));
  }

  /**
   * Two-cell row of label and value; a null or empty value is replaced by a single space, so the
   * value cell always gets a non-empty string.
   */
  private static TableWithHeaders.TableRow row(String label, String value) {
    return new TableWithHeaders.TableRow(new Text(new AttributedString(label,
        atts).getIterator(), Alignment.LEFT), new Text(new AttributedString(
        (value == null) || (value.length() == 0) ? " " : value, atts)
        .getIterator(), Alignment.LEFT));
  }

  /**
   * Overload chosen when the value is a list: each message becomes its own line in a vertical box
   * using the detail style, and a null list leaves the box empty.
   */
  private static TableWithHeaders.TableRow row(String label,
      List<String> errors) {
    Box b = new ReflowableBox();
    if (errors != null) {
      for (String error: errors) {
        b.add(new Text(new AttributedString(error, TovaStyle.detail())
            .getIterator(), Alignment.LEFT));
      }
    }
    return new TableWithHeaders.TableRow(new Text(new AttributedString(label,
        atts).getIterator(), Alignment.LEFT), b);
  }

  /**
   * Reads the mode from the suffix of the device-version string, e.g. "... (PTE)" gives "PTE"; a
   * null string or any other ending yields a single space.
   */
  private static String testMode(TestInfo test) {
    String versions = test.getDeviceVersions();
    if (versions == null)
      return " ";
    else if (versions.endsWith("(EAV)"))
      return "EAV";
    else if (versions.endsWith("(PTE)"))
      return "PTE";
    else
      return " ";
  }

  // Extracts the text between "type," and the following ')' in the device versions
  private static String deviceInfo(String type, TestInfo test) {
    String versions = test.getDeviceVersions();
    if (versions == null)
      return " ";

    // E.g. for type "usbd" and versions "(usbd,2.1)", i starts at 1, moves past the five
    // characters of "usbd," to 6, and the substring up to the ')' at 9 is "2.1".
    int i = versions.indexOf(type + ',');
    if (i < 0)
      return " ";

    i += type.length() + 1;
    int j = versions.indexOf(')', i);
    return versions.substring(i, j);
  }

  /**
   * Joins values with ", ", e.g. [a, b, c] gives "a, b, c"; an empty list gives "", which row()
   * then shows as a space.
   */
  private static String commaList(List<?> values) {
    StringBuilder sb = new StringBuilder();
    for (Object o: values) {
      if (sb.length() > 0)
        sb.append(", ");
      sb.append(o.toString());
    }
    return sb.toString();
  }

  public SessionInformationPanel(TestInfo test) {
    if ((test.getTester() != null) && !test.getTester().isEmpty()) {
      this.add(new TableWithHeaders(row("Tester:", test.getTester())));
    }

    Container thirds = new AbstractReflowable(null) {
      {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
      }

      @Override
      public void setTargetWidth(int width) {
        // The first reflowable child gets a third of the width and every later one two thirds;
        // e.g. width 600 gives 200 and 400. Multiplying before dividing rounds only once, so 602
        // gives 401 rather than 400.
        boolean first = true;
        for (Component c: getComponents()) {
          if (c instanceof Reflowable) {
            if (first)
              ((Reflowable) c).setTargetWidth(width / 3);
            else
              ((Reflowable) c).setTargetWidth(2 * width / 3);
            first = false;
          }
        }
        super.setTargetWidth(width);
      }
    };

    Box b;
    b = new ReflowableBox();
    b.add(new TableWithHeaders(header("Session parameters"), row(" Format:",
        test.getFormat() + formatString(test.getFormat())), row(" ISI:", test
        .getIsi() + " ms"), row(" Stim. On Time:", test.getOnTime() + " ms"),
        row(" Stim. Off Time:", test.getOffTime() + " ms"),
        row(" Ant. Cutoff", "150 ms")));
    b.add(Box.createVerticalGlue());
    thirds.add(b);

    // The second table appears only if there is an import file, an import date or at least one
    // error; otherwise the strip holds just the parameters.
    if (test.getImportFile() != null || test.getImportDate() != null
        || (test.getErrors() != null && !test.getErrors().isEmpty())) {
      b = new ReflowableBox();
      // A missing import date is passed as a null String, so row() shows a space; the errors list
      // selects the list overload of row().
      b.add(new TableWithHeaders(header("Session information"), row(
          " Import Filename:", test.getImportFile()), row(" Import Date:",
          test.getImportDate() == null ? null : dateTimeFormat.format(test
              .getImportDate().getTime())), row(" Errors/Warnings:",
          test.getErrors())));
      b.add(Box.createVerticalGlue());
      thirds.add(b);
    }

    this.add(thirds);

    if (test.getDeviceVersions() != null
        || !test.getCalibrationTimes().isEmpty()) {
      this.add(new TableWithHeaders(header("Hardware information"), row(
          " Test mode:", testMode(test)), row(" USB device:", deviceInfo(
          "usbd", test)),
          row(" Microswitch:", deviceInfo("microswitch", test)), row(
              " Monitor calibration:", commaList(test.getCalibrationTimes()))));
    }

    this.add(Box.createVerticalGlue());
  }

  /**
   * Maps a format code to a suffix shown after the number, e.g. 1 gives "1 (standard)"; any code
   * other than 1 or 6 shows the bare number.
   */
  private static String formatString(int format) {
    switch(format) {
    case 1:
      return " (standard)";
    case 6:
      return " (short)";
    default:
      return "";
    }
  }
}
