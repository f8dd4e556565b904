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
 * A Panel that uses a thread to the USB device, and displays device info in labels.
 */
public abstract class DeviceDataPanel extends LabelledPanel implements USBDCommand {
	
	/**
	 * How many rows to anticipate; a negative value signals that we have gotten past
	 * the threading part.
	 */
	private int anticipatedRows;

	/**
	 * Create a new Panel that gets device info. The anticipated size is used only
	 * for a short period while attempting to reach the device.
	 * @param rows anticipated row count, a negative value signals that we've got past 
	 * reaching the device.
	 */
	protected DeviceDataPanel(int rows) {
		// Must be set before refresh() is queued, because getPreferredSize() reads it during the
		// first layout, while the device is still being reached.
		this.anticipatedRows = rows;
		this.addContainerListener(new ContainerListener() {
			public void componentRemoved(ContainerEvent e) {
				updated();
			}
			public void componentAdded(ContainerEvent e) {
				updated();
			}
		});
		
		// Clears the panel on the event thread, then queues this panel's run(USBD) and the command
		// that drops the anticipated size.
		refresh();
	}
	
	/**
	 * Called after the container has changed, so that the dialog will
	 * properly grow/shrink.
	 */
	private void updated() {
		// Invalidates and repaints the whole panel, so the enclosing dialog lays out again after a
		// child label is added or removed.
		final RepaintManager repaintManager = RepaintManager.currentManager(this);
		repaintManager.addInvalidComponent(this);
		repaintManager.addDirtyRegion(this, 0, 0, getWidth(), getHeight());
	}

	/**
	 * If assigned a value of positive number of rows, return the size displaying that
	 * number of rows, otherwise, use the superclass' size.
	 */
	public Dimension getPreferredSize() {
		if (anticipatedRows < 0)
			return super.getPreferredSize();
		else {
			final Insets insets = getInsets();
			// The width comes from a fixed sample label, and the height is one label height per
			// row. For example, 16 px labels, 5 rows and 2 px insets give 16*5+2+2 = 84.
			Dimension labelSize = new JLabel("This is our test label to help us anticipate the dialog size.XXXXXXXXXXXXX").getPreferredSize();
			return new Dimension(
					(int) labelSize.getWidth() + insets.left + insets.right,
					(int) labelSize.getHeight() * anticipatedRows + insets.top + insets.bottom);
		}
	}
	
	/**
	 * Call this method to go out and refresh the device data in the panel.
	 */
	public final void refresh() {
		// Clearing is posted to the event thread, so it happens after any pending Swing work and
		// before labels added later by info().
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				removeAll();
				setDetected(false);
			}
		});
		
		// add a standard error handler
		USBD.queue(new USBD.ExceptionHandler() {
			public void lostConnection(Exception e) {
				removeAll();
				setDetected(false);
				if (e instanceof USBDDeviceMissingException) {
					// A null label shows the message alone.
					info(null, e.getMessage());
					info("Last serial number:", Prefs.getPrefs().getLastSerialNumber());
					info("Last user type:", Prefs.getPrefs().getLastUserType());
				} else if (e instanceof USBDBadFirmwareException) {
					info(null, e.getMessage());
				} else {
					new ErrorDialog(e, "");
					info(null, "Failed to reach USB device.");
				}
			}
		}, this);
		
		// stop pretending we're anticipating deviceless conditions
		USBD.queue(USBD.IGNORE_EXCEPTIONS, new USBDCommand() {
			public void run(USBD usbd) {
				// Once this runs, getPreferredSize() uses the real layout instead of the
				// anticipated rows.
				anticipatedRows = -1;
			}
		});
	}
	
	/**
	 * Note that the device was found.
	 */
	protected void setDetected() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setDetected(true);
			}
		});
	}

	/**
	 * Hook for subclasses. The default does nothing.
	 */
	protected void setDetected(boolean b) {
		// overridden
	}
	
	protected void info(final String label, final Object o) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// o must be non-null, because toString() is called on it here, on the event
				// thread.
				add(label, new JLabel(o.toString()));
			}
		});
	}
	
}
