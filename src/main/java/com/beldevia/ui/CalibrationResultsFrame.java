/*
 * Builds and immediately shows a window for a monitor calibration: a Summary tab with HTML text
 * chosen by the result, and a Details tab with timing statistics and a per-sample delay chart. The
 * constructor classifies the result as passing, out of range, or out of range but still
 * acceptable, and adds the matching buttons. Each button disposes the window and shows the parent
 * again before running any follow-up. The cancel and recalibrate actions are read only when a
 * button is pressed, and only the confirmation window's Continue anyway saves the calibration to
 * preferences.
 */
package com.beldevia.ui;

import com.beldevia.data.Prefs;
import com.beldevia.util.MonitorCalibration;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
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
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.DefaultXYItemRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Show the results of a T.O.V.A. monitor calibration.
 */
public class CalibrationResultsFrame extends TFrame
{
    /**
     * Null until onCancel is called; each Cancel button checks for null before running it.
     */
    private Runnable cancelAction = null;
    /**
     * The outer Re-calibrate button reads this at click time; the confirmation window adds its own
     * Re-calibrate button only if this is set when that window opens.
     */
    private Runnable recalibrateAction = null;
    /**
     * HTML fragments that makeSummary joins in a fixed order: intro, or the literal
     * common-problems prefix, opens an unordered list, common and bullet supply its items, and
     * moreInfo closes it, so moreInfo must follow any fragment that opens the list.
     */
    static private String warning = "<font color=red><b>Warning!</b></font><br><br>";
    static private String inaccurate = " Some monitors introduce random delays in " +
        "the display of the visual stimuli and thus are not accurate enough for use " +
        "with the T.O.V.A. test."; 
    static private String intro = inaccurate+" Some other possibilities may be:"+"<br><ul>";
    static private String bullet = "<li>";
    /**
     * Two list items, each starting with bullet, so it is only valid after a fragment that has
     * opened the list.
     */
    static private String common = bullet+"Your monitor may still be warming up. Restart the calibration, and leave " +
    	"your monitor displaying  the &quot;Push microswitch to start calibration&quot; screen for at least 2 minutes before starting the calibration routine by pressing" +
    	" the button."+bullet+"Your monitor may be too dim. Try increasing the brightness on your monitor. Note that if " +
    	"the stimuli appear too bright after this change, you can reduce the brightness of the visual stimuli in the Preferences.";
    static private String moreInfo = "</ul>"+"<br>"+"For more information and tips, please choose Help.";
    /**
     * Two decimals plus a unit suffix; for example, 12.3 becomes "12.30 ms".
     */
    static private NumberFormat ms = new DecimalFormat("0.00 ms");
    
    /**
     * Set the action to run when the calibration is canceled. Canceling will dispose
     * this window.
     * @param cancel the action to run
     */
    public void onCancel(Runnable cancel)
    {
        cancelAction = cancel;
    }
    /**
     * Set the action to run when the calibration is started again. Recalibrating will dispose
     * this window.
     * @param recalibrate the action to run
     */
    public void onRecalibrate(Runnable recalibrate)
    {
        recalibrateAction = recalibrate;
    }

