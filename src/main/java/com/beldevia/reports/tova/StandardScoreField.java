/*
 * Supplies one column of a quarter table. Each cell converts a group's analysis value into a
 * standard score against that group's norm mean and deviation. Abnormal scores are then marked
 * with a dashed box and borderline ones with a dotted underline. legend() draws samples of these
 * styles. Both border classes and the plain empty border reserve the same insets, so cells line up
 * whatever their marking.
 */
package com.beldevia.reports.tova;

import com.beldevia.data.Norms;
import com.beldevia.reports.Analysis;
import com.beldevia.reports.Group;
import com.beldevia.reports.Interpretation;
import com.beldevia.reports.layout.Alignment;
import com.beldevia.reports.layout.Text;
import com.beldevia.util.MeanVariance;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.text.AttributedString;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.border.AbstractBorder;

class StandardScoreField implements QuarterTable.AnalysisField {
  private final String header;
  private final Map<Group, MeanVariance> norms;
  private final Norms norm;

  public StandardScoreField(String header, Norms norm,
      Map<Norms, Map<Group, MeanVariance>> norms) {
    this.header = header;
    // Keeps only the per-group norms for this measure; getField looks groups up in this map.
    this.norms = norms.get(norm);
    this.norm = norm;
  }

  @Override
  public Component getHeader() {
    return new Text(
        new AttributedString(header, TovaStyle.rowHeader()).getIterator(),
        Alignment.LEFT);
  }

  @Override
  public Component getField(Group group, Analysis a) {
    MeanVariance mv = norms.get(group);
    // The value is subtracted from the mean, so values above the mean give a negative z-score and
    // a lower standard score. E.g. mean 400, value 350, deviation 50 gives z 1.0 and 100 + 15 ×
    // 1.0 = 115.
    double zscore = (mv.getMean() - norm.getValue(a)) / mv.getStddev();
    int d = (int) Math.round(100.0 + 15.0 * zscore);
    String v;
    // Scores outside 40 to 160 are shown as bounds, e.g. 32 prints "<40".
    if (d < 40)
      v = "<40";
    else if (d > 160)
      v = ">160";
    else
      v = String.valueOf(d);
    JComponent c = new Text(new AttributedString(v, TovaStyle.normal())
        .getIterator(), Alignment.RIGHT);
    // The abnormal check runs first, so a z-score meeting both checks gets the dashed box.
    if (Interpretation.isAbnormal(zscore)) {
      c.setBorder(new DashedBorder());
    }
    else if (Interpretation.isBorderline(zscore)) {
      c.setBorder(new UnderlineBorder());
    }
    else {
      c.setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
    }
    // Glue on both sides centres the bordered text in its cell.
    JComponent b = Box.createHorizontalBox();
    b.add(Box.createHorizontalGlue());
    b.add(c);
    b.add(Box.createHorizontalGlue());
    return b;
  }

  public static Component legend() {

    Box legend = Box.createHorizontalBox();
    // The 110-pixel left inset shifts the legend right, and glue between the three samples spreads
    // them across the remaining width.
    legend.setBorder(BorderFactory.createEmptyBorder(0, 110, 0, 0));
    JComponent c;

    c = new Text(new AttributedString("Invalid segment",
        TovaStyle.normal()).getIterator(), Alignment.LEFT);
    c.setBackground(Color.LIGHT_GRAY);
    legend.add(c);

    legend.add(Box.createHorizontalGlue());

    c = new Text(new AttributedString("Borderline", TovaStyle.normal())
        .getIterator(), Alignment.CENTER);
    c.setBorder(new UnderlineBorder());
    legend.add(c);

    legend.add(Box.createHorizontalGlue());

    c = new Text(new AttributedString(
        "Not within normal limits", TovaStyle.normal())
        .getIterator(), Alignment.RIGHT);
    c.setBorder(new DashedBorder());
    legend.add(c);

    return legend;
  }

  private static class UnderlineBorder extends AbstractBorder {
    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
      if (insets == null)
        insets = new Insets(0, 0, 0, 0);
      insets.set(1, 2, 1, 2);
      return insets;
    }

    @Override
    public void paintBorder(Component comp, Graphics g, int x, int y, int w,
        int h) {
      Graphics2D gg = (Graphics2D) g;
      gg.setColor(Color.GRAY);
      // Dash array {1} draws alternating one-unit dashes and gaps, giving a dotted line along the
      // bottom pixel row.
      gg.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT,
          BasicStroke.JOIN_BEVEL, 0, new float[] { 1 }, 0));
      gg.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
    }
  }

  private static class DashedBorder extends AbstractBorder {
    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
      if (insets == null)
        insets = new Insets(0, 0, 0, 0);
      insets.set(1, 2, 1, 2);
      return insets;
    }

    @Override
    public void paintBorder(Component comp, Graphics g, int x, int y, int w,
        int h) {
      Graphics2D gg = (Graphics2D) g;
      gg.setColor(Color.GRAY);
      gg.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT,
          BasicStroke.JOIN_BEVEL, 0, new float[] { 1 }, 0));
      // Width and height minus one keep the rectangle inside the component's bounds.
      gg.drawRect(x, y, w - 1, h - 1);
    }
  }
}
