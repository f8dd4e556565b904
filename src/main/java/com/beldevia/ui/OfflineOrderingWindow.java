/*
 * Builds a modal dialog for completing an order without a server connection. The constructor
 * formats one text block from the OrderingManager's serial number, server offset and device
 * messages. The copy, print and save actions all share that text block. The user types the
 * returned codes into a text area, and OK parses each line into an OrderingProtocolMessage and
 * hands the list back to the manager. "Try connecting to server" closes this dialog and opens the
 * online ordering window on the same manager.
 */
package com.beldevia.ui;

import com.beldevia.usbd.OrderingManager;
import com.beldevia.usbd.OrderingProtocolMessage;

import java.awt.BorderLayout;
import java.awt.Component;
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
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Helps the user place an order with our ordering server when no connection can
 * be made.
 * @see com.beldevia.usbd.OrderingManager
 */
@SuppressWarnings("serial")
public class OfflineOrderingWindow extends TDialog {
	private static final Logger logger = Logger.getLogger(OfflineOrderingWindow.class);
	
	/**
	 * @param parent the main System Status window
	 * @param om   the ordering manager this ordering is associated with
	 */
	public OfflineOrderingWindow(final JFrame parent, final OrderingManager om) {
		super(parent, "Offline Ordering", true);
		
		final String serial = om.getSerial();
		final int serverOffset = om.getServerOffset();
		List<OrderingProtocolMessage> messages = om.getDeviceMessages();
		
		// construct order message
		int index = 0;
		// The dashed lines bracket the block so that a copied, printed or saved order has clear
		// start and end markers.
		StringBuffer text = new StringBuffer("---\n");
		text.append("T.O.V.A. Ordering Codes\n\n");
		text.append("Date: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).append("\n");
		text.append("T.O.V.A. USB device serial number: ").append(serial).append("\n"); 
		text.append("Order number: ").append(serverOffset).append("\n\n");
		for (OrderingProtocolMessage opm : messages)
			text.append("Ordering code ").append(++index).append(": ").append(opm).append("\n");
		text.append("---\n");
		final String formatted = text.toString();
		
		// now the GUI burger
		Box box = Box.createVerticalBox();
		add(box, BorderLayout.CENTER);
		
		addLeft(box,
				new JLabel("<html>If your T.O.V.A. system is not connected to the internet, you can " +
							"complete your offline credit order here."));
		addLeft(box, Box.createVerticalStrut(10));
		
		JPanel p;
		addLeft(box, p = new JPanel());
		p.setBorder(BorderFactory.createTitledBorder("Your information"));
		Box b;
		p.add(b = Box.createVerticalBox());
		int codeIndex = 0;
		String codeType = null;
		{
			// This is a second, on-screen copy of the same data, without the date or the dashed
			// lines.
			String s = new StringBuilder("Your T.O.V.A. USB device serial number is: ").append(serial).toString();
			s += "\nYour order number is: " + serverOffset;
			if (!messages.isEmpty()) {
				// codeType fills in the two instruction labels below: "authorization" when the
				// device supplied messages, "service" when it supplied none.
				codeType = "authorization";
				for (OrderingProtocolMessage opm : messages)
					s += "\nOrdering code " + ++codeIndex + ": " + opm;
			} else
				codeType = "service";
			// codeIndex + 2 equals the number of lines in s, one each for the serial and the order
			// number plus one per code; three codes give 5.
			b.add(NarrowOptionMessage.get(s, codeIndex + 2, 50));
		}
		addLeft(box, Box.createVerticalStrut(10));
		
		addLeft(box,
				new JLabel("<html>If you do not already have your " + codeType + " codes, you can:<br>" +
							"<ul><li>Call in your information to 800.555.0100<br>" +
							"<li>Email your information to credits@vendor.example<br>" +
							"<li>Enter your information into our website at http://credits.vendor.example/</ul>"));
		
		JButton button;
		addLeft(box, p = new JPanel());
		p.setAlignmentX(0);
		p.add(button = new JButton(new AbstractAction("Copy to clipboard") {
			public void actionPerformed(ActionEvent ae) {
				// Passing null as the owner means this dialog is not told when another program
				// replaces the clipboard contents.
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(formatted), null);
			}
		}));
		button.setMnemonic('C');
		p.add(button = new JButton(new AbstractAction("Print") {
			public void actionPerformed(ActionEvent ae) {
				PrinterJob pj = PrinterJob.getPrinterJob();
				pj.setPrintable(new Printable() {
					public int print(Graphics g, PageFormat pf, int pageIndex) {
						// All the text goes on a single page, so any page index other than 0 is
						// refused.
						if (pageIndex != 0) return Printable.NO_SUCH_PAGE;
						
						// Java2D uses 1/72-inch units, so 144 puts the text two inches from the
						// top and the left edge, with each line moved down by the font height.
						int y = 72 * 2;
						FontMetrics fm = g.getFontMetrics();
						for (String line : formatted.split("\n")) {
							g.drawString(line, 72 * 2, y);
							y += fm.getHeight();
						}
						return Printable.PAGE_EXISTS;
					}
				});
				// Printing happens only when the user confirms the print dialog; a
				// PrinterException is shown in an ErrorDialog.
				if (pj.printDialog()) try {
					pj.print();
				} catch (PrinterException e) {
					new ErrorDialog(e);
				}
			}
		}));
		button.setMnemonic('P');
		p.add(button = new JButton(new AbstractAction("Save to file") {
			public void actionPerformed(ActionEvent ae) {
				FileDialog fileDialog = new FileDialog(parent, "Save", FileDialog.SAVE);
				fileDialog.setFile("order.txt");
				fileDialog.setVisible(true);
				String name = fileDialog.getFile();
				// A null file name means the user cancelled the save dialog.
				if (name == null)
					return;
				// Try-with-resources closes the writer whether or not the write succeeds.
				try (Writer output = new BufferedWriter(new FileWriter(new File(fileDialog.getDirectory(), name)))) {
					output.write(formatted);
				} catch (IOException ex) {
					new ErrorDialog(ex);
				}
			}
		}));
		button.setMnemonic('S');
		
		addLeft(box,
				new JLabel("<html>Once you have received your " + codeType + " code(s), " +
							"enter them here (one per line) and click 'OK':"));
		
		final JTextArea auth = new JTextArea();
		auth.setColumns(20);
		auth.setRows(3);
		addLeft(box, new JScrollPane(auth));
		
		p = new JPanel();
		p.add(button = new JButton(new AbstractAction("Try connecting to server") {
			public void actionPerformed(ActionEvent e) {
				// This dialog is disposed first so that the online window replaces it instead of
				// stacking on top of it.
				dispose();
				new OnlineOrderingWindow(parent, om);
			}
		}));
		button.setMnemonic('T');
		p.add(button = new JButton(new AbstractAction("OK") {
			public void actionPerformed(ActionEvent e) {
				String authStr = auth.getText();
				if (authStr.isEmpty()) {						// cancel
					// An empty text area disposes the parent frame passed in, not just this
					// dialog.
					parent.dispose();
					return;
				}
				List<OrderingProtocolMessage> codes = new ArrayList<>();
				// Blank lines are skipped, so codes may be separated by extra line breaks.
				for (String line : authStr.split("\n")) if (line.length() != 0)
					try {
						codes.add(new OrderingProtocolMessage(line));
					} catch (final RuntimeException ex) {		// typo the user can correct
						logger.warn("Typo in response from credit server: \"" + line + "\"", ex);
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								String title = "Invalid order";
								String msg = "Invalid ordering code \"" + line + "\"; please check that you " +
										"typed it correctly and try again.";
								JOptionPane.showMessageDialog(parent, msg, title, JOptionPane.ERROR_MESSAGE);
							}
						});
						return;
					}
				// This is reached only when every non-empty line parsed.
				om.handleServerMessages(codes);
			}
		}));
		button.setMnemonic('O');
		p.add(getHelpButton());
		addLeft(box, p);
		
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
	
	/**
	 * Only JComponents get an X alignment of 0, which left-aligns them within the vertical Box;
	 * any other Component is added unchanged.
	 */
	private static void addLeft(Container box, Component c) {
		box.add(c);
		if (c instanceof JComponent)
			((JComponent)c).setAlignmentX(0);
	}
}