    /**
     * Create and show a new CalibrationResultsFrame.
     * @param parent the component to show again when this window closes, or null
     * @param calibration the calibration results to display
     * @param type the calibration type to save accepted results under
     */
    public CalibrationResultsFrame(final Component parent, final MonitorCalibration calibration, final String type)
    {
        super("Monitor Calibration Results");
        
        // Both tabs are built from the same calibration object before any button exists.
        JTabbedPane tabs = new JTabbedPane();
        tabs.add("Summary", makeSummary(calibration));
        tabs.add("Details", makeDetails(calibration));
        add(tabs);
        
        // "acceptable" results miss the timing guidelines but may still be kept
        boolean acceptable = false;
        boolean outOfRange = false;
        // BAD_VAR and BAD_SLOPE have no break, so they set acceptable and fall through to also set
        // outOfRange. MORE_DATA, BAD_ZEROS and BAD_TIME set only outOfRange. Any other result,
        // such as GOOD, leaves both false and gets the single OK button.
        switch (calibration.getCurrentResult())
        {
        case BAD_VAR:
        case BAD_SLOPE:
            acceptable = true;
        case MORE_DATA:
        case BAD_ZEROS:
        case BAD_TIME:
            outOfRange = true;
            break;
        default:
            break;
        }
        
        JPanel buttons = new JPanel();
        // Out-of-range results get Re-calibrate, then Continue anyway only when acceptable, then
        // Cancel, added left to right in that order.
        if (outOfRange)
        {
            // Always offered: the action is read when clicked, since onRecalibrate is called only
            // after this constructor returns.
            {
                JButton b = new JButton(new AbstractAction("Re-calibrate") 
                {
                    public void actionPerformed(ActionEvent arg0) 
                    {
                        // The window is disposed and the parent restored before the follow-up
                        // runs, so recalibration starts with this window already gone.
                        dispose();
                        if (parent != null)
                        {
                            parent.setVisible(true);
                        }
                        if (recalibrateAction != null)
                        {
                            recalibrateAction.run();
                        }
                    }
                });
                b.setMnemonic(KeyEvent.VK_R);
                buttons.add(b);
            }
            if (acceptable)
            {
                // This outer button saves nothing itself; it only opens a confirmation window that
                // offers the choices again.
                JButton b = new JButton(new AbstractAction("Continue anyway") 
                {
                    public void actionPerformed(ActionEvent arg0) 
                    {
                        final TFrame confirmFrame = new TFrame("Continue?");
                        StringBuilder text = new StringBuilder("WARNING!\n\n");
                        text.append("Your monitor does not meet the T.O.V.A. timing guidelines, " +
                                "and will have an unpredictable impact on the results of " +
                                "tests done on this monitor.\n\n");
                        text.append("We STRONGLY recommend that you either try recalibrating " +
                                "this monitor, or switch to a different monitor which has " +
                                "better timing characteristics.");
                        confirmFrame.add(NarrowOptionMessage.get(text.toString()),BorderLayout.CENTER);
                        JPanel p = new JPanel();
                        // add recalibrate action to this menu
                        if (recalibrateAction != null)
                        {
                            JButton b = new JButton(new AbstractAction("Re-calibrate") 
                            {
                                public void actionPerformed(ActionEvent arg0) 
                                {
                                    confirmFrame.dispose();
                                    dispose();
                                    if (parent != null)
                                    {
                                        parent.setVisible(true);
                                    }
                                    recalibrateAction.run();
                                }
                            });
                            b.setMnemonic(KeyEvent.VK_R);
                            p.add(b);
                        }
                        // this will save the out of spec data
                        JButton b = new JButton(new AbstractAction("Continue anyway") 
                        {
                            public void actionPerformed(ActionEvent arg0) 
                            {
                                confirmFrame.dispose();
                                // Both windows are closed, and then the per-sample values from
                                // getCalibrationSeconds are stored under the type given to the
                                // constructor, even though the result missed the guidelines.
                                dispose();
                                if (parent != null)
                                {
                                    parent.setVisible(true);
                                }
                                // save the calibration data and the calibration settings
                                Prefs.getPrefs().setLastCalibration(type, calibration.getCalibrationSeconds());
                                
                            }
                        });
                        // Uses the same O mnemonic as the outer Continue anyway and the OK button.
                        b.setMnemonic(KeyEvent.VK_O);
                        p.add(b);
                        // add cancel action to this dialog
                        b = new JButton(new AbstractAction("Cancel") 
                        {
                            public void actionPerformed(ActionEvent arg0) 
                            {
                                // Cancelling from the confirmation also closes the results frame
                                // and runs cancelAction, so the caller sees the same outcome as
                                // the outer Cancel.
                                confirmFrame.dispose();
                                dispose();
                                if (parent != null)
                                {
                                    parent.setVisible(true);
                                }
                                if (cancelAction != null)
                                {
                                    cancelAction.run();
                                }
                            }
                        });
                        b.setMnemonic(KeyEvent.VK_C);
                        p.add(b);
                        confirmFrame.add(p,BorderLayout.SOUTH);
                        confirmFrame.pack();
                        // Passing null centres the confirmation on the screen rather than over
                        // this frame.
                        confirmFrame.setLocationRelativeTo(null);
                        confirmFrame.setVisible(true);
                    }
                });
                b.setMnemonic(KeyEvent.VK_O);
                buttons.add(b);
            }
            // add cancel action to this dialog
            JButton b = new JButton(new AbstractAction("Cancel") 
            {
                public void actionPerformed(ActionEvent arg0) 
                {
                    // Cancel has no confirmation step; cancelAction runs only after the window is
                    // disposed and the parent is restored.
                    dispose();
                    if (parent != null)
                    {
                        parent.setVisible(true);
                    }
                    if (cancelAction != null)
                    {
                        cancelAction.run();
                    }
                }
            });
            b.setMnemonic(KeyEvent.VK_C);
            buttons.add(b);
        }
        else
        {
            // Passing results only close the window; no preference is written by this class.
            JButton b = new JButton(new AbstractAction("OK") 
            {
                public void actionPerformed(ActionEvent arg0) 
                {
                    dispose();
                    if (parent != null)
                    {
                        parent.setVisible(true);
                    }
                }
            });
            b.setMnemonic(KeyEvent.VK_O);
            buttons.add(b);
        }
        add(buttons,BorderLayout.SOUTH);
        
        // pack sizes the frame to fit the larger tab. The frame is visible before the constructor
        // returns, which is why the action fields are read only when a button is clicked.
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }
    
