/*
 * Builds a report page from top to bottom: an intro paragraph picked by whether the test is a
 * screening, a copyable table of per-group raw measures, the session information panel and a
 * closing bar. Each table row is an anonymous AbstractField that turns one measure of an Analysis
 * into a string; the shared base class wraps that string in a centered Text cell and builds the
 * row header. The optional norms map feeds only the D Prime standard score row, which shows N/A
 * when norms is null.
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
   * Rounds to whole milliseconds, e.g. 412.6 becomes "413".
   */
  private static NumberFormat msecFormat = new DecimalFormat("0");

  /**
   * Shows up to two decimals and drops trailing zeros, e.g. 1.5 gives "1.5" and 2.0 gives "2".
   */
  private static NumberFormat betaFormat = new DecimalFormat("0.##");

  /**
   * Shows at most one decimal, e.g. 12.34 gives "12.3" and 5.0 gives "5".
   */
  private static NumberFormat percentFormat = new DecimalFormat("0.#");

  private static String TEXT_CLINICAL =
      "This page is provided for researchers and advanced T.O.V.A. "
          + "users. It contains tabulated raw data and documents "
          + "T.O.V.A. session parameters.";
  private static String TEXT_SCREENING =
      "This page contains tabulated raw data grouped by quarter, half, and the total.";

  /**
   * Gives 100 plus 15 per standard deviation, with a value above the norm mean lowering the score;
   * D prime flips the sign so a higher d' raises it. Example: mean 2.0, stddev 0.5, d' 2.5 gives z
   * = -1, sign -1, score 115; for another measure with mean 400, stddev 50 and value 450 the score
   * is 85. The norms map must hold entries for both n and g.
   */
  private static double standardScore(Map<Norms, Map<Group, MeanVariance>> norms, Norms n,
      Group g, Analysis a) {
    int sign = (n == Norms.DPRIME) ? -1 : 1;
    MeanVariance norm = norms.get(n).get(g);
    double zscore = (norm.getMean() - n.getValue(a)) / norm.getStddev();
    return 100 + sign * 15 * zscore;
  }

  /**
   * Holds the header text, optional units and spacing for one row; subclasses only supply
   * getString, and getField wraps its result.
   */
  private static abstract class AbstractField implements QuarterTable.AnalysisField {
    private final String name;

    private final String units;

    /**
     * Pixels of empty space below the header; rows that end a group of related rows pass 6.
     */
    private final int bottomMargin;

    protected abstract String getString(Group g, Analysis a);

    public AbstractField(String name, String units) {
      this(name, units, 0);
    }

    public AbstractField(String name, String units, int bottomMargin) {
      this.name = name;
      this.units = units;
      this.bottomMargin = bottomMargin;
    }

    /**
     * Puts the name on the left, and glue pushes the units to the right edge, with a 4 pixel strut
     * so they never touch; null units leave only the name.
     */
    public Component getHeader() {
      Box box = Box.createHorizontalBox();
      box.add(new Text(new AttributedString(name, TovaStyle.normal()).getIterator(), Alignment.LEFT));
      box.add(Box.createHorizontalGlue());
      if (units != null) {
        box.add(Box.createHorizontalStrut(4));
        box.add(new Text(new AttributedString(units, TovaStyle.normal()).getIterator(), Alignment.RIGHT));
      }
      // The margin goes on the header only, so the spacing between row groups comes from the
      // header column.
      if (bottomMargin > 0) {
        box.setBorder(BorderFactory.createEmptyBorder(0, 0, bottomMargin, 0));
      }
      return box;
    }

    public Component getField(Group g, Analysis a) {
      return new Text(new AttributedString(getString(g, a), TovaStyle.normal()).getIterator(),
          Alignment.CENTER);
    }
  }

  /**
   * TabulatedData component
   * 
   * @param test TestInfo
   * @param blocks Task blocks
   * @param norms MeanVariance data to determine standardScore values, or null if unavailable
   */
  public TabulatedDataPage(TestInfo test, Map<Group, Analysis> blocks,
      final Map<Norms, Map<Group, MeanVariance>> norms) {
    // Screening tests get the shorter description; every other test gets the clinical text.
    add(new Text(new AttributedString(test.isScreening() ? TEXT_SCREENING : TEXT_CLINICAL,
        TovaStyle.detail()).getIterator(), Alignment.JUSTIFY));
    // Rows appear in array order; names indented with three spaces are sub-rows of the unindented
    // row above them.
    add(new CopyableTable(new QuarterTable(blocks, true, new QuarterTable.AnalysisField[] {

        new AbstractField("RT Variability", "ms") {
          public String getString(Group g, Analysis a) {
            return msecFormat.format(Norms.VARIABILITY.getValue(a));
          }
        },

        new AbstractField("Response Time", "ms", 6) {
          public String getString(Group g, Analysis a) {
            return msecFormat.format(Norms.RESPONSE.getValue(a));
          }
        },

        new AbstractField("Post-commission responses", "#") {
          public String getString(Group g, Analysis a) {
            return String.valueOf(a.getPostCommission().getResponseCount());
          }
        },

        new AbstractField("   Response Time", "ms") {
          public String getString(Group g, Analysis a) {
            return msecFormat.format(a.getPostCommission().getMean());
          }
        },

        new AbstractField("   Variability", "ms", 6) {
          public String getString(Group g, Analysis a) {
            return msecFormat.format(a.getPostCommission().getStddev());
          }
        },

        new AbstractField("Commission Errors", "#") {
          public String getString(Group g, Analysis a) {
            // Shown as errors over nontarget trials, e.g. "3/324".
            return new StringBuilder().append(a.getCommissionTimes().getResponseCount())
                .append("/").append(a.getNontarget()).toString();
          }
        },

        new AbstractField("   (Impulsivity)", "%") {
          public String getString(Group g, Analysis a) {
            return percentFormat.format(Norms.COMMISSION.getValue(a));
          }
        },

        new AbstractField("   Response Time", "ms", 6) {
          public String getString(Group g, Analysis a) {
            return msecFormat.format(a.getCommissionTimes().getMean());
          }
        },

        new AbstractField("Omission Errors", "#") {
          public String getString(Group g, Analysis a) {
            // Shown as misses over target trials, e.g. "2/72".
            return new StringBuilder().append(a.getOmission()).append("/").append(a.getTarget())
                .toString();
          }
        },

        new AbstractField("   (Inattention)", "%", 6) {
          public String getString(Group g, Analysis a) {
            return percentFormat.format(Norms.OMISSION.getValue(a));
          }
        },

        new AbstractField("D Prime", null) {
          public String getString(Group g, Analysis a) {
            return betaFormat.format(a.getDPrime());
          }
        },

        new AbstractField("   Standard Score", null) {
          public String getString(Group g, Analysis a) {
            // Without norms no score can be computed, so the cell reads N/A.
            if (norms == null) {
              return "N/A";
            } else {
              // The rounded score is shown only within 40 to 160; e.g. 163.4 rounds to 163 and
              // shows ">160", while 39.6 rounds to 40 and shows "40".
              int ss = (int) Math.round(standardScore(norms, Norms.DPRIME, g, a));
              if (ss < 40) {
                return "<40";
              } else if (ss > 160) {
                return ">160";
              } else {
                return Integer.toString(ss);
              }
            }
          }
        },

        new AbstractField("   Beta", null, 6) {
          public String getString(Group g, Analysis a) {
            return betaFormat.format(a.getBeta());
          }
        },

        new AbstractField("Anticipatory", "%") {
          public String getString(Group g, Analysis a) {
            // Counts anticipatory responses to both trial kinds over all trials; e.g. 4 + 2 over
            // 400 trials gives 1.5. The max with 1 keeps a block with no trials from dividing by
            // zero, giving "0".
            return percentFormat.format(100.0
                * (a.getAnticipatoryTarget() + a.getAnticipatoryNontarget()) / Math.max(a
                    .getTarget()
                    + a.getNontarget(), 1));
          }
        },

        new AbstractField("   To Nontargets", "#") {
          public String getString(Group g, Analysis a) {
            return String.valueOf(a.getAnticipatoryNontarget());
          }
        },

        new AbstractField("   To Targets", "#", 6) {
          public String getString(Group g, Analysis a) {
            return String.valueOf(a.getAnticipatoryTarget());
          }
        },

        new AbstractField("Multiple Responses", "#", 6) {
          public String getString(Group g, Analysis a) {
            return String.valueOf(a.getMultiple());
          }
        },

        new AbstractField("Total Correct", "#") {
          public String getString(Group g, Analysis a) {
            // Correct responses plus correct nonresponses over all trials, e.g. 70 + 320 over 72 +
            // 324 gives "390/396".
            return new StringBuilder().append(a.getCorrectResponse().getResponseCount()
                + a.getCorrectNonresponse()).append("/").append(a.getTarget() + a.getNontarget())
                .toString();
          }
        },

        new AbstractField("   Correct Responses", "#") {
          public String getString(Group g, Analysis a) {
            return new StringBuilder().append(a.getCorrectResponse().getResponseCount()).append("/")
                .append(a.getTarget()).toString();
          }
        },

        new AbstractField("   Correct Nonresponses", "#", 6) {
          public String getString(Group g, Analysis a) {
            return new StringBuilder().append(a.getCorrectNonresponse()).append("/")
                .append(a.getNontarget()).toString();
          }
        },

        new AbstractField("User Interrupts", "#") {
          public String getString(Group g, Analysis a) {
            return String.valueOf(a.getInterrupt());
          }
        },

        new AbstractField("Hardware errors", "#") {
          public String getString(Group g, Analysis a) {
            return String.valueOf(a.getError());
          }
        },

    })));
    // Session parameters follow the table so they are documented on the same page.
    add(new SessionInformationPanel(test));
    add(new NothingBar());
  }
}
