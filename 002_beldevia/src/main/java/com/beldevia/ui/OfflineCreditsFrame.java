/*
 * Runs an offline ordering window for a USB device, reading its pending ordering codes and writing
 * back the authorization codes the user enters. The constructor queues a command on a device
 * thread that reads the keyspace offsets, the offset hint and the pending codes, then calls
 * showMessages to fill the top panel. The codes can be copied, printed or saved, all as the same
 * text from toText. Device work runs inside queued USBDCommand objects, while Swing changes are
 * posted with invokeLater. The fields offsets, hint and messages are shared between the two
 * threads, and disposing the window stops the device thread.
 */
package com.beldevia.ui;

import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBDCommand;
import com.beldevia.usbd.USBDCommands;
import com.beldevia.usbd.USBDException;
import com.beldevia.usbd.USBDThread;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class OfflineCreditsFrame extends TFrame {

	static final Logger logger = Logger.getLogger(OfflineCreditsFrame.class);

	/**
	 * If the connection to the device is lost, this handler closes the window, which also ends
	 * this thread through dispose, and then shows the exception.
	 */
	final USBDThread usbd = new USBDThread(
			new USBD.ExceptionHandler() {
				@Override
				public void lostConnection(Exception e) {
					dispose();
					new ExceptionDialog(e);
				}
			});

	private final String serial;
	/**
	 * Starting point for reading codes from the device; it is advanced by the number of codes the
	 * user confirms as sent.
	 */
	int hint;
	/**
	 * Both stay null until the first queued command has run, so the export buttons check them
	 * before using them.
	 */
	USBDCommands.KeyspaceOffsets offsets;
	List<String> messages;

	/**
	 * Builds the export text used by the copy, print and save buttons; the count line shows
	 * offsets.server, and the codes are numbered from 1 with a pre-increment.
	 */
	private String toText() {
		StringBuffer text = new StringBuffer("---\n");
		text.append("T.O.V.A Ordering Codes\n\n");
		text
				.append("Date: ")
				.append(
						new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
								.format(new Date())).append("\n");
		text.append("T.O.V.A. USB Device serial number: ").append(serial)
				.append("\n");
		text.append("Ordering code count: ").append(offsets.server).append("\n");
		text.append("\n");
		int i = 0;
		for (String message : messages) {
			text.append("Ordering code ").append(++i).append(": ").append(CreditsFrame.formatMessage(message)).append("\n");
		}
		text.append("---\n");
		return text.toString();
	}

	/**
	 * Safe to call from the device thread because all component changes are posted to the Swing
	 * thread; it clears and rebuilds the panel each time.
	 */
	public void showMessages(final Container top) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				top.removeAll();
				top.add(new JLabel(
						"Your T.O.V.A. USB device serial number is " + serial));
				// The count line and the Sent OK button appear only when codes are pending; an
				// empty list leaves just the serial line.
				if (!messages.isEmpty()) {
					top.add(new JLabel("Your ordering code count is: "
							+ offsets.server));
					logger.info("Offsets from USB device: " + offsets.device
							+ ", " + offsets.server);
				}
				int i = 1;
				for (String message : messages) {
					logger.info("Code from USB device: " + message);
					top.add(new JLabel("Ordering code " + i++ + ": "
							+ CreditsFrame.formatMessage(message)));
				}
				if (!messages.isEmpty()) {
					JPanel p = new JPanel();
					p.setAlignmentX(Box.LEFT_ALIGNMENT);
					p.add(new JButton(new AbstractAction("Sent OK") {
						@Override
						public void actionPerformed(ActionEvent e) {
							// The hint must be raised before the list is emptied, because it uses
							// the list size. For example, hint 4 with 3 codes gives 7, and that is
							// written back to the device. Both run on the device thread.
							usbd.queue(new USBDCommand() {
								@Override
								public void run(USBD usbd) throws USBDException, IOException {
									hint += messages.size();
									USBDCommands.setKeyspaceOffsetHint(hint).run(usbd);
									messages = new ArrayList<String>();
									// Redraws with the now empty list, which removes the code
									// lines and this button.
									showMessages(top);
								}
							});
						}
					}));
					top.add(p);
				}
				// The contents change size on each rebuild, so the frame is packed and centred
				// again.
				pack();
				setLocationRelativeTo(null);
			}
		});
	}

	public OfflineCreditsFrame(final CreditsFrame parent, String serial) {
		super("Offline Ordering");

		this.serial = serial;
		Box top = Box.createVerticalBox();
		top.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		add(top, BorderLayout.NORTH);

		// Order matters: getMessages needs the hint, so it is read after the hint, and
		// showMessages runs only once all three fields are set.
		usbd.queue(new USBDCommand() {
			@Override
			public void run(USBD usbd) throws USBDException, IOException {
				offsets = USBDCommands.getKeyspaceOffsets.run(usbd);
				hint = USBDCommands.getKeyspaceOffsetHint.run(usbd);
				messages = USBDCommands.getMessages(hint).run(usbd);
				showMessages(top);
			}
		});

		Box center = Box.createVerticalBox();
		center.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		center
				.add(new JLabel(
						"<html>To get your authorization codes you can:<br>"
								+ "\u2022 Call in your request codes to 800.555.0100<br>"
								+ "\u2022 Email your request codes to orders@company.example<br>"
								+ "\u2022 Enter your request codes into our website at http://orders.company.example/"));
		JPanel buttons = new JPanel();
		buttons.setAlignmentX(Box.LEFT_ALIGNMENT);
		buttons.add(new JButton(new AbstractAction("Copy to clipboard") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Does nothing until the device read has finished.
				if (offsets == null || messages == null) return;
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
						new StringSelection(toText()), null);
			}
		}));
		buttons.add(new JButton(new AbstractAction("Print") {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (offsets == null || messages == null) return;
				PrinterJob pj = PrinterJob.getPrinterJob();
				pj.setPrintable(new Printable() {
					@Override
					public int print(Graphics g, PageFormat pf, int pageIndex) {
						// Only one page is produced, so every line of the text goes on page 0.
						if (pageIndex != 0)
							return NO_SUCH_PAGE;
						// Text starts 144 points from the top and left of the page, which is two
						// inches in the 1/72 inch units Java printing uses; each line moves down
						// one font height.
						int baseline = 144;
						FontMetrics fm = g.getFontMetrics();
						for (String line : toText().split("\n")) {
							g.drawString(line, 144, baseline);
							baseline += fm.getHeight();
						}
						return PAGE_EXISTS;
					}
				});
				if (pj.printDialog()) {
					try {
						pj.print();
					} catch (PrinterException e1) {
						new ExceptionDialog(e1);
					}
				}
			}
		}));
		buttons.add(new JButton(new AbstractAction("Save to file") {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (offsets == null || messages == null) return;
				FileDialog fileDialog = new FileDialog(OfflineCreditsFrame.this, "Save", FileDialog.SAVE);
				fileDialog.setVisible(true);
				String name = fileDialog.getFile();
				// getFile returns null when the user cancels the dialog.
				if (name == null) return;
				try {
					Writer output = new BufferedWriter(new FileWriter(new File(fileDialog.getDirectory(),name)));
					// The finally block closes the writer even if the write fails, and the
					// IOException handler shows any error.
					try {
						output.write(toText());
					} finally {
						output.close();
					}
				} catch (IOException ex) {
					new ExceptionDialog(ex);
				}
			}
		}
		));
		center.add(buttons);
		center.add(new JLabel(
				"Enter your authorization codes here (one per line):"));
		final JTextArea auth = new JTextArea();
		auth.setColumns(20);
		auth.setRows(3);
		center.add(new JScrollPane(auth));
		add(center, BorderLayout.CENTER);
		buttons = new JPanel();
		buttons.add(new JButton(new AbstractAction("Try online") {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
				parent.retry(e);
			}
		}));
		buttons.add(new JButton(new AbstractAction("OK") {
			@Override
			public void actionPerformed(ActionEvent e) {
				String authStr = auth.getText();
				final List<String> codes = new ArrayList<String>();
				// Blank lines are skipped, and every line is parsed before anything is queued, so
				// one unparsable line throws before any code reaches the device.
				for (String line : authStr.split("\n")) {
					if (line.length() == 0)
						continue;
					String code = CreditsFrame.parseMessage(line);
					if (code == null) {
						logger.error(" Improper authorization code: " + line);
						throw new RuntimeException(
								"Improper authorization code: " + line);
					}
					codes.add(code);
				}
				// With no codes entered, both windows close without any device call.
				if (codes.isEmpty()) {
					dispose();
					parent.dispose();
					return;
				}
				usbd.queue(new USBDCommand() {
					@Override
					public void run(USBD usbd) throws USBDException,
							IOException {
						for (String code : codes) {
							logger.info(" Code entered by user: " + code);
							try {
								// Each parsed code holds a tag and a message number separated by a
								// space, e.g. "12 345" gives tag 12 and msg 345.
								String[] parts = code.split(" ");
								int tag = Integer.parseInt(parts[0]);
								int msg = Integer.parseInt(parts[1]);
								USBDCommands.acceptMessage(tag, msg).run(usbd);
							} catch (Exception ex) { // Bad authorization code
								// was entered
								logger
										.error(" Code rejected by USBD: "
												+ ex.getMessage());
								SwingUtilities.invokeLater(new Runnable() {
									@Override
									public void run() {
										JOptionPane
												.showMessageDialog(
														OfflineCreditsFrame.this,
														"Invalid authorization: "
																+ code);
									}
								});
								return;
							}
						}
						// Read only after every code was accepted, and the result is shown on the
						// Swing thread.
						final int credits = USBDCommands.credit.run(usbd);
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								JOptionPane.showMessageDialog(
										OfflineCreditsFrame.this,
										"You now have " + credits
												+ " credits available.");
							}
						});
						// Pending codes are read again from the same hint; if none remain, both
						// windows close, otherwise the offsets are refreshed and the panel is
						// redrawn.
						messages = USBDCommands.getMessages(hint).run(usbd);
						if (messages.size() == 0) {
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									dispose();
									parent.dispose();
								}
							});
						} else {
							offsets = USBDCommands.getKeyspaceOffsets
									.run(usbd);
							showMessages(top);
						}
					}
				});
			}
		}));
		buttons.add(new JButton(new DisposeAction(this, "Close")));
		buttons.add(new JButton("Help"));
		add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	/**
	 * Stops the device thread before the window closes, so no queued command keeps running against
	 * a disposed frame.
	 */
	@Override
	public void dispose() {
		if (usbd != null)
			usbd.done();
		super.dispose();
	}

}