    /**
     * JLabel renders the text as HTML because it starts with the html tag. BAD_SLOPE and BAD_VAR
     * share the red warning header and the common causes list, while BAD_TIME and BAD_ZEROS open
     * their own list. A result with no case here leaves only the opening tag, so the label is
     * blank.
     */
    public Component makeSummary(MonitorCalibration calibration)
    {
        StringBuilder message = new StringBuilder("<html>");
        switch (calibration.getCurrentResult())
        {
        case GOOD:
            message.append("Your monitor has been successfully calibrated.");
            break;
        case MORE_DATA:
            message.append("Calibration was interrupted too early.");
            break;
        case BAD_SLOPE:
            message.append(warning);
            message.append("Calibration results had too much drift over time.").append(intro);
            message.append(common);
            message.append(moreInfo);
            break;
        case BAD_VAR:
            message.append(warning);
            message.append("The calibration results were too variable.").append(intro);
            message.append(common);
            message.append(moreInfo);
            break;
        case BAD_TIME:
            message.append("The calibration routine can not determine if this monitor can be used. ");
            message.append("Some common problems are:<br><ul>");
            message.append(common);
            message.append(bullet).append("Your monitor may be too inaccurate to use with the T.O.V.A. ");
            message.append(inaccurate);
            message.append(moreInfo);
            break;
        case BAD_ZEROS:
            message.append("The photodiode on the T.O.V.A. Microswitch is not seeing the calibration flashes. ");
            message.append("Some common problems are:<br><ul>");
            message.append(bullet).append("You may not be holding the T.O.V.A. microswitch correctly. Make sure the ");
            message.append("photodiode window on the back of the microswitch is inside the on-screen ");
            message.append("box of the calibration screen. Make sure the back of the microswitch is ");
            message.append("actually pressed up against the front of the monitor.");
            message.append(common);
            message.append(bullet).append("There may be too much light on the monitor. Direct sunlight shining on your ");
            message.append("monitor can sometime flood the monitor. Make sure the front of your monitor ");
            message.append("does not have direct sunlight on it.");
            message.append(moreInfo);
            break;
        }
        JLabel l = new JLabel(message.toString());
        l.setBorder(BorderFactory.createEmptyBorder(20,20,20,20));
        // A fixed preferred size makes the HTML wrap within 800 pixels, and it also gives pack the
        // Summary tab's size.
        l.setPreferredSize(new Dimension(800,600));
        return l;
    }
    
