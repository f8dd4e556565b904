/*
 * Presents the outcome of a monitor calibration run in a document-modal dialog with two tabs: an
 * HTML summary with advice for the specific outcome, and a details panel with statistics and a
 * per-sample chart. The constructor reads the calibration's current result to choose the window
 * title, the button set and whether results are saved. A GOOD result with a non-null type is
 * written to SystemPrefs at once. Failed outcomes get buttons that dispose the dialog before
 * running the caller-supplied recalibrate or cancel runnables. The constructor lays out, packs,
 * centers and shows the dialog itself.
 */
package com.beldevia.ui;

import com.beldevia.data.SystemPrefs;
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
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.DefaultXYItemRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class CalibrationResultsDialog extends TDialog {

	/**
	 * Heading fragment that only the BAD_SLOPE and BAD_VAR summaries prepend.
	 */
	private static String warning =
		"<font color=red><b>Warning: Calibration failed!</b></font><br><br>";
	private static String inaccurate =
		" Some displays introduce random delays in the display of the visual stimuli "
		+ "and thus are not accurate enough for use with the T.O.V.A. test.";
	/**
	 * The list fragments are order-dependent: intro opens a ul, common adds list items, and
	 * moreInfo closes the ul. They must be appended in that sequence to form one list.
	 */
	private static String intro = inaccurate + " Some other possibilities may be:<br><ul>";
	private static String bullet = "<li>";
	/**
	 * The two items here are shared by the BAD_SLOPE, BAD_VAR, BAD_TIME and BAD_ZEROS summaries.
	 */
	private static String common = bullet + "Your display may still be warming up. Restart the calibration and leave "
		+ "your display showing the &quot;Place microswitch in box and press button&quot; screen "
		+ "for at least two minutes before starting the calibration routine."
		+ bullet + "Your display may be too dim. Try increasing the brightness on your display. "
		+ "Note that if the screen appears too bright after this change, you can reduce "
		+ "the brightness again after calibrating.";
	private static String moreInfo =
		"</ul>For more information and tips, please choose 'Help'.";

	/**
	 * Shared by all instances; formats millisecond values to two decimals with a unit, e.g.
	 * 16.6667 becomes "16.67 ms".
	 */
	private static NumberFormat ms = new DecimalFormat("0.00 ms");

	/**
	 * 'calibration' must be the most recent result of the MonitorCalibration routine.
	 * If 'type' is non-null, and the calibration passed, this will save the
	 * calibration results.
	 * If the calibration failed (but is acceptable), and both 'type' and 'cancelAction'
	 * are non-null, a "Continue anyway" button lets the user save the results regardless.
	 */
	public CalibrationResultsDialog(Window parent, MonitorCalibration calibration,
								    String type, Runnable cancelAction, Runnable recalibrateAction) {
		// The failure title stays unless the result is GOOD.
		super(parent, "Calibration Failed", Dialog.ModalityType.DOCUMENT_MODAL);

		JTabbedPane tabs = new JTabbedPane();
		tabs.add("Summary", makeSummary(calibration));
		tabs.add("Details", makeDetails(calibration));
		add(tabs);

		// acceptable means the user may still save via "Continue anyway". outOfRange means the
		// failure button set is shown instead of a single OK.
		boolean acceptable = false;
		boolean outOfRange = false;
		// BAD_SLOPE sets acceptable and then falls through so outOfRange is also set. MORE_DATA or
		// BAD_ZEROS set only outOfRange. A result matched by no case leaves both false and gets
		// the OK button, like GOOD.
		switch (calibration.getCurrentResult()) {
		case GOOD:
			setTitle("Calibration Succeeded");
			// Saving happens before the dialog is shown, so closing it cannot undo the save.
			if (type != null)
				SystemPrefs.get().setCalibration(type, calibration.getCalibrationSeconds());
			break;
		case BAD_SLOPE:
		case BAD_VAR:
		case BAD_TIME:
			acceptable = true;
			// fall through
		case MORE_DATA:
		case BAD_ZEROS:
			outOfRange = true;
		}

		JPanel buttons = new JPanel();
		if (outOfRange) {
			// Each action disposes this dialog before running the callback, so the next
			// calibration step does not open over a stale result.
			if (recalibrateAction != null) {
				JButton b = new JButton(new AbstractAction("Re-calibrate") {
					public void actionPerformed(ActionEvent e) {
						dispose();
						recalibrateAction.run();
					}
				});
				b.setMnemonic(KeyEvent.VK_R);
				buttons.add(b);
			}
			// The override is offered only when the failure is one of the acceptable kinds and the
			// caller can both save (type) and abandon (cancelAction).
			if (acceptable && type != null && cancelAction != null) {
				JButton b = new JButton(new AbstractAction("Continue anyway") {
					public void actionPerformed(ActionEvent e) {
						// A second modal dialog owned by this one asks for confirmation before
						// saving a failed calibration.
						TDialog confirmFrame = new TDialog(CalibrationResultsDialog.this,
								"Continue?", true);
						StringBuilder text = new StringBuilder();
						text.append("Warning!\n\n");
						text.append("Invalid calibration results will directly ");
						text.append("affect the accuracy of the T.O.V.A. test. ");
						text.append("We strongly recommend either trying again ");
						text.append("or contacting T.O.V.A. technical support for ");
						text.append("more help.\n\n");
						text.append("You can reach T.O.V.A. technical support at ");
						text.append("800.555.0100 (555.555.0101) or at ");
						text.append("support@vendor.example.");
						confirmFrame.add(NarrowOptionMessage.get(text.toString()),
								BorderLayout.CENTER);
						JPanel p = new JPanel();
						if (recalibrateAction != null) {
							JButton b = new JButton(new AbstractAction("Re-calibrate") {
								public void actionPerformed(ActionEvent e) {
									// Both dialogs are disposed so neither remains open when
									// recalibration starts.
									confirmFrame.dispose();
									dispose();
									recalibrateAction.run();
								}
							});
							b.setMnemonic(KeyEvent.VK_R);
							p.add(b);
						}
						JButton b = new JButton(new AbstractAction("Continue anyway") {
							public void actionPerformed(ActionEvent e) {
								confirmFrame.dispose();
								dispose();
								// Stores the same calibration seconds that the GOOD path would
								// have saved.
								SystemPrefs.get().setCalibration(type,
										calibration.getCalibrationSeconds());
							}
						});
						b.setMnemonic(KeyEvent.VK_O);
						p.add(b);
						b = new JButton(new AbstractAction("Cancel") {
							public void actionPerformed(ActionEvent e) {
								confirmFrame.dispose();
								dispose();
								// cancelAction is non-null here because the enclosing button
								// exists only when it is.
								cancelAction.run();
							}
						});
						b.setMnemonic(KeyEvent.VK_C);
						p.add(b);
						confirmFrame.add(p, BorderLayout.SOUTH);
						confirmFrame.pack();
						// A null argument centers the confirmation on the screen rather than on
						// this dialog.
						confirmFrame.setLocationRelativeTo(null);
						confirmFrame.setVisible(true);
					}
				});
				b.setMnemonic(KeyEvent.VK_O);
				buttons.add(b);
			}
			String title;
			// Without a cancel callback the button only closes the dialog, so it is labelled
			// "Close".
			if (cancelAction == null)
				title = "Close";
			else
				title = "Cancel";
			JButton b = new JButton(new AbstractAction(title) {
				public void actionPerformed(ActionEvent e) {
					dispose();
					if (cancelAction != null)
						cancelAction.run();
				}
			});
			b.setMnemonic(KeyEvent.VK_C);
			buttons.add(b);
		} else {
			// Reached for GOOD or an unmatched result. Making OK the default button lets Enter
			// close the dialog.
			JButton b = new JButton(new DisposeAction(this, "OK"));
			b.setMnemonic(KeyEvent.VK_O);
			buttons.add(b);
			getRootPane().setDefaultButton(b);
		}
		add(buttons, BorderLayout.SOUTH);

		// Packing before centering gives setLocationRelativeTo the final size to center.
		pack();

		setLocationRelativeTo(null);
		setVisible(true);
	}

	/**
	 * Builds one HTML label whose text depends only on the current result. Failure cases reuse the
	 * static fragments, and a result matched by no case yields an empty html body.
	 */
	public Component makeSummary(MonitorCalibration calibration) {
		StringBuilder message = new StringBuilder("<html>");
		switch (calibration.getCurrentResult()) {
		case MORE_DATA:
			message.append("<b>Calibration failed.</b><br><br>");
			message.append("Calibration was interrupted. You must calibrate again.");
			break;
		case BAD_SLOPE:
			message.append(warning);
			message.append("Calibration results had too much drift over time.")
				.append(intro);
			message.append(common);
			message.append(moreInfo);
			break;
		case BAD_VAR:
			message.append(warning);
			message.append("The calibration results were too variable.")
				.append(intro);
			message.append(common);
			message.append(moreInfo);
			break;
		case BAD_TIME:
			message.append("<b>Calibration failed.</b><br><br>");
			message.append("The calibration routine cannot determine if this display can be used. ");
			message.append("Some common problems are:<br><ul>");
			message.append(common);
			message.append(bullet).append("Your display may be too inaccurate to use with the T.O.V.A. ");
			message.append(inaccurate);
			message.append(moreInfo);
			break;
		case BAD_ZEROS:
			message.append("<b>Calibration failed.</b><br><br>");
			message.append("The photodiode on the T.O.V.A. microswitch is not seeing the calibration flashes. ");
			message.append("Some common problems are:<br><ul>");
			message.append(bullet).append("You may not be holding the T.O.V.A. microswitch correctly. Make sure the ");
			message.append("photodiode window on the back of the microswitch is inside the on-screen ");
			message.append("box of the calibration screen. Make sure the back of the microswitch is ");
			message.append("actually pressed up against the front of the display.");
			message.append(common);
			message.append(bullet).append("There may be too much light on the display. Direct sunlight shining on ");
			message.append("your display can sometimes flood the display. Make sure the front of your display ");
			message.append("does not have direct sunlight on it.");
			message.append(moreInfo);
			break;
		case GOOD:
			message.append("<b>Calibration succeeded.</b><br><br>");
			message.append("Your display has been successfully calibrated.");
			break;
		default:
			break;
		}
		JLabel l = new JLabel(message.toString());
		l.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		// The fixed 800x600 preferred size sets the label's requested size regardless of text
		// length.
		l.setPreferredSize(new Dimension(800, 600));
		return l;
	}

	/**
	 * The calibration getters return seconds, and each is scaled by 1000 to milliseconds. For
	 * example, a maximum of 0.0212 s and a mean of 0.0185 s show as "21.20 ms (+2.70 ms from
	 * mean)".
	 */
	public static Component makeDetails(MonitorCalibration calibration) {
		JPanel main = new JPanel(new BorderLayout());

		double maximum = 1000 * calibration.getMaximumSample();
		double minimum = 1000 * calibration.getMinimumSample();
		double mean = 1000 * calibration.getMeanDelay();
		double conf = 1000 * calibration.getMeanConfidenceInterval();

		// At this point the box holds only a 10-pixel strut, which serves as top spacing above the
		// statistics.
		Box northPanel = Box.createVerticalBox();
		northPanel.add(Box.createVerticalStrut(10));
		JPanel text = new JPanel(new BorderLayout());
		text.add(northPanel, BorderLayout.NORTH);
		{
			LabelledPanel stats = new LabelledPanel();

			// The outcome label shows the result's toString, not the summary wording.
			stats.add("Outcome:", new JLabel(calibration.getCurrentResult().toString()));
			stats.add("Maximum:", new JLabel(ms.format(maximum) + " (+"
											 + ms.format(maximum - mean)
											 + " from mean)"));
			stats.add("Mean:", new JLabel(ms.format(mean) + " ("
										  + ms.format(conf)
										  + " 95% conf. int.)"));
			stats.add("Minimum:", new JLabel(ms.format(minimum) + " (-"
											+ ms.format(mean - minimum)
											+ " from mean)"));
			stats.add("Std dev:", new JLabel(ms.format(calibration.getStandardDeviation() * 1000)));
			stats.add("Range:", new JLabel(ms.format(maximum - minimum)));
			// Slope is scaled to milliseconds per sample like the other values.
			stats.add("Slope:", new JLabel(ms.format(calibration.getSlope() * 1000) + "/sample"));
			stats.add("# samples:", new JLabel(Integer.toString(calibration.getNGoodSamples())));
			stats.add("# outliers:", new JLabel(Integer.toString(calibration.getNOutliers())));
			stats.add("# zeros:", new JLabel(Integer.toString(calibration.getNZeros())));
			// Wrapping the stats in a FlowLayout panel keeps them at preferred size, centered
			// instead of stretched.
			JPanel p = new JPanel();
			p.add(stats);
			text.add(p, BorderLayout.CENTER);
		}
		main.add(text, BorderLayout.NORTH);
		// The chart takes the raw per-sample seconds; the conversion to milliseconds happens
		// inside makeCalibrationChart.
		main.add(makeCalibrationChart(calibration.getCalibrationSeconds()),
				 BorderLayout.CENTER);

		return main;
	}

	/**
	 * Plots each sample against its 1-based index in milliseconds. For example, [0.017, 0, 0.018]
	 * becomes points (1, 17), (2, null), (3, 18), so the line breaks at sample 2.
	 */
	private static Component makeCalibrationChart(List<Double> calibrationData) {
	ValueAxis domain = new NumberAxis("Sample");
	((NumberAxis) domain).setStandardTickUnits(NumberAxis.createIntegerTickUnits());
	ValueAxis range = new NumberAxis("Milliseconds");
	XYSeries data = new XYSeries("Samples");
	for (int i = 0; i < calibrationData.size(); ++i) {
		// zero samples are plotted as gaps
		if (calibrationData.get(i) == 0)
			data.add(i + 1, null);
		else
			data.add(i + 1, calibrationData.get(i) * 1000);
	}
	XYDataset dataset = new XYSeriesCollection(data);
	Plot plot = new XYPlot(dataset, domain, range, new DefaultXYItemRenderer());
	// The chart has no title and no legend, since the single series needs no key.
	JFreeChart chart = new JFreeChart(null, null, plot, false);

	return new ChartPanel(chart);
    }
}
