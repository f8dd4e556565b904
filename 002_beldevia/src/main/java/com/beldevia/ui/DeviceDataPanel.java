package com.beldevia.ui;

import com.beldevia.data.Prefs;
import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBDBadFirmwareException;
import com.beldevia.usbd.USBDCommand;
import com.beldevia.usbd.USBDDeviceMissingException;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

import javax.swing.JLabel;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/**
 * Show USB device information.  Exceptions thrown while talking to the device
 * are shown as text in the panel.
 */
public abstract class DeviceDataPanel extends LabelledPanel implements USBDCommand {
	// While non-negative, the preferred height is this number of rows
	private int anticipatedRows;
	/**
	 * Holds one "label + value" line for every info call since the last refresh.
	 */
	private String text = "";

	protected DeviceDataPanel(int anticipatedRows) {
		this.anticipatedRows = anticipatedRows;
		// Any label added or removed schedules a relayout and repaint, so labels posted from
		// invokeLater appear without further calls.
		addContainerListener(new ContainerListener() {
			@Override
			public void componentRemoved(ContainerEvent e) {
				updated();
			}
			@Override
			public void componentAdded(ContainerEvent e) {
				updated();
			}
		});
		refresh();
	}

	// Marks the panel for relayout and repaint after its contents change.
	private void updated() {
		RepaintManager manager = RepaintManager.currentManager(this);
		manager.addInvalidComponent(this);
		manager.addDirtyRegion(this, 0, 0, getWidth(), getHeight());
	}

	@Override
	public Dimension getPreferredSize() {
		// Once the follow-up command in refresh sets this to -1, the panel sizes to its actual
		// labels.
		if (anticipatedRows < 0) {
			return super.getPreferredSize();
		}
		Insets insets = getInsets();
		// Width of a sample label, height of one label per anticipated row
		Dimension labelSize = new JLabel(
				"This is our test label to help us anticipate the dialog size.XXXXXXXXXXXXX")
				.getPreferredSize();
		// With 5 anticipated rows, the height is 5 × the sample label's height plus the top and
		// bottom insets.
		return new Dimension((int) labelSize.getWidth()
				+ insets.left + insets.right,
				(int) labelSize.getHeight() * anticipatedRows + insets.top + insets.bottom);
	}

	public final void refresh() {
		text = "";
		// Posted before this panel's command is queued, so the clearing runs ahead of any labels
		// that run later posts through invokeLater.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				removeAll();
				setDetected(false);
			}
		});
		USBD.queue(new USBD.ExceptionHandler() {
			public void lostConnection(Exception e) {
				removeAll();
				setDetected(false);
				// A missing device also shows the last serial number and report type kept in
				// preferences. Unknown errors also open an error dialog.
				if (e instanceof USBDDeviceMissingException) {
					info(" ", e.getMessage());
					info("Last serial number:", Prefs.getPrefs().getLastSerialNumber());
					info("Last report type:", Prefs.getPrefs().getLastReportType());
				}
				else if (e instanceof USBDBadFirmwareException) {
					info(" ", e.getMessage());
				}
				else {
					new ErrorDialog(e, "");
					info(" ", "Failed to reach USB device.");
				}
			}
		}, this);
		USBD.queue(USBD.IGNORE_EXCEPTIONS, new USBDCommand() {
			// Queued after this panel's command; from then on the preferred size follows the contents
			public void run(USBD usbd) {
				anticipatedRows = -1;
			}
		});
	}

	protected void setDetected() {
		SwingUtilities.invokeLater(
			new Runnable() {
				public void run() {
					setDetected(true);
				}
			}
		);
	}

	/**
	 * Hook with an empty default.
	 */
	protected void setDetected(boolean v) {
	}

	/**
	 * value must be non-null, because its toString is used both for text and for the label.
	 */
	protected void info(String label, final Object value) {
		// text is updated on the calling thread. The label is added later on the event thread.
		text += label + value.toString() + "\n";
		final String showLabel = label;
		SwingUtilities.invokeLater(
			new Runnable() {
				public void run() {
					add(showLabel, new JLabel(value.toString()));
				}
			}
		);
	}
	
	public String getText() {
		return text;
	}
}
