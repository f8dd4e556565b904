/*
 * Shows a dialog reporting how a display calibration held in a MonitorCalibration turned out, with
 * a Summary tab of HTML advice and a Details tab of statistics over a chart of the samples. The
 * constructor builds both tabs through makeSummary and makeDetails. It then picks buttons from the
 * calibration's current result: a single OK for a result with no problem flag, or Re-calibrate,
 * Continue anyway and Cancel for problem outcomes. Continue anyway opens a second confirmation
 * dialog whose own Continue anyway button stores the calibration samples in Prefs under the given
 * type. The caller's cancel and recalibrate Runnables run only after the dialogs they close are
 * disposed.
 */
package com.beldevia.ui;

import com.beldevia.data.Prefs;
import com.beldevia.util.MonitorCalibration;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.DefaultXYItemRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class CalibrationResultsDialog extends TDialog {

    /**
     * HTML fragments that makeSummary concatenates into one label. intro opens a <ul> list that
     * moreInfo closes, and common adds two <li> items, so any summary that opens a list must end
     * with moreInfo to close it.
     */
    private static String warning = "<font color=red><b>Warning!</b></font><br><br>";
    private static String inaccurate = " Some displays introduce random delays in "
            + "the display of the visual stimuli and thus are not accurate enough for use with "
            + "the T.O.V.A. test.";
    private static String intro = inaccurate + " Some other possibilities may be:<br><ul>";
    private static String bullet = "<li>";
    private static String common = bullet + "Your display may still be warming up. " +
            "Restart the calibration and leave your display displaying the &quot;Push " +
            "microswitch to start calibration&quot; screen for at least 2 minutes before " +
            "starting the calibration routine by pressing the button." + bullet + "Your display " +
            "may be too dim. Try increasing the brightness on your display. Note that if " +
            "the stimuli appear too bright after this change, you can reduce the brightness of " +
            "the visual stimuli in the Preferences.";
    private static String moreInfo = "</ul>For more information and tips, please choose Help.";
    
    /**
     * Shared formatter for millisecond values with two decimals and a literal " ms" suffix, so
     * 18.5 is shown as "18.50 ms".
     */
    private static NumberFormat ms = new DecimalFormat("0.00 ms");
    
    public CalibrationResultsDialog(Window parent, MonitorCalibration calibration, 
            String type, final Runnable cancelAction, final Runnable recalibrateAction) {
        super(parent, "Calibration Results", Dialog.ModalityType.DOCUMENT_MODAL);

        JTabbedPane tabs = new JTabbedPane();
        tabs.add("Summary", makeSummary(calibration));
        tabs.add("Details", makeDetails(calibration));
        add(tabs);                
        
        // BAD_VAR has no break, so it sets acceptable and then falls into the next cases to set
        // outOfRange as well. BAD_VAR and BAD_SLOPE get both flags; BAD_ZEROS, BAD_TIME and
        // MORE_DATA get only outOfRange and so offer no Continue anyway; any other result, such as
        // GOOD, gets neither and leads to the OK button.
        boolean acceptable = false;
        boolean outOfRange = false;
        switch (calibration.getCurrentResult()) {
        case BAD_VAR:
            acceptable = true;
        case BAD_ZEROS:
        case BAD_TIME:
        case MORE_DATA:
            outOfRange = true;
            break;
        case BAD_SLOPE:
            acceptable = true;
            outOfRange = true;
            break;
        default:
            break;
        }
        
        JPanel buttons = new JPanel();
        if (outOfRange) {
            // Re-calibrate appears only when the caller supplied an action for it; this dialog is
            // disposed first so the new calibration starts once it is closed.
            if (recalibrateAction != null) {
                 JButton b = new JButton(new AbstractAction("Re-calibrate") {
                     @Override
                     public void actionPerformed(ActionEvent e) {
                         dispose();
                         recalibrateAction.run();
                     }
                 });
                 b.setMnemonic(KeyEvent.VK_R);
                 buttons.add(b);
             }            
            // Only results that set acceptable offer to go on despite the problem, and that path
            // goes through a further confirmation.
            if (acceptable) {
                JButton b = new JButton(new AbstractAction("Continue anyway") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        
                        // Each click builds a fresh confirmation dialog owned by this results
                        // dialog, so earlier confirmations are never reused.
                        final TDialog confirmFrame = new TDialog(CalibrationResultsDialog.this,
                                "Continue?", true);

                        StringBuilder text = new StringBuilder("Warning!\n\n");
                        text.append("Invalid calibration results will directly ");
                        text.append("affect the accuracy of the T.O.V.A. test. ");
                        text.append("We strongly recommend either trying again, ");
                        text.append("or contacting T.O.V.A. technical support for ");
                        text.append("more help.\n\n");
                        text.append("You can reach T.O.V.A. technical support at ");
                        text.append("555.555.0100 (555.555.0101) or at ");
                        text.append("support@vendor.example.");
                        confirmFrame.add(NarrowOptionMessage.get(text.toString()), BorderLayout.CENTER);

                        JPanel p = new JPanel();
                        if (recalibrateAction != null) {
                            // Closes both the confirmation and the results dialog before handing
                            // control to the recalibration.
                            JButton b = new JButton(new AbstractAction("Re-calibrate") {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    confirmFrame.dispose();
                                    dispose();
                                    recalibrateAction.run();
                                }
                            });
                            b.setMnemonic(KeyEvent.VK_R);
                            p.add(b);
                        }

                        JButton b = new JButton(new AbstractAction("Continue anyway") {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                confirmFrame.dispose();
                                dispose();
                                // Saves the raw per-sample values, still in seconds, as the last
                                // calibration for this type, so the user's choice to go on is
                                // remembered.
                                Prefs.getPrefs().setLastCalibration(type, calibration.getCalibrationSeconds());
                            }
                        });
                        b.setMnemonic(KeyEvent.VK_O);
                        p.add(b);

                        // Cancel in the confirmation closes both dialogs and runs the caller's
                        // cancel action if one was given.
                        b = new JButton(new AbstractAction("Cancel") {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                confirmFrame.dispose();
                                dispose();
                                if (cancelAction != null) {
                                    cancelAction.run();
                                }
                            }
                        });
                        b.setMnemonic(KeyEvent.VK_C);
                        p.add(b);

                        confirmFrame.add(p, BorderLayout.SOUTH);
                        confirmFrame.pack();
                        confirmFrame.setLocationRelativeTo(null);
                        confirmFrame.setVisible(true);
                    }
                 });
                 b.setMnemonic(KeyEvent.VK_O);
                 buttons.add(b);
             }
            
            // Every problem outcome gets a Cancel button; cancelAction may be null, in which case
            // cancelling only closes the dialog.
            JButton b = new JButton(new AbstractAction("Cancel") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    dispose();
                    if (cancelAction != null) {
                        cancelAction.run();
                    }
                }
            });
            b.setMnemonic(KeyEvent.VK_C);
            buttons.add(b);            
        } else {
            // Results with no problem flag get just OK, made the root pane's default button so
            // Enter activates it.
            JButton b = new JButton(new DisposeAction(this, "OK"));
            b.setMnemonic(KeyEvent.VK_O);
            buttons.add(b);
            getRootPane().setDefaultButton(b);
        }
        add(buttons, BorderLayout.SOUTH);
        
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }
    
    /**
     * Picks the message text from the current result and wraps it in html tags so the JLabel
     * renders the markup. A result not covered by the switch yields a label with an empty message.
     */
    public Component makeSummary(MonitorCalibration calibration) {
        StringBuilder message = new StringBuilder("<html>");
        switch (calibration.getCurrentResult()) {
        case BAD_SLOPE: {
            message.append(warning);
            message.append("Calibration results had too much drift over time.").append(intro);
            message.append(common);
            message.append(moreInfo);
            break;
        }
        case BAD_VAR: {
            message.append(warning);
            message.append("The calibration results were too variable.").append(intro);
            message.append(common);
            message.append(moreInfo);
            break;
        }
        // BAD_TIME opens its own list and adds the inaccuracy text as a further item after the
        // common items; inaccurate begins with a space, so it follows straight on.
        case BAD_TIME: {
            message.append("The calibration routine can not determine if this display " +
                    "can be used. ");
            message.append("Some common problems are:<br><ul>");
            message.append(common);
            message.append(bullet).append("Your display may be too inaccurate to use with " +
                    "the T.O.V.A. ").append(inaccurate);
            message.append(moreInfo);
            break;
        }
        // BAD_ZEROS leads with a microswitch placement item and ends with a lighting item, with
        // the common items in between.
        case BAD_ZEROS: {
            message.append("The photodiode on the T.O.V.A. microswitch is not seeing " +
                    "the calibration flashes. ");
            message.append("Some common problems are:<br><ul>");
            message.append(bullet).append("You may not be holding the T.O.V.A. microswitch " +
                    "correctly. Make sure the ");
            message.append("photodiode window on the back of the microswitch is inside " +
                    "the on-screen ");
            message.append("box of the calibration screen. Make sure the back of the " +
                    "microswitch is ");
            message.append("actually pressed up against the front of the display.");
            message.append(common);
            message.append(bullet).append("There may be too much light on the display. " +
                    "Direct sunlight shining on your ");
            message.append("display can sometime flood the display. Make sure the front " +
                    "of your display ");
            message.append("does not have direct sunlight on it.");            
            message.append(moreInfo);
            break;
        }
        case GOOD: {
            message.append("Your display has been successfully calibrated.");
            break;
        }
        // GOOD and MORE_DATA show a single sentence without the warning header or advice list.
        case MORE_DATA: {
            message.append("Calibration was interrupted too early.");
            break;
        }
        default:
            break;
        }
        
        JLabel l = new JLabel(message.toString());
        l.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        // The fixed 800 by 600 preferred size sets how large the dialog becomes when pack runs,
        // and the HTML text wraps within that width.
        l.setPreferredSize(new Dimension(800, 600));
        return l;
    }
    
    /**
     * Converts the calibration statistics from seconds to milliseconds, lists them in a
     * LabelledPanel above a chart of the samples, and returns the whole panel. It is static and
     * shares only the ms formatter.
     */
    public static Component makeDetails(MonitorCalibration calibration) {
        JPanel main = new JPanel(new BorderLayout());
        
        // Statistics come in seconds, so each is scaled by 1000; a maximum of 0.0200 s becomes
        // 20.00 ms.
        double maximum = 1000d * calibration.getMaximumSample();
        double minimum = 1000d * calibration.getMinimumSample();
        double mean = 1000d * calibration.getMeanDelay();
        double conf = 1000d * calibration.getMeanConfidenceInterval();
        
        // northPanel holds only a 10 pixel strut, which leaves a gap above the statistics.
        Box northPanel = Box.createVerticalBox();

        northPanel.add(Box.createVerticalStrut(10));
        
        JPanel text = new JPanel(new BorderLayout());       
        text.add(northPanel, BorderLayout.NORTH);
        
        LabelledPanel stats = new LabelledPanel();
        stats.add("Outcome:", new JLabel(calibration.getCurrentResult().toString()));
        // Offsets are computed in milliseconds and shown with explicit signs; with a maximum of
        // 20.00 and a mean of 18.50 this reads "20.00 ms (+1.50 ms from mean)".
        stats.add("Maximum:", new JLabel(ms.format(maximum) + " (+" + ms.format(maximum - mean) + " from mean)"));
        stats.add("Mean:", new JLabel(ms.format(mean) + " (" + ms.format(conf) + " 95% conf. int.)"));
        stats.add("Minimum:", new JLabel(ms.format(minimum) + " (-" + ms.format(mean - minimum) + " from mean)"));
        stats.add("Std dev:", new JLabel(ms.format(calibration.getStandardDeviation() * 1000d)));
        stats.add("Range:", new JLabel(ms.format(maximum-minimum)));
        stats.add("Slope:", new JLabel(ms.format(calibration.getSlope() * 1000d) + "/sample"));
        stats.add("# samples:", new JLabel(Integer.toString(calibration.getNGoodSamples())));
        stats.add("# outliers:", new JLabel(Integer.toString(calibration.getNOutliers())));
        stats.add("# zeros:", new JLabel(Integer.toString(calibration.getNZeros())));
        // A default FlowLayout panel keeps the statistics at their preferred size and centred
        // instead of stretched across the width.
        JPanel p = new JPanel();
        p.add(stats);
        text.add(p, BorderLayout.CENTER);

        main.add(text, BorderLayout.NORTH);
        
        // The chart goes in the centre so it takes all space left below the statistics.
        main.add(makeCalibrationChart(calibration.getCalibrationSeconds()),
                BorderLayout.CENTER);
        
        return main;
    }

    /**
     * Plots each sample against its 1-based index in milliseconds, on an axis with integer ticks.
     */
    private static Component makeCalibrationChart(List<Double> calibrationData) {
        // domain is sample #
        ValueAxis domain = new NumberAxis("Sample");
        domain.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        
        ValueAxis range = new NumberAxis("Milliseconds");

        // zero samples are left as gaps in the chart
        XYSeries data = new XYSeries("Samples");
        // Zero values get a null y so the renderer leaves a gap; for samples 0.016, 0.0 and 0.017
        // the points are (1, 16.0), (2, none) and (3, 17.0).
        for (int i = 0; i < calibrationData.size(); i++) {
            if (calibrationData.get(i).doubleValue() == 0d) {
                data.add(i+1, null);
            } else {
                data.add(i+1, calibrationData.get(i).doubleValue() * 1000d);
            }
        }
        XYDataset dataset = new XYSeriesCollection(data);

        XYPlot plot = new XYPlot(dataset, domain, range, new DefaultXYItemRenderer());
        
        // Builds the chart with no title, the default title font and no legend, since there is
        // only one series.
        JFreeChart chart = new JFreeChart(null, null, plot, false);
        
        return new ChartPanel(chart);
    }
    
}
