/*
 * Lays out four score charts in a two-by-two grid filled row by row: variability and response time
 * on top, commission and omission errors below. Only the left-hand charts receive the "Standard
 * Score" label.
 */
package com.beldevia.reports.tova;

import com.beldevia.data.Norms;
import com.beldevia.data.TestInfo;
import com.beldevia.reports.Interpretation;
import com.beldevia.reports.layout.ReflowableBox;

import java.awt.Container;
import java.awt.GridLayout;

import javax.swing.JPanel;

public class StandardScoreGraphsPage extends ReflowableBox {

  public StandardScoreGraphsPage(TestInfo test, Interpretation interpretation) {
    Container charts = new JPanel(new GridLayout(2, 2));
    charts.add(new TovaScoreChart("RT Variability", "Standard Score",
        Norms.VARIABILITY, interpretation));
    charts.add(new TovaScoreChart("Response Time", null, Norms.RESPONSE,
        interpretation));
    charts.add(new TovaScoreChart("Commission Errors", "Standard Score",
        Norms.COMMISSION, interpretation));
    charts.add(new TovaScoreChart("Omission Errors", null, Norms.OMISSION,
        interpretation));
    this.add(charts);
  }
}
