package com.beldevia.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.ExecutionException;

import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;
import javax.swing.Timer;

/**
 * Displays a ProgressMonitor. When the monitor is cancelled, 
 * the specified worker will be cancelled also.
 */
public class WorkerProgressMonitor {
	/**
	 * mayInterrupt is passed straight to worker.cancel when the user cancels the monitor.
	 */
	public WorkerProgressMonitor(final SwingWorker<?, ?> worker,
			final boolean mayInterrupt,
			Component parentComponent,
			final Object message) {

		final ProgressMonitor monitor = new ProgressMonitor(
				parentComponent,
				message,
				"Waiting to start...", 0, 100);

		// poll the monitor periodically to see whether it has been cancelled
		final Timer t = new Timer(500, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (monitor.isCanceled()) {
					// cancel the worker
					worker.cancel(mayInterrupt);
				}				
			}});
		// The polling timer stops only when the worker reaches DONE.
		t.start();
		worker.addPropertyChangeListener(new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt) {
				String name = evt.getPropertyName();
				Object value = evt.getNewValue();
				if (name .equals("state")) {
					
					// worker has finished executing
					if (value == SwingWorker.StateValue.DONE) {
						monitor.close();
						t.stop();
						// get() rethrows a worker failure wrapped in ExecutionException, and its
						// cause is shown. Cancelled workers are skipped because get() would throw
						// CancellationException for them.
						if (!worker.isCancelled()) {
							try {
								worker.get();
							} catch (ExecutionException e) {
								new ErrorDialog(e.getCause(), message.toString());
							} catch (InterruptedException e) {}
						}
					}
					
					// worker is starting
					if (value == SwingWorker.StateValue.STARTED) {
						// STARTED is rewritten as a "note" event so it reaches setNote below.
						// Every other state returns here.
						name = "note";
						value = "Working...";
					} else {
						// we've finished either way
						return;
					}

				}

				// don't update if monitor is cancelled. This allows monitor.close() to work
				if (monitor.isCanceled())
					return;

				// update progress and notes accordingly
				if (name.equals("progress")) {
					// Progress values must be Integers within the monitor's 0–100 range.
					monitor.setProgress((Integer)value);
				} else if (name.equals("note")) {
					monitor.setNote((String)value);
				}
			}
		});

		// show the monitor immediately
		monitor.setMillisToDecideToPopup(0);
		monitor.setMillisToPopup(0);
	}
}
