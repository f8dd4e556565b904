/*
 * Builds the offline credit-ordering panel inside a CreditsFrame. It takes the device serial,
 * order number and device ordering codes from the parent and formats them once into a plain-text
 * block that can be copied, printed or saved to a file. The user types the codes they receive into
 * a text area, and OK parses each non-empty line into an OrderingProtocolMessage before passing
 * the whole list to the parent. Another button hands control back to the parent's online attempt.
 * The page says "service" codes when the device has no ordering codes and "authorization" codes
 * otherwise.
 */
package com.beldevia.ui;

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
import java.awt.event.KeyEvent;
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
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class OfflineCreditsPanel extends JPanel {
	private static final Logger logger = Logger.getLogger(OfflineCreditsPanel.class);

	public OfflineCreditsPanel(final CreditsFrame parent) {
		super(new BorderLayout());
		
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		String serial = parent.getSerial();
		int serverOffset = parent.getServerOffset();
		List<OrderingProtocolMessage> messages = parent.getDeviceMessages();
		
		// The block is framed by "---" lines and numbers the codes from 1. The clipboard, print
		// and save actions all use this one final string, so all three output identical text.
		StringBuffer text = new StringBuffer("---\n");
		text.append("T.O.V.A. Ordering Codes\n\n");
		// The timestamp records when the panel was built, not when the text is copied, printed or
		// saved.
		text.append("Date: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).append("\n");
		text.append("T.O.V.A. USB device serial number: ").append(serial).append("\n");
		text.append("Order number: ").append(serverOffset).append("\n\n");
		int codeIndex = 0;
		for (OrderingProtocolMessage message: messages) {
			text.append("Ordering code ").append(++codeIndex).append(": ").append(message).append("\n");
		}
		text.append("---\n");
		final String formatted = text.toString();
		
		final Box offComp = Box.createVerticalBox();
		add(offComp, BorderLayout.CENTER);
		
		addLeft(offComp, new JLabel("<html>If your T.O.V.A. system is not connected to the internet, you can complete your offline credit order here."));
		
		addLeft(offComp, Box.createVerticalStrut(10));
		
		JPanel p = new JPanel();
		p.setBorder(BorderFactory.createTitledBorder("Your information"));
		
		final Box yourInfoPanel = Box.createVerticalBox();
		p.add(yourInfoPanel);
		addLeft(offComp, p);
		
		// Counts the codes so the message area gets one line per code plus the two fixed lines for
		// serial and order number; for example, three codes give 5.
		int orderCount = 0;
		String yourInfo = "Your T.O.V.A. USB device serial number is: " + serial;
		yourInfo += "\nYour order number is: " + serverOffset;
		
		String codeType;
		
		if(messages.isEmpty()) {
			codeType = "service";
		} else {
			codeType = "authorization";
			for (OrderingProtocolMessage m:messages) {
				orderCount++;
				yourInfo += "\nOrdering code " + orderCount + ": " + m;
			}
		}
		
		// The second argument equals the number of lines in yourInfo.
		yourInfoPanel.add(NarrowOptionMessage.get(yourInfo, orderCount + 2, 50));
		addLeft(offComp, Box.createVerticalStrut(10));
		
		addLeft(offComp, new JLabel("<html>If you do not already have your " + codeType + " codes, you can:<br>"
				+ "<ul><li>Call in your information to 800.555.0100<br>"
				+ "<li>Email your information to credits@vendor.example<br>"
				+ "<li>Enter your information into our website at http://credits.vendor.example/</ul>"));

		JButton button;
		
		JPanel buttons = new JPanel();
		buttons.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		// Replaces the system clipboard contents; a null owner means no callback is made when
		// ownership is lost.
		buttons.add(button = new JButton(new AbstractAction("Copy to clipboard") {
			public void actionPerformed(ActionEvent ae) {
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
						new StringSelection(formatted), null);
			}
		}));
		button.setMnemonic(KeyEvent.VK_C);
		buttons.add(button = new JButton(new AbstractAction("Print") {
			public void actionPerformed(ActionEvent ae) {
				PrinterJob pj = PrinterJob.getPrinterJob();
				// Draws a single page, and any page index other than 0 returns NO_SUCH_PAGE so the
				// job stops after one page.
				pj.setPrintable(new Printable() {
					public int print(Graphics g, PageFormat pf, int pageIndex) {
						if (pageIndex != 0)
							return NO_SUCH_PAGE;
						// Printer coordinates are in 1/72-inch units, so 144 is two inches. Each
						// line then moves down by the font's line height.
						int baseline = 144; // start at 2" down
						FontMetrics fm = g.getFontMetrics();
						for (String line: formatted.split("\n")) {
							g.drawString(line, 144, baseline);  // start at 2", 2" 
							baseline += fm.getHeight();
						}
						return PAGE_EXISTS;
					}
				});
				// printDialog returns false when the user cancels, and then nothing is printed.
				if (pj.printDialog()) {
					try {
						pj.print();
					} catch (PrinterException e) {
						new ErrorDialog(e);
					}
				}
			}
		}));
		button.setMnemonic(KeyEvent.VK_P);
		buttons.add(button = new JButton(new AbstractAction("Save to file") {
			public void actionPerformed(ActionEvent ae) {
				FileDialog fileDialog = new FileDialog(parent, "Save", FileDialog.SAVE);
				fileDialog.setFile("order.txt");
				fileDialog.setVisible(true);
				// getFile returns null when the dialog is cancelled.
				String name = fileDialog.getFile();
				if (name == null)
					return;
				try {
					// FileWriter writes in the platform default encoding, and an I/O failure is
					// reported in an ErrorDialog.
					Writer output = new BufferedWriter(new FileWriter(new File(fileDialog.getDirectory(), name)));
					output.write(formatted);
					output.close();
				} catch (IOException ex) {
					new ErrorDialog(ex);
				}
			}
		}));
		button.setMnemonic(KeyEvent.VK_S);
		addLeft(offComp, buttons);

		addLeft(offComp, new JLabel("<html>Once you have received your " + codeType + " code(s), enter them here (one per line) "
				+ "and click 'OK':"));
		final JTextArea auth = new JTextArea();
		auth.setColumns(20);
		auth.setRows(3);
		JScrollPane authScroller = new JScrollPane(auth);
		addLeft(offComp, authScroller);
		buttons = new JPanel();
		buttons.add(button = new JButton(new AbstractAction("Try connecting to server") {
			public void actionPerformed(ActionEvent e) {
				// Lets the parent retry ordering through the server.
				parent.tryOnline();
			}
		}));
		button.setMnemonic(KeyEvent.VK_T);
		buttons.add(button = new JButton(new AbstractAction("OK") {
			public void actionPerformed(ActionEvent e) {
				String authStr = auth.getText();
				// An empty text area closes the frame without passing any codes on.
				if (authStr.isEmpty()) {
					parent.dispose();
					return;
				}
				List<OrderingProtocolMessage> codes = new ArrayList<OrderingProtocolMessage>();
				// Blank lines are skipped, so a trailing newline does no harm.
				for (final String line: authStr.split("\n")) {
					if (line.length() == 0)
						continue;
					try {
						codes.add(new OrderingProtocolMessage(line));
					} catch (RuntimeException ex) {
						logger.warn("Typo in response from credit server: \"" + line + "\"", ex);
						SwingUtilities.invokeLater(new Runnable(){
							public void run() {
								String title = "Invalid order";
								String msg = "Invalid ordering code \"" + line + "\"; please check that you typed it correctly and try again.";
								JOptionPane.showMessageDialog(parent, msg, title, JOptionPane.ERROR_MESSAGE);
							}
						});
						return;
					}
				}
				parent.handleServerMessages(codes);
			}
		}));
		button.setMnemonic(KeyEvent.VK_O);
		buttons.add(parent.getHelpButton());
		addLeft(offComp, buttons);
	}

	/**
	 * Box lays out its children by their alignmentX, so setting every JComponent to left alignment
	 * keeps labels, panels and the scroll pane flush left. Other components are added unchanged.
	 */
	private static void addLeft(Container p, Component a) {
		p.add(a);
		if (a instanceof JComponent) {
			((JComponent) a).setAlignmentX(JComponent.LEFT_ALIGNMENT);
		}
	}

}