    /**
     * Calibration values are multiplied by 1000 for display in milliseconds, and the maximum and
     * minimum are also shown as offsets from the mean. Example: maximum 0.015 and mean 0.012 give
     * "15.00 ms (+3.00 ms from mean)"; range is maximum minus minimum.
     */
    public Component makeDetails(MonitorCalibration calibration)
    {
        JPanel main = new JPanel(new BorderLayout());

        double maximum = 1000*calibration.getMaximumSample();
        double minimum = 1000*calibration.getMinimumSample();
        double mean = 1000*calibration.getMeanDelay();
        double conf = 1000*calibration.getMeanConfidenceInterval();
      
        // spacer box at the top
        Box northPanel = Box.createVerticalBox();
        // A 10-pixel gap above the statistics.
        northPanel.add(Box.createVerticalStrut(10));

        // get a panel to format the text in
        JPanel text = new JPanel(new BorderLayout());
        text.add(northPanel, BorderLayout.NORTH);
        
        // add the stats
        LabelledPanel stats = new LabelledPanel();
        stats.add("Outcome:", new JLabel(calibration.getCurrentResult().toString()));
        stats.add("Maximum:", new JLabel(ms.format(maximum) + " (+" + ms.format(maximum-mean) + " from mean)"));
        stats.add("Mean:", new JLabel(ms.format(mean) + " (" + ms.format(conf) + " 95% conf. int.)"));
        stats.add("Minimum:", new JLabel(ms.format(minimum) + " (-" + ms.format(mean-minimum) + " from mean)"));
        stats.add("Std dev:", new JLabel(ms.format(1000*calibration.getStandardDeviation())));
        stats.add("Range:", new JLabel(ms.format(maximum-minimum)));
        stats.add("Slope:", new JLabel(ms.format(1000*calibration.getSlope())+"/sample"));
        stats.add("# samples:", new JLabel(Integer.toString(calibration.getNGoodSamples())));
        stats.add("# outliers:", new JLabel(Integer.toString(calibration.getNOutliers())));
        stats.add("# zeros:", new JLabel(Integer.toString(calibration.getNZeros())));
        // Wrapped in a JPanel, whose default FlowLayout keeps the statistics at their preferred
        // size and centred rather than stretched across the frame.
        JPanel p = new JPanel();
        p.add(stats);
        text.add(p, BorderLayout.CENTER);
        
        // create the main panel
        main.add(text, BorderLayout.NORTH);
        // add the graph
        main.add(makeCalibrationChart(calibration.getCalibrationSeconds()), BorderLayout.CENTER);
        // The text sits in NORTH and the chart in CENTER, so the chart takes all remaining height.
        return main;
    }
    /**
     * Plots each sample against its 1-based index and converts it to milliseconds. A sample equal
     * to exactly 0.0 is added with a null y, so the line shows a gap instead of a point at 0 ms.
     * For example, [0.012, 0.0, 0.013] gives (1, about 12), (2, null), (3, about 13).
     */
    private Component makeCalibrationChart(List<Double> calibrationData)
    {
        // create the domain (sample) axis
        ValueAxis domain = new NumberAxis("Sample");
        // Integer tick units keep the sample axis to whole sample numbers.
        domain.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        // create the range (delay) axis
        ValueAxis range = new NumberAxis("Milliseconds");
        // get the data for the chart
        XYSeries data = new XYSeries("Samples");
        for (int i = 0; i < calibrationData.size(); i++)
        {
            if (calibrationData.get(i) == 0.0)
            {
                data.add(i+1,null);
            }
            else
            {
                data.add(i+1,calibrationData.get(i)*1000);
            }
        }
        XYDataset dataset = new XYSeriesCollection(data);
        // push the data and the axes into a plot
        Plot plot = new XYPlot(dataset,domain,range,new DefaultXYItemRenderer());
        // build the plot in a Swing context
        JFreeChart chart = new JFreeChart(null,null,plot,false);
        // The null title and false legend flag give a chart with neither; ChartPanel wraps it as a
        // Swing component.
        return new ChartPanel(chart);
    }

}
